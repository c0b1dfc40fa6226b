/*
 * Fits a power-law trend by regressing ln(series) on ln(time), so each estimate is exp(intercept)
 * times t to the slope.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;

public class PowerModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        return new double[] { TimeSeriesUtils.ln(instant) };
    }
    
    @Override
    protected final boolean useLogSeries() {
        return true;
    }
}
