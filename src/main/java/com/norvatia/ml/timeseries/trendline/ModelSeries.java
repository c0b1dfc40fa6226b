/*
 * Fits a one-regressor trend. model(time, series) regresses the series, or its natural log when
 * useLogSeries() is true, against the first value of timeDependence at each instant. It then
 * stores the coefficients as {intercept, slope}, the in-sample estimate on the original scale and
 * that estimate's adjusted R squared. The predict overloads take the stored coefficients and time,
 * or ones passed in, and rebuild each instant's row from timeDependence, so a fit must come first
 * or they throw or fail on null. Subclasses supply only the basis and the log switch;
 * PolynomialModel replaces model with a multi-term fit that the same predict code evaluates.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.trendline.TrendLineParameters.TrendLineModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public abstract class ModelSeries {

    /**
     * Scores below this are reported as 0 by positiveAdjustedRSquared.
     */
    private static final double ARS_SIGNIFICANCE_LOWER_BOUND = 0.5;

    private double adjustedRSquared = 0.0D;
    private double[] coefficients = null;
    private double[] estimate = null;
    private TrendLineModel model = null;

    /**
     * Instants from the last model call, reused by predict() and predict(int).
     */
    protected double[] time = null;

    /**
     * Returns the regressor row for one instant. model reads only element 0, but predict
     * multiplies the whole row by coefficients[1..], so the row length must equal
     * coefficients.length - 1.
     */
    protected abstract double[] timeDependence(double instant);

    /**
     * When true, the series is regressed in ln space and every estimate and prediction is
     * exponentiated back.
     */
    protected abstract boolean useLogSeries();

    protected double getAdjustedRSquared() {
        return adjustedRSquared;
    }

    /**
     * Clamps weak fits to 0, so 0.42 gives 0.0 and 0.8 stays 0.8; TrendLineBestFit ranks
     * candidates by this value.
     */
    protected double positiveAdjustedRSquared() {
        if (adjustedRSquared < ARS_SIGNIFICANCE_LOWER_BOUND) {
            return 0.0;
        } else {
            return adjustedRSquared;
        }
    }

    protected void setAdjustedRSquared(double adjustedRSquared) {
        this.adjustedRSquared = adjustedRSquared;
    }

    protected double[] getCoefficients() {
        return coefficients;
    }

    protected void setCoefficients(double[] coefficients) {
        this.coefficients = coefficients;
    }

    public double[] getEstimate() {
        return estimate;
    }

    protected void setEstimate(double[] estimate) {
        this.estimate = estimate;
    }

    public TrendLineModel getModel() {
        return model;
    }

    /**
     * Returns this so a fit and its label can be chained.
     */
    protected ModelSeries setModel(TrendLineModel model) {
        this.model = model;
        return this;
    }

    /**
     * Index 1 of the coefficients; for a polynomial this is the linear term.
     */
    public double getSlope() {
        return coefficients[1];
    }

    protected ModelSeries model(double[] time, double[] series) throws MLException {
        TimeSeriesUtils.checkTotalInstants(time, series);
        this.time = time;
        // Holds the untransformed values, because series is reassigned below.
        final double[] observed = series;

        // Log-space models regress ln(series); the goodness of fit below is measured on the
        // original scale, against the back-transformed estimate, like every other model.
        if (useLogSeries()) {
            series = DoubleStream.of(series).map(value -> TimeSeriesUtils.ln(value)).toArray();
        }

        int eachInstant;
        int instants = series.length;

        // true adds an intercept term to the regression.
        SimpleRegression simpleRegression = new SimpleRegression(true);

        // Only element 0 of each row is used, so a basis with more terms needs its own model, as
        // PolynomialModel has.
        for (eachInstant = 0; eachInstant < instants; eachInstant++) {
            simpleRegression.addData(timeDependence(time[eachInstant])[0], series[eachInstant]);
        }

        final double slope = simpleRegression.getSlope();
        final double intercept = simpleRegression.getIntercept();

        // SimpleRegression gives NaN with fewer than two points or when every x value is equal.
        if (Double.isNaN(slope)) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Slope is indeterminate ! ", null);
        } else if (Double.isNaN(intercept)) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Intercept is indeterminate ! ", null);
        }

        // Intercept first: every predict overload reads index 0 as the intercept and the rest as
        // basis weights.
        coefficients = new double[] { intercept, slope };
        estimate = new double[instants];

        IntStream.range(0, instants).forEach(instantIndex -> {
            estimate[instantIndex] = slope * timeDependence(time[instantIndex])[0] + intercept;
        });

        // Back-transform so the fit is scored on the original scale: intercept 0.5 and slope 0.1
        // at t = 5 give ln estimate 1.0, which becomes about 2.718.
        if (useLogSeries()) {
            estimate = DoubleStream.of(estimate).map(value -> Math.exp(value)).toArray();
        }

        // Two fitted parameters, intercept and slope, enter the adjustment.
        adjustedRSquared = PerformanceIndicators.computeAdjustedRSquared(observed, estimate, 2);
        return this;
    }

    /**
     * 0 before a fit; otherwise 2 for the simple models and degree + 1 for a polynomial.
     */
    public int getEstimatedParametersCount() {
        if (coefficients == null) {
            return 0;
        }
        return coefficients.length;
    }

    public double predict(double instant) throws MLException {
        return predict(instant, coefficients);
    }

    public double predict(double instant, double[] fitCoefficients) throws MLException {

        if (fitCoefficients == null) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Cannot predict without generating model ! ", null);
        }

        final int coefficientsCount = fitCoefficients.length;

        // beta is a column of every coefficient after the intercept; preMultiply by the basis row
        // gives their dot product. With {1.0, 2.0} and a linear basis at instant 3, this is 2 * 3
        // + 1 = 7, or exp(7) for a log model.
        final RealMatrix beta = MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(fitCoefficients, 1, coefficientsCount));
        final double intercept = fitCoefficients[0];

        double estimate = beta.preMultiply(timeDependence(instant))[0] + intercept;

        if (useLogSeries()) {
            estimate = Math.exp(estimate);
        }

        // Passed through twoDecimalFormat only after any exponentiation.
        return MathUtils.twoDecimalFormat(estimate);
    }

    /**
     * Evaluates the stored fit at the stored instants.
     */
    public double[] predict() throws MLException {
        return predict(coefficients, time);
    }

    /**
     * Appends instants numbered by position from 1: with 5 stored instants and futurePoints 3, it
     * adds 6, 7 and 8 and returns 8 values, fitted then forecast.
     */
    public double[] predict(int futurePoints) throws MLException {

        final int previousPoints = time.length;
        final int totalPoints = previousPoints + futurePoints;
        // Local array shadows the field, so the stored instants stay unchanged.
        final double[] time = new double[totalPoints];

        System.arraycopy(this.time, 0, time, 0, previousPoints);

        for (int eachNewInstant = previousPoints; eachNewInstant < totalPoints; eachNewInstant++) {
            time[eachNewInstant] = eachNewInstant + 1;
        }
        return predict(coefficients, time);
    }

    /**
     * PolynomialModel's degree search scores candidate coefficients with this before storing any.
     */
    public double[] predict(double[] fitCoefficients) throws MLException {
        return predict(fitCoefficients, time);
    }

    public double[] predict(double[] fitCoefficients, double[] time) throws MLException {

        if (fitCoefficients == null) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Cannot predict without generating model ! ", null);
        }

        final int coefficientsCount = fitCoefficients.length;

        final RealMatrix beta = MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(fitCoefficients, 1, coefficientsCount));
        final double intercept = fitCoefficients[0];

        // One row per instant: time {1, 2} with a degree-2 basis gives rows {1, 1} and {2, 4}.
        // timeMatrix times beta is then an n-by-1 column, to which the intercept is added.
        final RealMatrix timeMatrix = MatrixUtils.createRealMatrix(generateTimeMatrix(time));

        // Log-space models are rounded only on the exponentiated value, as predict(double) does.
        double[] estimate = beta.preMultiply(timeMatrix).getColumnVector(0).mapAddToSelf(intercept)
                                .map(number -> useLogSeries() ? number : MathUtils.twoDecimalFormat(number)).toArray();

        // Log models are exponentiated and then rounded, matching predict(double).
        if (useLogSeries()) {
            estimate = DoubleStream.of(estimate).map(value -> MathUtils.twoDecimalFormat(Math.exp(value))).toArray();
        }

        return estimate;
    }

    /**
     * Rows may differ in length only if timeDependence does; equal lengths are needed for the
     * product in predict.
     */
    protected double[][] generateTimeMatrix(double[] time) {
        final int instants = time.length;
        final double[][] timeDependence = new double[instants][];

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            timeDependence[eachInstant] = timeDependence(time[eachInstant]);
        }

        return timeDependence;
    }
}
