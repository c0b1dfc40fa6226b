package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.EntropyUtils;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.math3.complex.Complex;
import org.jtransforms.fft.DoubleFFT_1D;

/***
 * Discrete FFT implementation.
 * 
 *
 */
public class FourierTransform {

	// Signal global characteristics
	protected boolean detrend = true;
	/**
	 * Set by every constructor before computeFourierTransform, which sizes the FFT from it.
	 */
	protected int seriesDuration = 0;
	protected double trend = 1.0;
	/**
	 * Stays positive infinity only if computation never ran; every constructor overwrites it.
	 */
	protected double entropy = Double.POSITIVE_INFINITY;
	protected Map<Integer, Complex> harmonics = null;
	/**
	 * Sampling interval in series units; a value of 0 would make every frequency infinite, hence
	 * the constructor checks.
	 */
	private double timeInterval = 1.0; // default
	/**
	 * Insertion order is the descending power order from computeFourierTransform, so index 0 is
	 * the strongest cycle; the set also drops duplicate cycle lengths.
	 */
	private Set<Integer> seasonalityProfile = null;

	/**
	 * Constructor. Detrend set by default so parameters are not needed.
	 * 
	 * @param the time series as array of numbers
	 * @throws MLException raising thrown exception
	 */
	public FourierTransform(double[] timeSeries) throws MLException {

        TimeSeriesUtils.preCheckTimeSeries(timeSeries);
        seriesDuration = timeSeries.length;
        computeFourierTransform(timeSeries);
    }

	/**
	 * Constructor with time interval. Detrend set by default.
	 * 
	 * @param time series as array of numbers
	 * @param         time interval
	 * @throws MLException raising thrown exception
	 */
	public FourierTransform(double[] timeSeries, double timeInterval) throws MLException {

        TimeSeriesUtils.preCheckTimeSeries(timeSeries);
        seriesDuration = timeSeries.length;

        if(timeInterval <= 0)
            throw new MLException("Time interval should be greater than zero !", null);

        this.timeInterval = timeInterval;
        computeFourierTransform(timeSeries);

    }

	/**
	 * Auxiliary constructor to prevent detrending when time series is detrended in
	 * advance before passing to this constructor.
	 * 
	 * @param time series as array of numbers
	 * @param         detrend or not
	 * @throws MLException raising thrown exception
	 */
	public FourierTransform(double[] timeSeries, boolean detrend) throws MLException {

        TimeSeriesUtils.preCheckTimeSeries(timeSeries);
        seriesDuration = timeSeries.length;

        this.detrend = detrend;
        computeFourierTransform(timeSeries);

    }
	
	/**
	 * Auxiliary constructor with time interval and detrend option.
	 * 
	 * @param timeSeries
	 * @param timeInterval (if none interval is 1)
	 * @param detrend
	 * @throws MLException
	 */
	public FourierTransform(double[] timeSeries, double timeInterval, boolean detrend) throws MLException {

        TimeSeriesUtils.preCheckTimeSeries(timeSeries);
        seriesDuration = timeSeries.length;

        if(timeInterval <= 0)
        	throw new MLException("Time interval should be greater than zero !", null);
        
        this.timeInterval = timeInterval;
        this.detrend = detrend;
        computeFourierTransform(timeSeries);

    }

	/**
	 * Get time series duration.
	 * 
	 * @return time series duration
	 */
	public int getSeriesDuration() {
		return seriesDuration;
	}

	/**
	 * Get calculated frequency domain 'chaos' measure (referred as entropy).
	 * 
	 * @return FFT entropy
	 */
	public double getEntropy() {
		return entropy;
	}
	
	/**
	 * Get the fundamental frequency of FFT series.
	 * 
	 * @return fundamental frequency. if not seasonal return 0.
	 */
	public int getFundamentalFrequency() {
        
		if(this.seasonalityProfile.isEmpty())
        	return 0;
        
        // Cycle equal to the series length means the strongest component spans the whole series
        // once, which is treated as no seasonality.
        int fundamentalFrequency = (int) this.seasonalityProfile.toArray()[0];
        if(fundamentalFrequency == this.seriesDuration)
            return 0;   
        
        return fundamentalFrequency;
    }
	
	/**
     * Get the fundamental frequency of FFT series. This variant can handle the incremental frequency.
     * So, if there is an incremental frequency (which is closer to series duration), it can return 
     * next frequency (>= duration provided).
     * 
     * @param duration, the duration to be compared by
     * @return fundamental frequency. if not seasonal return 0.
     */
    public int getFundamentalFrequency(int duration) {
        
    	if(this.seasonalityProfile.isEmpty())
        	return 0;

        // Walks in power order, so this returns the strongest cycle at least as long as duration,
        // not the smallest such cycle.
        for(int eachFrequency : this.seasonalityProfile) {
            if(eachFrequency >= duration)
                return eachFrequency;
        }
        
        return 0;
    }
    
    /**
     * Get the frequency next to fundamental one in the order of arranged harmonics.
     * May be a good alternative to fundamental frequency pick.
     * 
     * @return persistent alternative season, 0 if there is none
     */
    public int getNextPersistentFrequency() {
        
        if(this.seasonalityProfile.size() > 1)
            return (int) this.seasonalityProfile.toArray()[1];
        
        return 0;
    }
    
    /**
     * Get the frequency next to fundamental one in the order of arranged harmonics.
     * May be a good alternative to fundamental frequency pick.
     * This variant can handle the incremental frequency. So, if there is an incremental frequency 
     * (which is closer to series duration), it can return next frequency (>= duration provided).
     * Note that the fundamental frequency is removed from the seasonality profile.
     * 
     * @param duration, the duration to be compared by
     * @param maxSupportedDuration, the largest frequency accepted
     * 
     * @return persistent alternative season (incremental based)
     */
    public int getNextPersistentFrequency(int duration, int maxSupportedDuration) {
        
        if(this.seasonalityProfile.isEmpty())
            return 0;
        
        if(this.seasonalityProfile.size() == 1)
            return 0;
        
        // This is the same set object, not a copy: the removal permanently changes
        // seasonalityProfile and what every later getter returns.
        Set<Integer> seasonalFrequencies = this.seasonalityProfile;
        seasonalFrequencies.remove(this.getFundamentalFrequency(duration));
        
        for(int eachFrequency : seasonalFrequencies) {
            if(eachFrequency >= duration && eachFrequency <= maxSupportedDuration)
                return eachFrequency;
        }
        
        return 0; // if there is not much spread over, even incremental persistence may not be present.
    }
	

	/**
	 * Seasonality of a time series.
	 * 
	 * @return is seasonal
	 */
	public boolean isSeasonal() {

		if(this.seasonalityProfile.isEmpty())
			return false;
		// Same rule as getFundamentalFrequency: a dominant cycle equal to the series length is not
		// a season.
		if((int) this.seasonalityProfile.toArray()[0] == this.seriesDuration)
			return false;				

		return true;
	}

	/**
	 * Get arranged frequencies based on their strength measured in harmonics.
	 * 
	 * @return seasonality profile
	 */
	public Set<Integer> getSeasonalityProfile() {
		return this.seasonalityProfile;
	}

	/**
	 * Get harmonics as rectangular form.
	 * 
	 * @return harmonics
	 */
	public Map<Integer, Complex> getHarmonics() {
		return this.harmonics;
	}

	/**
	 * Get estimated parameters used for fitting.
	 * 
	 * @return parameters count
	 */
	public int getEstimatedParametersCount() {
		// One parameter per sample, since every harmonic is a fitted coefficient.
		return this.seriesDuration;
	}

	/**
	 * Generate frequency axis on the basis of series duration and time interval (Nyquist
     * criterion applies). If time interval is fixed, the frequency axis can be created without
     * need to fit the model to series.
     * Based on numpy.fft.fftfreq()
	 * @return the frequency axis array
	 */
	public double[] generateFrequencyAxis() {
	    
        // Bin k maps to k / (N * interval); for N=8, interval 1, bin 1 is 0.125, a cycle of 8.
        double frequencyFactor = this.seriesDuration * this.timeInterval;
        int desymmetrizedCenter = 0;
        double[] frequencies = new double[this.seriesDuration];
        int eachSample = 0;
        
        // For N=8 the centre is 3: bins 1..3 positive, bin 4 the lone negative Nyquist, bins 5..7
        // mirror 3..1. For N=7 the centre is 3 and there is no lone bin.
        if(this.seriesDuration % 2 == 0)    // there is always an additional negative frequency for even series 
            desymmetrizedCenter = (this.seriesDuration / 2) - 1;
        else
            desymmetrizedCenter = (this.seriesDuration - 1) / 2;
        
        // filled till the desymmetrized center
        for(eachSample = 1; eachSample <= desymmetrizedCenter; eachSample++) {
        	
            frequencies[eachSample] = eachSample / frequencyFactor; // positive (left)
            frequencies[this.seriesDuration - eachSample] = -frequencies[eachSample];  // negative (right) totally opposite 
        }
        
        // there is always an additional negative frequency for even series 
        if(this.seriesDuration % 2 == 0) 
            frequencies[desymmetrizedCenter + 1] = -(desymmetrizedCenter + 1) / frequencyFactor;    
        
        return frequencies;
    }
	
	/*
	 * Implementation of discrete FFT using complex vectors.
	 */
	private void computeFourierTransform(double[] timeSeries) throws MLException {

		// Detrending must precede the FFT, otherwise the slope leaks into low frequencies and
		// dominates the power ranking.
		if (this.detrend) {
			// finding the best fit line to detrend
			this.trend = TimeSeriesUtils.simpleRegression(timeSeries)[1];
			timeSeries = TrendHandler.detrend(timeSeries, this.trend);
		}
		
		/*
		 * Real and imaginary parts are interleaved in the rectangular form, so the
		 * complex FFT runs over the series length.
		 */
		double[] frequencyDomain = TransformationUtils.rectangularForm(timeSeries);
		// Sized by the series length because the rectangular form holds N complex values as 2N
		// interleaved doubles.
		DoubleFFT_1D fft = new DoubleFFT_1D(this.seriesDuration);
        fft.complexForward(frequencyDomain);		
		
		// Entropy covers all N bins including the DC term, unlike the power series used for
		// ranking.
		computeFourierEntropy(frequencyDomain); // entropy measure
		
		double[] frequencyAxis = desymmetrizedFrequencyAxis();	// get frequency axis
		double[] desymmetrizedPowerSeries = desymmetrizedPowerSeries(frequencyDomain, frequencyAxis);
		// Indices refer to the desymmetrized arrays, which start at bin 1, so index i here is FFT
		// bin i+1.
		int[] sortedIndices = TransformationUtils.getIndicesOfSortedArray(desymmetrizedPowerSeries);	// getting the indices of arranged harmonics
		
        this.harmonics = arrangeHarmonics(sortedIndices);
        
        // generate seasonality profile
        this.seasonalityProfile = new CopyOnWriteArraySet<>();
        double persistentSeason = 0.0;
        for (int index : sortedIndices) {
        	
        	// Axis entries are non-negative except the lone Nyquist bin for even N, whose cycle is
        	// taken by its size; the int cast truncates, so 1/0.3 gives 3.
        	persistentSeason = 1.0 / Math.abs(frequencyAxis[index]);	// cycle from frequency
            
        	// Zero-power bins are excluded, so a constant series after detrending yields an empty
        	// profile and is not seasonal.
        	if (desymmetrizedPowerSeries[index] > 0)	// only frequencies carrying power
        		this.seasonalityProfile.add((int) persistentSeason);
        }

    }
	
	/*
	 * Based on numpy.fft.fftfreq(), without the zero frequency.
	 */
	private double[] desymmetrizedFrequencyAxis() {
        
        double[] frequencies = null;
        // Same spacing as generateFrequencyAxis, but only the non-negative half plus the Nyquist
        // bin, without bin 0.
        double frequencyFactor = this.seriesDuration * this.timeInterval;
        int desymmetrizedCenter = 0;
        int eachSample = 0;
        
        if(this.seriesDuration % 2 == 0) { // there is always an additional negative frequency for even series 
            desymmetrizedCenter = (this.seriesDuration / 2) - 1;
            frequencies = new double[desymmetrizedCenter + 2];
        }
        else {
            desymmetrizedCenter = (this.seriesDuration - 1) / 2;
            frequencies = new double[desymmetrizedCenter + 1];
        }
        
        for(eachSample = 0; eachSample <= desymmetrizedCenter; eachSample++)
            frequencies[eachSample] = eachSample / frequencyFactor; // positive but no symmetrical
        
        if(this.seriesDuration % 2 == 0) // there is always an additional negative frequency for even series 
            frequencies[desymmetrizedCenter + 1] = -(desymmetrizedCenter + 1) / frequencyFactor;   // a single negative value
        
        // Dropping index 0 removes the DC frequency, whose cycle 1/0 would be infinite; for N=8
        // the result is bins 1..4, length 4.
        return Arrays.copyOfRange(frequencies, 1, frequencies.length);      // apply de-symmetrization
    }
	
	/*
	 * Power of each frequency bin, excluding k=0. Non-zero bins are kept as harmonics.
	 */
    private double[] desymmetrizedPowerSeries(double[] frequencyDomain, double[] frequencyAxis) {
        
        // The loop is inclusive of this length so the last visited FFT bin is the last bin of the
        // desymmetrized axis.
        int desymmetrizingIndex = frequencyAxis.length, index = 0;
        double[] desymmetrizedPowerSeries = new double[desymmetrizingIndex];
        Arrays.fill(desymmetrizedPowerSeries, 0.0);
        double real = 0.0, imaginary = 0.0, powerEquivalent = 0.0;
        this.harmonics = new HashMap<>();
        
        for (index = 0; index <= desymmetrizingIndex; index++) {
            
            // even indices are real and odd are imaginary parts 
            real = frequencyDomain[index * 2];
            imaginary = frequencyDomain[(index * 2) + 1];
            
            // power of the frequency bin
            powerEquivalent = Math.pow(real, 2) + Math.pow(imaginary, 2);
            
            // Bin 0 (DC) is kept out of the ranking array, so power index i holds bin i+1.
            if (index > 0)    // not incorporating first for de-symmetrized series array
                desymmetrizedPowerSeries[index - 1] = powerEquivalent;
            
            // Only non-zero bins become harmonics, and only bins 0..length are ever recorded, so
            // the mirrored negative half is absent.
            if(powerEquivalent != 0.0) {
                // k=0 is DC component and incorporating into rectangular form index
                this.harmonics.put(index, new Complex(real, imaginary));    
            }
        }
        
        return desymmetrizedPowerSeries;
    }
	
	/*
     * Fourier entropy also called as the information entropy of frequency domain signal.
     */
	private void computeFourierEntropy(double[] frequencyDomain) throws MLException {
        
        // The interleaved array holds two doubles per bin, so N bins in total.
        int powerSeriesLength = frequencyDomain.length / 2;
        double[] powerSeries = new double[powerSeriesLength];
        int index = 0;
        double real = 0.0, imaginary = 0.0;
        // The map is reset again by desymmetrizedPowerSeries, which runs later and fills it.
        this.harmonics = new HashMap<>();
        
        for (index = 0; index < powerSeriesLength; index++) {       // frequency domain is twice the time series
            
            real = frequencyDomain[index * 2];  // re
            imaginary = frequencyDomain[(index * 2) + 1];   // im

            powerSeries[index] = Math.pow(real, 2) + Math.pow(imaginary, 2);  // calculate power magnitude
        }
        
        this.entropy = EntropyUtils.entropy(powerSeries);
    }
	
	/*
	 * Orders the harmonics by the sorted power indices, keeping the DC component first.
	 */
	private Map<Integer, Complex> arrangeHarmonics(int[] sortedIndices) {
	    
	    Map<Integer, Complex> arrangedHarmonics = new LinkedHashMap<Integer,Complex>();
	    
        // DC first so reconstruction sums the mean before other terms; the remaining order follows
        // the power ranking.
        if(this.harmonics.containsKey(0))
            arrangedHarmonics.put(0, this.harmonics.get(0));
        
        for(int eachIndex : sortedIndices) { 		// both series lengths are different
            
        	// The shift maps power-array indices back to FFT bin numbers.
        	if(this.harmonics.containsKey(eachIndex + 1)) 	// indices shifted by 1
        		arrangedHarmonics.put(eachIndex + 1, this.harmonics.get(eachIndex + 1));
        }
        return arrangedHarmonics;
    }

}
