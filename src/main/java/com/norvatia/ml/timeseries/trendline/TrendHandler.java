/*
 * Runs the trend diagnosis once, in the constructor. It fits a MinMaxScaler to the series,
 * regresses the scaled values, and keeps the slope and a trend flag. detrend scales a series with
 * that same scaler and subtracts slope times its 1-based position. retrend adds the slope term
 * back and then inverts the scaling, so the two calls undo each other for the same series.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Decides whether a series trends and removes or restores a linear trend on min-max scaled
 * values.
 */
public class TrendHandler {

    /**
     * Compared after four-decimal rounding: 0.0015 counts as a trend, while 0.00104 rounds to
     * 0.0010 and does not.
     */
    private static final double SLOPE_TOLERANCE = 0.001D;

    private boolean trendDetected = false;
    /**
     * In scaled units per instant; detrend and retrend both use it.
     */
    private double slope = 0.0D;

    private MinMaxScaler minMaxScaler = null;

    public TrendHandler(RefineTimeSeries refineTimeSeries) throws MLException {
        trendDiagnostics(refineTimeSeries.getSeries());
    }

    public TrendHandler(double[] refinedTimeSeries) throws MLException {
        // Diagnoses a copy, not the caller's array.
        trendDiagnostics(Arrays.copyOf(refinedTimeSeries, refinedTimeSeries.length));
    }


    private void trendDiagnostics(double[] refinedTimeSeries) throws MLException {
        minMaxScaler = new MinMaxScaler(refinedTimeSeries);
        // Index 1 of the regression result is taken as the slope.
        slope = TimeSeriesUtils.simpleRegression(minMaxScaler.transform(refinedTimeSeries))[1];

        // A slope of either sign whose size after rounding to four decimals is above the tolerance
        // counts as a trend.
        if (Math.abs(MathUtils.fourDecimalFormat(slope)) > SLOPE_TOLERANCE) {
            trendDetected = true;
        }
    }

    public double[] detrend(double[] timeSeries) {
        // With slope 0.1, scaled values {0.2, 0.5, 0.4} become {0.1, 0.3, 0.1}.
        return detrend(minMaxScaler.transform(timeSeries), slope);
    }

    public double[] retrend(double[] detrendedSeries) {
        // Steps run in reverse order of detrend: slope term first, then unscaling.
        return minMaxScaler.inverseTransform(retrend(detrendedSeries, slope));
    }

    public final static double[] detrend(double[] timeSeries, double slope) {
        // Positions start at 1, so the first element loses slope * 1.
        return IntStream.rangeClosed(1, timeSeries.length).mapToDouble(eachInstant -> timeSeries[eachInstant - 1] - slope * eachInstant)
                        .toArray();
    }

    public final static double[] retrend(double[] detrendedSeries, double slope) {
        return IntStream.rangeClosed(1, detrendedSeries.length).mapToDouble(eachInstant -> detrendedSeries[eachInstant - 1] + slope * eachInstant)
                            .toArray();
    }

    public boolean isTrendDetected() {
        return trendDetected;
    }
}
