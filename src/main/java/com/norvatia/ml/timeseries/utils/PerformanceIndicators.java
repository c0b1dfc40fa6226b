/*
 * Scores an estimate against actual values, where the first timeSeries.length entries of estimate
 * are fitted values and any further entries are forecasts. A single pass accumulates squared,
 * relative and absolute errors, a LEPS sum of gaps between cumulative probabilities under normal
 * distributions fitted to actuals and to fitted estimates, and a log-likelihood. These are then
 * averaged, rounded and used to derive AICc and BIC. Forecast entries get standard errors that
 * become confidence, prediction and flat-prediction margins, stored as JSON keyed by confidence
 * level. Static helpers compute RMSE, MSE, R squared and a density-based log-likelihood without an
 * instance.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Commonly used indicators for measuring performance, benchmarking purpose or model 
 * selection
 *
 */
public class PerformanceIndicators {
	
	/**
	 * getForecastQuality picks these from the LEPS based accuracy: below 30 is POOR, below 80 is
	 * ACCEPTABLE, otherwise GOOD.
	 */
	public enum ForecastQuality {
		POOR, ACCEPTABLE, GOOD;
	}
	
	/**
	 * Multipliers are standard normal quantiles for two-sided intervals, e.g. 95.0 maps to 1.96;
	 * as a HashMap its key order, and so the order keys are put into the margin objects, is not
	 * fixed.
	 */
	private static final Map<Double, Double> INTERVAL_MULTIPLIERS = new HashMap<Double, Double>() {

		// The double-brace initialiser makes an anonymous HashMap subclass, which is Serializable
		// and so carries its own version id.
		private static final long serialVersionUID = 1L;

	{
		put(70.0, 1.04);
		put(75.0, 1.15);
		put(80.0, 1.28);
		put(85.0, 1.44);
		put(90.0, 1.64);
		put(95.0, 1.96);
		put(99.0, 2.58);
	}};
	
	private int instants = 0;
	private int hyperparameterCount = 0;
	
	/**
	 * Infinite defaults remain for aicc and bic when the actuals have zero variance; leps stays 0
	 * when either series is constant, so its accuracy reads 100.
	 */
	private double rmse = Double.POSITIVE_INFINITY;
	private double mapd = Double.POSITIVE_INFINITY;
	private double wmapd = Double.POSITIVE_INFINITY;
	private double leps = 0.0;
	private double aicc = Double.POSITIVE_INFINITY;
	private double bic = Double.POSITIVE_INFINITY;
	private JSONObject confidenceMargins = null;
	private JSONObject predictionMargins = null;
	private JSONObject flatPredictionMargins = null;
	
	public PerformanceIndicators(double[] timeSeries, double[] estimate, boolean seasonalModel, int modelParameters) throws MLException {
		
		// A longer estimate is allowed: its extra entries are forecasts, estimate.length minus
		// timeSeries.length of them.
		if(estimate.length < timeSeries.length) {
			throw new MLException("estimate length should be at least that of timeSeries", null);
		}
		
		this.instants = timeSeries.length;
		this.hyperparameterCount = modelParameters;
		this.rmse = 0.0;
		this.mapd = 0.0;
		this.wmapd = 0.0;
		
		double error = 0.0;
		double sumOfActuals = 0.0;
		double logLikelihood = 0.0;
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		// Only the fitted part enters these statistics, so forecasts do not shift the estimate's
		// mean or standard deviation.
		BasicStatistics estimateStatistics = new BasicStatistics(Arrays.copyOf(estimate, this.instants));
		// NormalDistribution needs a positive standard deviation, so the distributions are built
		// only when neither series is constant.
		boolean zeroVariance = (timeSeriesStatistics.isZeroVariance()) ? true : estimateStatistics.isZeroVariance();
		NormalDistribution timeSeriesDistribution = null;
		NormalDistribution estimateDistribution = null;
		
		if(!zeroVariance) {
			
			timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(), timeSeriesStatistics.getStandardDeviation());
			estimateDistribution = new NormalDistribution(estimateStatistics.getMean(), estimateStatistics.getStandardDeviation());
		}
		
		double actualsMean = timeSeriesStatistics.getMean();
		double estimateStdev = estimateStatistics.getStandardDeviation();
		double standardError = 0.0;
		
		for(int eachInstant=0; eachInstant < this.instants; eachInstant++) {
			sumOfActuals += timeSeries[eachInstant];
			error = estimate[eachInstant] - timeSeries[eachInstant];
			// Sums squared deviations of actuals from their mean; later the denominator of
			// stdErrorFactor.
			standardError += (Math.pow(timeSeries[eachInstant] - actualsMean, 2));
			
			// Root Mean Square Error
			this.rmse += (error * error);
			// An actual of zero makes this term infinite or NaN, and that carries into mapd.
			this.mapd += Math.abs(error / timeSeries[eachInstant]);
			this.wmapd += Math.abs(error);
			if(!zeroVariance) {
				this.leps += Math.abs(timeSeriesDistribution.cumulativeProbability(timeSeries[eachInstant]) - 
										estimateDistribution.cumulativeProbability(estimate[eachInstant]));
			}
			
			if(!timeSeriesStatistics.isZeroVariance() && !estimateStatistics.isZeroVariance()) {
				// likelihood approximation over the individual estimates, summed as logs so that a
				// long series does not underflow to zero
				// P(estimate[eachInstant] - estimateStdev <= X <= estimate[eachInstant] + estimateStdev) under the actuals distribution
				logLikelihood += Math.log(timeSeriesDistribution.probability((estimate[eachInstant] - estimateStdev), 
																	(estimate[eachInstant] + estimateStdev)));
			}
		}
		
		// mse is rounded to four decimals before it scales the margins; e.g. errors 1 and -3 over
		// two instants give a sum of 10, mse 5.0 and rmse 2.2361.
		double mse = MathUtils.fourDecimalFormat(this.rmse / this.instants);
		this.rmse = MathUtils.fourDecimalFormat(Math.sqrt(this.rmse / this.instants));
		this.mapd = MathUtils.fourDecimalFormat((this.mapd / this.instants) * 100);
		// Total absolute error over the sum of actuals; e.g. actuals 10 and 20 with errors 1 and
		// -2 give 3 / 30 * 100 = 10.0, and abs keeps it positive if actuals sum negative.
		this.wmapd = MathUtils.fourDecimalFormat(Math.abs((this.wmapd / sumOfActuals) * 100));
		
		if(!zeroVariance) {
			this.leps = MathUtils.fourDecimalFormat(this.leps / this.instants);
		}
		
		if(!timeSeriesStatistics.isZeroVariance()) {
			// With 12 instants and 3 parameters dF2 is 8, so AICc is 2 * (3 - logLikelihood) + 24
			// / 8.
			int dF2 = this.instants - modelParameters - 1;
			// A zero denominator is forced to 1 to avoid dividing by zero.
			if(dF2 == 0) dF2 = 1;
			this.aicc = MathUtils.fourDecimalFormat(2 * (modelParameters - logLikelihood) + 
														((2.0 * modelParameters * (modelParameters + 1)) / dF2));
			this.bic = MathUtils.fourDecimalFormat((modelParameters * Math.log(this.instants)) - (2 * logLikelihood));
		}
		
		// Basic confidence margins
		int forecastPoints = estimate.length - this.instants;
		// Standard error of the mean of the fitted estimates; times a multiplier it gives the
		// baseline confidence margin.
		double normalizedStdev = estimateStdev / Math.sqrt(this.instants);
		// Confidence interval margins on each forecasts
		double[] predictionStdev = new double[forecastPoints];
		// Flat Confidence interval margins on each forecasts
		double[] flatPredictionStdev = new double[forecastPoints];
		double stdErrorFactor = 0.0;
		
		// When either series is constant both arrays stay all zero, so every prediction margin is
		// 0.
		if(!zeroVariance) {
			// Standard errors
			for(int eachPrediction=0; eachPrediction<forecastPoints; eachPrediction++) {
				// Grows with the forecast's squared distance from the actuals' mean, relative to
				// their total sum of squares.
				stdErrorFactor = (Math.pow(estimate[this.instants + eachPrediction] - actualsMean, 2) / standardError);
				// Variance grows linearly with horizon h = eachPrediction + 1; with mse 4 and
				// factor 0.5, h = 1 gives 2.449 and h = 3 gives 3.742, while the flat margin keeps
				// h at 1 and stays 2.449.
				predictionStdev[eachPrediction] = Math.sqrt(mse * ((eachPrediction + 1) + stdErrorFactor));
				flatPredictionStdev[eachPrediction] = Math.sqrt(mse * (1 + stdErrorFactor));
			}
		}
		
		// Rebuilt on every construction; with no forecast entries each level maps to an empty
		// array.
		this.confidenceMargins = new JSONObject();
		this.predictionMargins = new JSONObject();
		this.flatPredictionMargins = new JSONObject();
		
		for(Double eachConfidenceLevel : INTERVAL_MULTIPLIERS.keySet()) {
			// CI on baseline value
			this.confidenceMargins.put(String.valueOf(eachConfidenceLevel), 
										MathUtils.twoDecimalFormat(normalizedStdev * INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)));
			// CI on predictions
			this.predictionMargins.put(String.valueOf(eachConfidenceLevel), 
										new JSONArray(MatrixUtils.createRealVector(predictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)).mapToSelf((value) -> {
											// mapToSelf works on the freshly created vector,
											// rounding each margin to two decimals in place.
											return MathUtils.twoDecimalFormat(value);
										}).toArray()));
			
			// flat CI on predictions
			this.flatPredictionMargins.put(String.valueOf(eachConfidenceLevel), 
										new JSONArray(MatrixUtils.createRealVector(flatPredictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)).mapToSelf((value) -> {
											return MathUtils.twoDecimalFormat(value);
										}).toArray()));
		}
	}
	
	public int getHyperparameterCount() {
		return this.hyperparameterCount;
	}
	
	public double getRMSE() {
		return this.rmse;
	}
	
	public double getMAPD() {
		return this.mapd;
	}
	
	public double getMAPDBasedAccuracy() {
		// Accuracy stays non-negative: a MAPD over 100 gives 0.
		return Math.max(0.0, 100.0 - this.mapd);
	}
	
	public double getWMAPD() {
		return this.wmapd;
	}
	
	public double getWMAPDBasedAccuracy() {
		return Math.max(0.0, 100.0 - this.wmapd);
	}
	
	public double getLEPS() {
		return this.leps;
	}
	
	/**
	 * leps is a mean of differences between probabilities, so it lies in [0, 1] and this accuracy
	 * in [0, 100].
	 */
	public double getLEPSBasedAccuracy() {
		return ((1 - this.leps) * 100.0);
	}

	public double getAICc() {
		return this.aicc;
	}
	
	public double getBIC() {
		return this.bic;
	}
	
	public JSONObject getConfidenceMargins() {
		return this.confidenceMargins;
	}
	
	public JSONObject getPredictionMargins() {
		return this.predictionMargins;
	}
	
	public JSONObject getFlatPredictionMargins() {
		return this.flatPredictionMargins;
	}
	
	public ForecastQuality getForecastQuality() {
		
		// e.g. leps 0.25 gives 75, which is ACCEPTABLE.
		double lepsBasedAccuracy = getLEPSBasedAccuracy();
		
		if(lepsBasedAccuracy < 30) {
			return ForecastQuality.POOR;
		} else if(lepsBasedAccuracy < 80) {
			return ForecastQuality.ACCEPTABLE;
		} else {
			return ForecastQuality.GOOD;
		}
	}
	
	public final static double computeRMSE(double[] timeSeries, double[] estimate) throws MLException {
		
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;
		double mse = 0.0;

		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
			
			// Only the first timeSeries.length entries of estimate are read, so trailing forecasts
			// are ignored.
			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
		}

		return Math.sqrt(mse / seriesInstants);
	}
	
	/**
	 * Mean Squared error
	 * @param timeSeries
	 * @param estimate
	 * @return the MSE
	 * @throws MLException
	 */
	public final static double computeMSE(double[] timeSeries, double[] estimate) throws MLException {
		
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;
		double mse = 0.0;

		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
			
			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
		}

		return (mse / seriesInstants);
	}
	
	public final static double computeAdjustedRSquared(double[] timeSeries, double[] estimate, int parameters) throws MLException {
		
		double rSquared = computeRSquared(timeSeries, estimate);
		int seriesInstants = timeSeries.length;
		
		// e.g. 20 instants, 3 parameters and R squared 0.8 give 1 - (19 * 0.2) / 16 = 0.7625; when
		// instants equal parameters + 1 the division by zero gives an infinite or NaN result.
		return (1 - (((seriesInstants - 1) * (1 - rSquared)) / (seriesInstants - parameters - 1)));
	}
	
	public final static double computeRSquared(double[] timeSeries, double[] estimate) throws MLException {
		
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;
		double sse = 0.0;
		double sst = 0.0;
		BasicStatistics basicStatistics = new BasicStatistics(timeSeries);
		// Constant actuals would make sst zero, so infinity is returned instead of dividing.
		if(basicStatistics.isZeroVariance()) {
			return Double.POSITIVE_INFINITY;
		}
		
		double baseLineMean = basicStatistics.getMean();

		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
			
			sse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
			sst += Math.pow(timeSeries[eachInstant] - baseLineMean, 2);
		}

		// The result is negative when the estimate's squared error exceeds the actuals' spread
		// around their mean.
		return 1 - (sse / sst);
	}
	
	/**
	 * Computes the log of the likelihood of the estimate compared to the actual.
	 * Here the calculation uses probability density function because of the direct 
	 * comparison on actuals and estimates. 
	 * Note : We are using normal probability density function (from {@link NormalDistribution}) 
	 * which does not compute the probability for a specific timeSeries and estimate values, but its 
	 * density 
	 * @param timeSeries
	 * @param estimate
	 * @return the log likelihood
	 * @throws MLException
	 */
	public static double computeLogLikelihood(double[] timeSeries, double[] estimate) throws MLException {
		
		double logLikelihood = 0.0;
		
		int sampleSize = timeSeries.length;
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		if(timeSeriesStatistics.isZeroVariance()) {
			// Constant actuals cannot form a NormalDistribution, so this fixed value is returned
			// instead.
			return 9999.0;
		}
		
		NormalDistribution timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(), 
																			timeSeriesStatistics.getStandardDeviation());
		for(int eachInstant=0; eachInstant < sampleSize; eachInstant++) {
			
			// Each fitted estimate is scored by its log density under the normal fitted to the
			// actuals; entries past timeSeries.length are not read.
			logLikelihood += timeSeriesDistribution.logDensity(estimate[eachInstant]);
		}
		
		return logLikelihood;
	}
}
