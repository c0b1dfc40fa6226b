/*
 * Fits a logarithmic trend by regressing the raw series on ln(time), so each estimate is intercept
 * plus slope times ln(t).
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;

public class LogarithmicModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        return new double[] { TimeSeriesUtils.ln(instant) };
    }

    @Override
    protected final boolean useLogSeries() {
        return false;
    }
}
