package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

/**
 * Shift and scale operations such as reconstructing the original time series
 * (inverse FFT) and forecast.
 * 
 *
 */
public class FrequencyDomainOperations extends FourierTransform {

	/**
	 * Constructor. Detrend is set to true. Parameters not needed. Inherited from
	 * FourierTransform class.
	 * 
	 * @param the time series as array of numbers
	 * @throws MLException the raising thrown exception
	 */
	public FrequencyDomainOperations(double[] timeseries) throws MLException {
		super(timeseries);
	}

	/**
	 * Constructor with time interval. Detrend set by default.
	 * 
	 * @param timeseries   the time series as array of numbers
	 * @param timeInterval the time interval
	 * @throws MLException the raising thrown exception
	 */
	public FrequencyDomainOperations(double[] timeseries, double timeInterval) throws MLException {
		super(timeseries, timeInterval);

	}

	/**
	 * Auxiliary constructor to prevent detrending when time series is detrended in
	 * advance before passing to this constructor.
	 * 
	 * @param timeSeries the time series as array of numbers
	 * @param detrend    to detrend or not
	 * @throws MLException the raising thrown exception
	 */
	public FrequencyDomainOperations(double[] timeSeries, boolean detrend) throws MLException {
		super(timeSeries, detrend);

	}
	
	/**
     * Auxiliary constructor with time interval and detrend option.
     * 
     * @param timeSeries
     * @param timeInterval (if none interval is 1)
     * @param detrend
     * @throws MLException
     */
    public FrequencyDomainOperations(double[] timeSeries, double timeInterval, boolean detrend) throws MLException {
        super(timeSeries, timeInterval, detrend);
    }

	/**
	 * Reconstruct original time series.
	 * 
	 * @return time series
	 * @throws MLException the raising thrown exception
	 */
	public double[] ifft() throws MLException {
		return this.ifftForecast(0);
	}

	/***
	 * Inverse FFT forecast of next instants.
	 * 
	 * @param forecast instants
	 * @return series with forecast instants
	 * @throws MLException the raising thrown exception
	 */
	/*
	 * The original signal can be obtained by the formula. This is the core finding of the forecast.
	 * The harmonics span till n=N-1 where N = length of data + filler points.
	 * 
	 *             1       N-1
	 *       x(k) = --- *  sum  X(n) * exp(j*2*pi*k*(n/N))
	 *             N      n=0
	 */
	public double[] ifftForecast(int forecast) throws MLException {

		// forecast signal estimation
		int totalInstants = this.seriesDuration + forecast;
		double[] forecastInstants = new double[totalInstants];
		Arrays.fill(forecastInstants, 0.0);

		// X(n) is the harmonics
		double reconstruct = 0.0, amplitude = 0.0, phase = 0.0;
		double[] frequencyAxis = this.generateFrequencyAxis();
		
		// k represents the index of time point on the x-axis for which harmonics are considered for summation.
		for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {

			reconstruct = 0.0;

			for(Integer eachFrequencyBin : this.harmonics.keySet()) {
				
				Complex eachHarmonic = this.harmonics.get(eachFrequencyBin);
				amplitude = TransformationUtils.amplitude(eachHarmonic);
				phase = TransformationUtils.phase(eachHarmonic);

				/*
				 * cos(wt+p) wherein 'p' is the argument and 'ft' is the angular frequency. In
				 * series, 'f' is proportional to the series index. Only the positive half is
				 * stored, so each harmonic counts twice for its mirrored negative twin, except
				 * bin 0 (the mean) and the Nyquist bin of an even N, which have none. Need to make
				 * up for division by N = dot product of k (count of elements) and n from 0 to k-1
				 * (index frequency). Best remembered as cos(wt).
				 */
				int mirrors = eachFrequencyBin == 0 || 2 * eachFrequencyBin == this.seriesDuration ? 1 : 2;
				reconstruct = reconstruct + (mirrors * amplitude * Math
						.cos(2.0 * Math.PI * frequencyAxis[eachFrequencyBin] * eachInstant + phase));
			}
			
			// Divides by the observed length N, not by totalInstants, so forecast points keep the
			// scale of the fitted series.
			reconstruct = reconstruct / this.seriesDuration;	// normalization
			forecastInstants[eachInstant] = reconstruct; // no more extra normalization factor
		}
		
		// The trend removed before the FFT is put back
		if (this.detrend)
			return TrendHandler.retrend(forecastInstants, this.trend);
		
		return forecastInstants;
	}

}
