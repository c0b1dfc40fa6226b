/*
 * Builds a trend from the harmonics held by FrequencyDomainOperations. model(series) must run
 * first because every predict reads the fft field it sets. It takes the in-sample estimate from
 * the inverse transform and scores it. predict(double) rebuilds one value as a sum of cosines, and
 * predict(int) hands forecasting to ifftForecast.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.apache.commons.math3.complex.Complex;

/**
 * Using IFFT as base function to create Trend Line
 */

public class SpectralModel extends ModelSeries {

    private FrequencyDomainOperations fft = null;

    protected ModelSeries model(double[] series) throws MLException {
        fft = new FrequencyDomainOperations(series, false);

        setEstimate(fft.ifft());
        setAdjustedRSquared(PerformanceIndicators.computeAdjustedRSquared(series, getEstimate(), fft.getEstimatedParametersCount()));
        // Zero-filled: only its length matters, giving getEstimatedParametersCount the harmonic
        // parameter count.
        setCoefficients(new double[fft.getEstimatedParametersCount()]);
        return this;
    }

    @Override
    public double predict(double instant) throws MLException {
        // N, the divisor that normalises the inverse sum below.
        final int seriesDuration = fft.getSeriesDuration();
        final Map<Integer, Complex> harmonics = fft.getHarmonics();

        double reconstruct = 0.0D;
        // Indexed by bin number, so each harmonic's key selects its frequency.
        final double[] frequencyAxis = fft.generateFrequencyAxis();

        for (Integer eachFrequencyBin : harmonics.keySet()) {
            final Complex eachHarmonic = harmonics.get(eachFrequencyBin);
            final double amplitude = TransformationUtils.amplitude(eachHarmonic);
            final double phase = TransformationUtils.phase(eachHarmonic);
            // Each harmonic adds twice its amplitude as a cosine, covering the mirrored negative
            // frequency of a real signal; the mean (bin 0) and the Nyquist bin have no mirror.
            final int mirrors = eachFrequencyBin == 0 || 2 * eachFrequencyBin == seriesDuration ? 1 : 2;
            reconstruct += mirrors * amplitude * Math.cos(2 * Math.PI * frequencyAxis[eachFrequencyBin] * instant + phase);
        }
        // Example of mirrors: with N = 8, bin 4 is the Nyquist bin and counts once, while bin 2
        // counts twice.
        return reconstruct / seriesDuration;
    }

    @Override
    public double[] predict(int instants) throws MLException {
        return fft.ifftForecast(instants);
    }


    @Override
    protected double[] timeDependence(double instant) {
        return new double[] { instant };
    }

    @Override
    protected boolean useLogSeries() {
        return false;
    }
}
