/*
 * Fits polynomial trends with PolynomialCurveFitter. model(time, series) starts at the current
 * degree and raises it while the adjusted R squared strictly improves, and model(time, series,
 * degree) fits one given degree. The degree field is state shared with timeDependence, so predict
 * builds powers matching whichever coefficients were last fitted. After the search, degree is left
 * at the kept degree.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;

public class PolynomialModel extends ModelSeries {

    /**
     * Drives timeDependence and is changed by both model methods; a reused instance starts its
     * search from its last degree.
     */
    private int degree = 1;
    private static final int DEGREE_UPPER_BOUND = 7;

    @Override
    protected ModelSeries model(double[] time, double[] series) throws MLException {
        TimeSeriesUtils.checkTotalInstants(time, series);
        this.time = time;

        int eachInstant;
        int instants = series.length;

        final List<WeightedObservedPoint> observedPoints = new ArrayList<>();

        for (eachInstant = 0; eachInstant < instants; eachInstant++) {
            observedPoints.add(new WeightedObservedPoint(1.0D, time[eachInstant], series[eachInstant]));
        }

        // Coefficients come constant term first, matching the {intercept, weights} layout predict
        // expects.
        double[] currentFitCoefficients = PolynomialCurveFitter.create(degree).fit(observedPoints);
        double[] previousFitCoefficients = null;

        double[] currentEstimate = predict(currentFitCoefficients);
        double[] previousEstimate = null;

        double currentAdjustedRSq = PerformanceIndicators.computeAdjustedRSquared(series, currentEstimate, degree + 1);
        double previousAdjustedRSq = Double.NEGATIVE_INFINITY;

        // Trace: degrees 1, 2, 3 scoring 0.80, 0.90, 0.88 stop after degree 3, keeping degree 2.
        // When degree 7 still improves, a degree-8 fit is computed and the loop exits on the
        // bound, so at most degree 7 is kept.
        while (degree <= DEGREE_UPPER_BOUND && currentAdjustedRSq > previousAdjustedRSq) {
            previousEstimate = currentEstimate;
            previousAdjustedRSq = currentAdjustedRSq;
            previousFitCoefficients = currentFitCoefficients;

            // degree rises before predict, so the basis matches the new coefficients.
            currentFitCoefficients = PolynomialCurveFitter.create(++degree).fit(observedPoints);
            currentEstimate = predict(currentFitCoefficients);
            currentAdjustedRSq = PerformanceIndicators.computeAdjustedRSquared(series, currentEstimate, degree + 1);
        }

        setEstimate(previousEstimate);
        setAdjustedRSquared(previousAdjustedRSq);
        setCoefficients(previousFitCoefficients);
        // The loop leaves degree one past the kept fit; this brings it back in line for later
        // predictions.
        degree--;

        return this;
    }

    /**
     * Fits an explicitly given degree without searching; this.degree takes that degree, so predict
     * builds a matching basis.
     */
    protected ModelSeries model(double[] time, double[] series, int degree) throws MLException {
        TimeSeriesUtils.checkTotalInstants(time, series);
        this.time = time;
        // Must be set before predict() below, which builds its powers from it.
        this.degree = degree;

        int eachInstant;
        int instants = series.length;

        final List<WeightedObservedPoint> observedPoints = new ArrayList<>();

        for (eachInstant = 0; eachInstant < instants; eachInstant++) {
            observedPoints.add(new WeightedObservedPoint(1.0D, time[eachInstant], series[eachInstant]));
        }

        setCoefficients(PolynomialCurveFitter.create(degree).fit(observedPoints));
        setEstimate(predict());
        // degree + 1 counts the constant term.
        setAdjustedRSquared(PerformanceIndicators.computeAdjustedRSquared(series, getEstimate(), degree + 1));

        return this;
    }

    @Override
    protected double[] timeDependence(double instant) {
        // Powers 1 to degree, since the constant is handled as the intercept: instant 3 at degree
        // 2 gives {3, 9}.
        final double[] dependence = new double[degree];

        for (int eachDegree = 1; eachDegree <= degree; eachDegree++) {
            dependence[eachDegree - 1] = Math.pow(instant, eachDegree);
        }
        return dependence;
    }

    @Override
    protected final boolean useLogSeries() {
        return false;
    }
}
