/*
 * Fits an ordinary least squares model on copies of the caller's data. The response can be
 * replaced by its natural log, and subclasses supply the predictor matrix that is actually fitted.
 * Rows whose transformed values are NaN or infinite are dropped, commons-math
 * OLSMultipleLinearRegression is fitted on the kept rows, and a QueryResult is built with
 * coefficient errors, t and p values, confidence margins, an F statistic, an accuracy derived from
 * the mean absolute percentage deviation, and corrected RMSE and adjusted R². When every row is
 * dropped, or the fit throws a singular matrix or illegal argument exception, a model with one
 * predictor and allowAlternativeModel set falls back to commons-math SimpleRegression on the raw,
 * untransformed arrays. Any other case ends in an MLException carrying a numeric code.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public abstract class OLSRegression {
	/**
	 * Only selects the validity filter: when true, rows with any NaN or infinite transformed
	 * predictor are dropped; the predictor transform itself comes from
	 * compatibleIndependentVariables.
	 */
	protected abstract boolean useLnForIndependentVariables();
	/**
	 * When true, the response is logged before fitting and predictions are mapped back with exp; a
	 * response of 0 logs to negative infinity and a negative one to NaN, so such rows are dropped.
	 */
	protected abstract boolean useLnForDependentVariable();
	/**
	 * Receives the copied rows after the response has been logged and returns the matrix that is
	 * filtered and fitted, so its output, not the caller's input, is what the validity check sees.
	 */
	protected abstract double[][] compatibleIndependentVariables(double[][] independentVariables);
	
	/**
	 * The feature count is read from row 0 alone, so every row is expected to have that width;
	 * checkInputs guarantees non-null arrays, at least one sample and matching row counts.
	 */
	protected QueryResult model(double[] dependentVariable, double[][] independentVariables,
								boolean isNoIntercept, boolean allowAlternativeModel) throws MLException {
		checkInputs(dependentVariable, independentVariables);
		
		int samples = dependentVariable.length;
		int features = independentVariables[0].length;
		
		// Taken on the raw response before any log or removal; it is later compared with the
		// spread of the fitted response to derive the correction factor.
		double stdevBeforeRemovals = new BasicStatistics(dependentVariable).getStandardDeviation();
		
		int samplesAfterRemoval = samples;
		
		// Copies keep the log transform and the subclass hook away from the caller's arrays, which
		// are still read in raw form for the fallback, the predictor means and the MAPD.
		double[] dependentVariableCopy = Arrays.copyOf(dependentVariable, samples);
		double[][] independentVariablesCopy = new double[samples][features];
		for (int eachSample = 0; eachSample < samples; eachSample++) {
			independentVariablesCopy[eachSample] = Arrays.copyOf(independentVariables[eachSample], features);
		}
		
		if (useLnForDependentVariable()) {
			dependentVariableCopy = DoubleStream.of(dependentVariableCopy).map(value -> Math.log(value)).toArray();
		}
		
		independentVariablesCopy = compatibleIndependentVariables(independentVariablesCopy);
		
		ArrayList<double[]> independentAfterRemoval = new ArrayList<double[]>();
		ArrayList<Double> dependentAfterRemovals = new ArrayList<Double>();
		TreeSet<Integer> removals = new TreeSet<Integer>();
		
		// With neither flag set no branch runs, the removal set stays empty and the transformed
		// copies are fitted as they are.
		if (useLnForDependentVariable() && useLnForIndependentVariables()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				// A row is dropped if its logged response or any of its transformed predictors is
				// NaN or infinite, e.g. a response of 0 gives negative infinity.
				if (checkLogValidity(dependentVariableCopy[eachSample]) ||
					checkLogValidity(independentVariablesCopy[eachSample]))
					removals.add(eachSample);
				else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		} else if (useLnForIndependentVariables()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				if (checkLogValidity(independentVariablesCopy[eachSample]))
					removals.add(eachSample);
				else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		} else if (useLnForDependentVariable()) {
			for (int eachSample = 0; eachSample < samples; eachSample++) {
				if (checkLogValidity(dependentVariableCopy[eachSample]))
					removals.add(eachSample);
				else {
					dependentAfterRemovals.add(dependentVariableCopy[eachSample]);
					independentAfterRemoval.add(independentVariablesCopy[eachSample]);
				}
			}
		}
		
		if (!removals.isEmpty()) {
			samplesAfterRemoval = samples - removals.size();
			// If all rows are dropped, the fallback fits the raw first predictor column against
			// the raw response, not the transformed data.
			if (samplesAfterRemoval == 0) {
				if (allowAlternativeModel && features == 1)
					return simpleRegression(dependentVariable,
											MatrixUtils.createRealMatrix(independentVariables).getColumn(0),
											isNoIntercept);
				else
					throw new MLException(StatusCode.BAD_REQUEST,
										  "4007, Insufficient valid training data w.r.t. requested model.",
										  null);
			}
			// The kept rows were collected in original order, so the packed arrays keep that
			// order, which the later loops over original indices depend on.
			dependentVariableCopy = new double[samplesAfterRemoval];
			independentVariablesCopy = new double[samplesAfterRemoval][features];
			for (int eachSample = 0; eachSample < samplesAfterRemoval; eachSample++) {
				dependentVariableCopy[eachSample] = dependentAfterRemovals.get(eachSample);
				independentVariablesCopy[eachSample] = independentAfterRemoval.get(eachSample);
			}
		}
		
		// TreeSet iteration yields the removed indices in ascending order.
		int[] removalsIndices = removals.stream().mapToInt(Integer::intValue).toArray();
		
		try {
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.setNoIntercept(isNoIntercept);
			// Without the no-intercept flag a column of ones is prepended, so the coefficients
			// start with the intercept; too few rows raise MathIllegalArgumentException and a
			// rank-deficient design raises SingularMatrixException, both handled at the end.
			regression.newSampleData(dependentVariableCopy, independentVariablesCopy);
			
			double[] coefficients = regression.estimateRegressionParameters();
			checkCoefficientsValidity(coefficients);
			
			int betaDimension = coefficients.length;
			
			// beta keeps only the slopes so predictions are X times beta plus the intercept; with
			// the no-intercept flag every coefficient is a slope and the intercept is 0.
			double intercept = isNoIntercept ? 0 : coefficients[0];
			RealMatrix beta = isNoIntercept
							  ? MatrixUtils.createColumnRealMatrix(coefficients)
							  : MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(coefficients,
																					  1, betaDimension));
			RealMatrix controlMatrix = MatrixUtils.createRealMatrix(independentVariablesCopy);
			double[] predictions = beta.preMultiply(controlMatrix).
									  getColumnVector(0).
									  mapAddToSelf(intercept).
									  toArray();
			// Undoing the log puts predictions back on the raw response scale, the same scale as
			// the kept raw values they are compared with below.
			if (useLnForDependentVariable()) {
				predictions = DoubleStream.of(predictions).map(value -> Math.exp(value)).toArray();
			}
			
			double[] stdErrors = new double[betaDimension];
			// If the standard errors cannot be estimated they stay at zero so the remaining
			// statistics can still be produced.
			try {
				stdErrors = regression.estimateRegressionParametersStandardErrors();
			} catch (Exception exception) {
				Arrays.fill(stdErrors, 0.0);
			}
			
			// Example: 10 kept rows, 2 predictors and an intercept give 3 coefficients, 7 error
			// degrees of freedom and 2 corrected degrees of freedom.
			int degreesOfFreedomForError = samplesAfterRemoval - betaDimension;
			int correctedDegreesOfFreedom = isNoIntercept ? betaDimension : betaDimension - 1;
			TDistribution tDistribution = errorTDistribution(samplesAfterRemoval, degreesOfFreedomForError);
			double[] tValues = new double[betaDimension];
			double[] pValues = new double[betaDimension];
			HashMap<Double, double[]> cIAroundCoefficients = new HashMap<Double, double[]>();
			
			for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
				cIAroundCoefficients.put(eachConfidenceLevel, new double[betaDimension]);
			}
			
			for (int eachBeta = 0; eachBeta < betaDimension; eachBeta++) {
				tValues[eachBeta] = coefficients[eachBeta] / stdErrors[eachBeta];
				// Two-sided p value: twice the lower-tail probability at minus the absolute t
				// value.
				pValues[eachBeta] = 2 * tDistribution.cumulativeProbability(-Math.abs(tValues[eachBeta]));
				for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
					// Keys are percentages, so 95 gives the 0.975 quantile; the margin is that
					// quantile times the coefficient's standard error.
					cIAroundCoefficients.get(eachConfidenceLevel)[eachBeta] =
						tDistribution.inverseCumulativeProbability((1 + (eachConfidenceLevel / 100)) / 2.0) *
						stdErrors[eachBeta];
				}
			}
			
			// Regression sum of squares over residual. It divides by zero when there is no
			// predictor or a perfect fit.
			double fStatistic = ((regression.calculateTotalSumOfSquares() - regression.calculateResidualSumOfSquares()) *
									degreesOfFreedomForError) /
											(correctedDegreesOfFreedom*regression.calculateResidualSumOfSquares());
			
			// The smallest p value over every coefficient, the intercept included, is reported as
			// the model's p value.
			double minPValue = pValues[0];
			for (int eachPValue = 1; eachPValue < betaDimension; eachPValue++) {
				minPValue = (pValues[eachPValue] < minPValue) ? pValues[eachPValue] : minPValue;
			}
			
			// MAPD
			
			double[] residuals = new double[samplesAfterRemoval];
			double[] xMeans = new double[features];
			double[] xSSAboutMean = new double[features];
			double[] dependentVariableAfterRemoval = new double[samplesAfterRemoval];

			Arrays.fill(xMeans, 0.0);
			Arrays.fill(xSSAboutMean, 0.0);
			
			double mapd = 0;
			double error = 0;
			double ySEAboutEstimates = 0;
			
			int eachInstantAfterRemoval = 0;
			// Means are accumulated from the raw predictors of kept rows only, not from the
			// transformed matrix that was fitted.
			for (int eachInstant = 0; eachInstant < samples; eachInstant++) {
				if (!removals.contains(eachInstant)) {
					dependentVariableAfterRemoval[eachInstantAfterRemoval] = dependentVariable[eachInstant];
					eachInstantAfterRemoval++;
					for (int eachFeature = 0; eachFeature < features; eachFeature++) {
						xMeans[eachFeature] += independentVariables[eachInstant][eachFeature];
					}
				}
			}
			
			double meanOfDependentVariable = MathUtils.mean(dependentVariableAfterRemoval);
			// The sum covers only kept rows, so it is divided by their count.
			xMeans = DoubleStream.of(xMeans).map(eachMean -> eachMean / dependentVariableAfterRemoval.length).toArray();
			
			// This loop runs over original indices; kept rows are packed in order, so
			// eachInstantAfterRemoval indexes the predictions and kept values.
			eachInstantAfterRemoval = 0;
			for (int eachInstant = 0; eachInstant < samples; eachInstant++) {
				if (!removals.contains(eachInstant)) {
					// Predictions and kept raw responses share the packed index, so error is
					// prediction minus actual for the same row.
					error = predictions[eachInstantAfterRemoval] - dependentVariableAfterRemoval[eachInstantAfterRemoval];
					
					// MAPD
					mapd += Math.abs(error) /
							((dependentVariableAfterRemoval[eachInstantAfterRemoval] == 0.0) ?
							 meanOfDependentVariable :
							 dependentVariableAfterRemoval[eachInstantAfterRemoval]);
					
					ySEAboutEstimates += error*error;
					// Absolute errors are stored, and their standard deviation is reported as
					// residualStdev.
					residuals[eachInstantAfterRemoval++] = Math.abs(error);
					
					for (int eachFeature = 0; eachFeature < features; eachFeature++) {
						// Squared deviations use the raw predictors and the kept-row means
						// computed above.
						xSSAboutMean[eachFeature] += Math.pow(independentVariables[eachInstant][eachFeature] -
															  xMeans[eachFeature],
															  2);
					}
				}
			}
			
			// For example, a summed relative error of 0.5 over 5 kept samples gives an mapd of 10,
			// which makes the reported accuracy 90.
			mapd = (mapd / samplesAfterRemoval) * 100;
			
			// This spread is taken on the fitted, possibly logged, response of kept rows, so it
			// differs from the raw spread whenever rows were removed or a log was applied.
			// Example: a spread of 4 before and 3 after gives a factor of 1 / 8 = 0.125, which
			// multiplies the RMSE by 8 and scales adjusted R² by 0.125.
			double stdevAfterRemovals = new BasicStatistics(dependentVariableCopy).getStandardDeviation();
			double correctionFactor = Math.abs(stdevBeforeRemovals - stdevAfterRemovals) /
									  (stdevBeforeRemovals * 2);
			
			double correctedRMSE = Math.sqrt(ySEAboutEstimates / samplesAfterRemoval);
			double adjustedRSquared = regression.calculateAdjustedRSquared();
			double correctedAdjustedRSquared = adjustedRSquared;
			
			// A factor of 0, as when nothing is removed and no log is used, leaves both values
			// uncorrected.
			if (correctionFactor != 0.0) {
				correctedRMSE = (correctedRMSE == 0.0) ? 0.0 : correctedRMSE / correctionFactor;
				
				correctedAdjustedRSquared *= correctionFactor;
			}
			
			if (Double.isNaN(correctedAdjustedRSquared)) {
				correctedAdjustedRSquared = Double.POSITIVE_INFINITY;
			}
			
			// sampleSize and the total degrees of freedom use the original row count, removed rows
			// included, while the other statistics use only kept rows.
			return new QueryResult().setNoIntercept(isNoIntercept).
									 setAlternativeModel(false).
									 setSampleSize(samples).
									 setDegreesOfFreedomForError(degreesOfFreedomForError).
									 setCorrectedDegreesOfFreedom(correctedDegreesOfFreedom).
									 setCorrectedDegreesOfFreedomTotal(samples - 1).
									 setRemovals(removalsIndices).
									 setCorrectedRMSE(correctedRMSE).
									 setResidualStdError(regression.estimateRegressionStandardError()).
									 setRSquared(regression.calculateRSquared()).
									 setAdjustedRSquared(adjustedRSquared).
									 setCorrectedAdjustedRSquared(correctedAdjustedRSquared).
									 setFStatistic(fStatistic).
									 setPValue(minPValue).
									 setAccuracy(100 - mapd).
									 setResidualStdev(new BasicStatistics(residuals).getStandardDeviation()).
									 setYSEAboutEstimates(ySEAboutEstimates).
									 setCoefficients(coefficients).
									 setPredictions(predictions).
									 setCoefficientStdErrors(stdErrors).
									 setCIAroundCoefficients(cIAroundCoefficients).
									 setTValues(tValues).
									 setPValues(pValues).
									 setXMeans(xMeans).
									 setXSSAboutMean(xSSAboutMean).
									 setTMultipliers(computeTMultipliers(samplesAfterRemoval,
									 									 degreesOfFreedomForError)).
									 setTransformedIndependentVariables(independentVariablesCopy);
		} catch (SingularMatrixException singularMatrixException) {
			// Same fallback rule as for an empty data set: raw first column, raw response and no
			// removals reported.
			if (allowAlternativeModel && features == 1)
				return simpleRegression(dependentVariable,
										MatrixUtils.createRealMatrix(independentVariables).getColumn(0),
										isNoIntercept);
			else
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
									  "5007, Could not evaluate parameters because of matrix singularity.",
									  singularMatrixException);
		} catch (MathIllegalArgumentException mathIllegalArgumentException) {
			// Raised, for example, when there are fewer kept rows than coefficients to estimate.
			if (allowAlternativeModel && features == 1)
				return simpleRegression(dependentVariable,
										MatrixUtils.createRealMatrix(independentVariables).getColumn(0),
										isNoIntercept);
			else
				throw new MLException(StatusCode.BAD_REQUEST,
									  "4006, Insufficeint training data.",
									  mathIllegalArgumentException);
		}
	}
	
	/**
	 * Fits one predictor against the response with commons-math SimpleRegression and returns
	 * results laid out like the multiple-regression path, with alternativeModel set and no
	 * removals.
	 */
	private QueryResult simpleRegression(double[] dependentVariable, double[] independentVariable,
										 boolean isNoIntercept) throws MLException {
		int workingDimension = dependentVariable.length;
		
		SimpleRegression simpleRegression = new SimpleRegression(!isNoIntercept);
		for (int eachInstant = 0; eachInstant < workingDimension; eachInstant++) {
			simpleRegression.addData(independentVariable[eachInstant], dependentVariable[eachInstant]);
		}
		
		double[] coefficients = null;
		double[] stdErrors = null;
		
		// The order intercept then slope matches the coefficient layout of the multiple-regression
		// path.
		if (isNoIntercept) {
			coefficients = new double[] {simpleRegression.getSlope()};
			stdErrors = new double[] {simpleRegression.getSlopeStdErr()};
		} else {
			coefficients = new double[] {simpleRegression.getIntercept(), simpleRegression.getSlope()};
			stdErrors = new double[] {simpleRegression.getInterceptStdErr(),
									  simpleRegression.getSlopeStdErr()};
		}
		checkCoefficientsValidity(coefficients);
		
		double mapd = 0;
		double error = 0;
		double ySEAboutEstimates = 0;
		// The mean of all responses replaces the divisor in the MAPD term for any response equal
		// to zero.
		double meanOfDependentVariable = new BasicStatistics(dependentVariable).getMean();
		double[] predictions = new double[workingDimension];
		double[] residuals = new double[workingDimension];
		
		for (int eachPoint = 0; eachPoint < workingDimension; eachPoint++) {
			predictions[eachPoint] = simpleRegression.predict(independentVariable[eachPoint]);
			error = predictions[eachPoint] - dependentVariable[eachPoint];
			mapd += Math.abs(error) / ((dependentVariable[eachPoint] == 0.0) ?
									   meanOfDependentVariable :
									   dependentVariable[eachPoint]);
			ySEAboutEstimates += error * error;
			residuals[eachPoint] = Math.abs(error);
		}
		
		mapd = (mapd / workingDimension) * 100;
		
		int betaDimension = coefficients.length;
		int degreesOfFreedomForError = workingDimension - betaDimension;
		// Both branches give 1 here: one slope through the origin, or intercept and slope minus 1.
		int correctedDegreesOfFreedom = isNoIntercept ? betaDimension : betaDimension - 1;
		
		double rSquared = simpleRegression.getRSquare();
		// The one slope is the only predictor, so this divides by n - 2, and two samples give
		// division by zero; NaN becomes 0 below, but infinity does not.
		double adjRSquared = 1 - (workingDimension-1) * (1 - rSquared) /
								 (workingDimension - correctedDegreesOfFreedom - 1);
		
		// A NaN R², e.g. when every response is equal, is reported as 0.
		if (Double.isNaN(rSquared))
			rSquared = 0;
		
		if (Double.isNaN(adjRSquared))
			adjRSquared = 0;
		
		double[] tValues = new double[betaDimension];
		double[] pValues = new double[betaDimension];
		TDistribution tDistribution = errorTDistribution(workingDimension, degreesOfFreedomForError);
		HashMap<Double, double[]> cIAroundCoefficients = new HashMap<Double, double[]>();
		for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
			cIAroundCoefficients.put(eachConfidenceLevel, new double[betaDimension]);
		}
		
		for (int eachBeta = 0; eachBeta < betaDimension; eachBeta++) {
			tValues[eachBeta] = coefficients[eachBeta] / stdErrors[eachBeta];
			pValues[eachBeta] = 2 * tDistribution.cumulativeProbability(-Math.abs(tValues[eachBeta]));
			for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
				cIAroundCoefficients.get(eachConfidenceLevel)[eachBeta] =
					tDistribution.inverseCumulativeProbability((1 + (eachConfidenceLevel / 100)) / 2.0) *
					stdErrors[eachBeta];
			}
		}
		
		// Regression sum of squares times error degrees of freedom over the corrected degrees of
		// freedom times the residual sum of squares; a NaN result is reported as 0.
		double fStatistic = (simpleRegression.getRegressionSumSquares() * degreesOfFreedomForError) /
											(correctedDegreesOfFreedom*simpleRegression.getSumSquaredErrors());
		double minPValue = pValues[0];
		for (int eachPValue = 1; eachPValue < betaDimension; eachPValue++) {
			minPValue = (pValues[eachPValue] < minPValue) ? pValues[eachPValue] : minPValue;
		}
		
		return new QueryResult().setNoIntercept(isNoIntercept).
								 setAlternativeModel(true).
								 setSampleSize(workingDimension).
								 setDegreesOfFreedomForError(degreesOfFreedomForError).
								 setCorrectedDegreesOfFreedom(correctedDegreesOfFreedom).
								 setCorrectedDegreesOfFreedomTotal(workingDimension - 1).
								 setRemovals(new int[0]).
								 setCorrectedRMSE(Math.sqrt(ySEAboutEstimates / workingDimension)).
								 setResidualStdError(Math.sqrt(simpleRegression.getMeanSquareError())).
								 setRSquared(rSquared).
								 setAdjustedRSquared(adjRSquared).
								 setCorrectedAdjustedRSquared(adjRSquared).
								 setFStatistic(Double.isNaN(fStatistic) ? 0 : fStatistic).
								 setPValue(minPValue).
								 setAccuracy(100 - mapd).
								 setResidualStdev(new BasicStatistics(residuals).getStandardDeviation()).
								 setYSEAboutEstimates(ySEAboutEstimates).
								 setCoefficients(coefficients).
								 setPredictions(predictions).
								 setCoefficientStdErrors(stdErrors).
								 setCIAroundCoefficients(cIAroundCoefficients).
								 setTValues(tValues).
								 setPValues(pValues).
								 setXMeans(new double[] {new BasicStatistics(independentVariable).getMean()}).
								 setXSSAboutMean(new double[] {simpleRegression.getXSumSquares()}).
								 setTMultipliers(computeTMultipliers(workingDimension, degreesOfFreedomForError));
	}
	
	/**
	 * The t distribution of the error degrees of freedom. Zero error degrees of freedom switch to
	 * the sample count, because a TDistribution needs more than 0.
	 */
	private TDistribution errorTDistribution(int workingDimension, int degreesOfFreedomForError) {
		return new TDistribution((degreesOfFreedomForError == 0) ? workingDimension : degreesOfFreedomForError);
	}
	
	/**
	 * Each confidence level maps to the lower-tail t quantile, which is negative, e.g. 95 gives
	 * the 0.025 quantile.
	 */
	private HashMap<Double, Double> computeTMultipliers(int workingDimension,
														int degreesOfFreedomForError) {
		HashMap<Double, Double> tMultipliers = new HashMap<Double, Double>();
		
		// Uses the same degrees-of-freedom rule as the coefficient margins, so both follow one
		// distribution.
		TDistribution tDistributionForIntervals = errorTDistribution(workingDimension, degreesOfFreedomForError);
		for (Double eachConfidenceLevel : IntervalMargins.INTERVAL_MULTIPLIERS.keySet()) {
			tMultipliers.put(eachConfidenceLevel,
							 tDistributionForIntervals.inverseCumulativeProbability(
								(1 - (eachConfidenceLevel / 100)) / 2.0));
		}
		
		return tMultipliers;
	}
	
	/**
	 * Checks run in the order of codes 4001 to 4004, so the first failing condition decides the
	 * error.
	 */
	private void checkInputs(double[] dependentVariable, double[][] independentVariables)
							throws MLException {
		if (dependentVariable == null)
			throw new MLException(StatusCode.BAD_REQUEST,
								  "4001, dependentVariable must not be null !", null);
		
		if (independentVariables == null)
			throw new MLException(StatusCode.BAD_REQUEST,
								  "4002, independentVariables must not be null !", null);
		
		int samples = dependentVariable.length;
		if (samples == 0)
			throw new MLException(StatusCode.BAD_REQUEST,
								  "4003, dependentVariable must have atleast one sample !", null);
		if (independentVariables.length != samples)
			throw new MLException(StatusCode.BAD_REQUEST,
								  "4004, Incompatible dimensions !", null);
	}
	
	/**
	 * True marks a value that cannot be used after a log: NaN or either infinity.
	 */
	private boolean checkLogValidity(double logValue) {
		return (Double.isInfinite(logValue) || Double.isNaN(logValue));
	}
	
	/**
	 * True as soon as any element fails; an empty row returns false.
	 */
	private boolean checkLogValidity(double[] logValues) {
		for (double eachValue : logValues) {
			if (checkLogValidity(eachValue))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks each coefficient in order and throws on the first NaN (5006) or infinite value
	 * (5008).
	 */
	private void checkCoefficientsValidity(double[] coefficients) throws MLException {
		for (Double eachCoefficient : coefficients) {
			if (Double.isNaN(eachCoefficient))
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
									  "5006, Coefficients are indeterminate !", null);
			if (Double.isInfinite(eachCoefficient))
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
									  "5008, Coefficients approaching infinity !", null);
		}
	}
}
