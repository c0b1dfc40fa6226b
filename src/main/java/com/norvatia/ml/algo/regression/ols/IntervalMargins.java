package com.norvatia.ml.algo.regression.ols;

import java.util.HashMap;
import java.util.Map;

/**
 * Interval margins built from a t-multiplier, for the regression line, for single predictions and
 * for the residual standard deviation.
 */
public class IntervalMargins {
	
	/***
	 * A map of frequently used confidence levels and their corresponding t-multiplier values for computation of
	 * confidence intervals around the regression {@code line} (as in "confidence interval for the mean"), prediction 
	 * interval at a particular {@code x} value and around {@code σ (of LR residuals)}.
	 */
	protected static final Map<Double, Double> INTERVAL_MULTIPLIERS = new HashMap<Double, Double>() {
		private static final long serialVersionUID = 1L;

		{
			// These keys are confidence percentages, so a lookup has to pass 95D and not 0.95; a
			// level not listed returns null.
			put(70D, 1.04D); put(75D, 1.15D); put(80D, 1.28D);
			put(85D, 1.44D); put(90D, 1.64D); put(95D, 1.96D);
			put(99D, 2.58D);
		}
	};
	
	/***
	 * Actual marginal computation to be performed at every value of {@code x} in the {@code meanY ± margin} confidence 
	 * interval of the regression {@code line} (the {@code Ei} theoretically corresponds to evaluation of 
	 * {@code Y.hat=f(X=x)} of the LR equation).
	 * 
	 * @param x value for which mean is to be determined
	 * @param tMultiplier a t-multiplier value corresponding to a given confidence percentage. 
	 * 
	 * @param mse mean square error {@code (SSE/(n-2))}
	 * @param xMean mean of all x values {@code (∑x/n)}
	 * @param xSSAboutMean sum of squares of x about mean {@code (∑[(xi-xMean)^2])}
	 * @param sampleSize size of x
	 * @return margin around the mean
	 */
	public static double getMeanMargin(double x, double tMultiplier, double mse, double xMean, double xSSAboutMean, int sampleSize) {
		// t * sqrt(MSE * (1/n + (x-xMean)^2 / Sxx)). The margin is smallest at x = xMean and grows
		// with distance from it; when Sxx is 0 the result is NaN or Infinity.
		return tMultiplier * Math.sqrt(mse * (1D / sampleSize + Math.pow((x - xMean), 2) / xSSAboutMean));
	}
	
	/***
	 * Formula for marginal computation of confidence interval for just the prediction interval at a
	 * particular x value (this doesn't consider the confidence interval around the regression line itself).</br>
	 * {@code y.hat-margin <Y< y.hat+margin} is the prediction interval.
	 * 
	 * @param x value for which mean is to be determined
	 * @param tMultiplier a t-multiplier value corresponding to a given confidence percentage. 
	 * 
	 * @param mse mean square error {@code (SSE/(n-2))}
	 * @param xMean mean of all x values {@code (∑x/n)}
	 * @param xSSAboutMean sum of squares of x about mean {@code (∑[(xi-xMean)^2])}
	 * @param sampleSize size of x
	 * @return margin of the prediction interval
	 */
	public static double getPredictionMargin(double x, double tMultiplier, double mse, double xMean, double xSSAboutMean, int sampleSize) {
		// This is the mean margin with an added 1 inside the root for the variance of a single
		// observation, so it is always wider than getMeanMargin.
		return tMultiplier * Math.sqrt(mse * (1D + 1D / sampleSize + Math.pow((x - xMean), 2) / xSSAboutMean));
	}
	
	/***
	 * The margin to be added/subtracted from YHat value in:</br>
	 * {@code YHat - margin < Y < YHat + margin}
	 * 
	 * @return margin around the regression line
	 */
	public static double getConfidenceMarginAroundLRLine(double x, double tMultiplier, double xMean, double xSSAboutMean, 
		double ySEAboutEstimates, int sampleSize, int betaDimension) {
		// The first root turns a sum of squared residuals into a standard error using n -
		// betaDimension degrees of freedom; when n equals betaDimension it divides by zero.
		return tMultiplier * Math.sqrt(ySEAboutEstimates / (sampleSize - betaDimension)) * 
			Math.sqrt(1D / sampleSize + Math.pow((x - xMean), 2) / xSSAboutMean);
	}
	
	/***
	 * Computes the confidence margin around σ (std dev) of the LR line, of the residuals i.e. points not on the line.
	 * It is given as: {@code 0 < σ < (σ + margin)}.</br>
	 * 
	 * This margin can be added/subtracted from the residual standard deviation to arrive at variation interval of σ
	 * around the LR line.
	 * 
	 * @param confidence confidence level 
	 * @param residualStdev residual standard deviation
	 * @return margin around the residual standard deviation
	 */
	public static double getResidualsStdevConfidenceMargin(double confidence, double residualStdev) {
		// Auto-unboxing the result of the map lookup throws a NullPointerException for any
		// confidence level outside the table, such as 97.
		return residualStdev * INTERVAL_MULTIPLIERS.get(confidence);
	}
}
