/*
 * Fits an exponential trend by regressing ln(series) on time and exponentiating the estimates.
 */
package com.norvatia.ml.timeseries.trendline;

public class ExponentialModel extends ModelSeries {

    @Override
    protected double[] timeDependence(double instant) {
        return new double[] { instant };
    }

    @Override
    protected final boolean useLogSeries() {
        return true;
    }
}
