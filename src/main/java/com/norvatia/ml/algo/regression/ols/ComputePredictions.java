package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;

/**
 * Turns fitted coefficients back into predictions for each of the regression models, either in
 * batch from a QueryResult or one value at a time through the static estimate helpers.
 */
public class ComputePredictions {
	
	/**
	 * Each model case walks the samples in order, so predictions[i] always lines up with
	 * independentVariableSamples[i]; an empty input gives back an empty array.
	 */
	public double[] predict(double[] independentVariableSamples, QueryResult regressionResult) {
		
		int samples = independentVariableSamples.length;
		
		boolean isNoIntercept= regressionResult.isNoIntercept();
		
		double[] predictions = new double[samples];
		
		double[] coefficients = regressionResult.getCoefficients();
		
		// Any model not named in the switch, LINEAR included, goes to the linear formula through
		// the default branch.
		switch (regressionResult.getRegressionModel()) {
		case LOGARITHMIC:
			for (int eachSample = 0; eachSample < samples; eachSample++)
				predictions[eachSample] = logarithmicModel(coefficients, independentVariableSamples[eachSample], isNoIntercept);
			return predictions;
		case EXPONENTIAL:
			for (int eachSample = 0; eachSample < samples; eachSample++)
				predictions[eachSample] = exponentialModel(coefficients, independentVariableSamples[eachSample], isNoIntercept);
			return predictions;
		case POWER:
			for (int eachSample = 0; eachSample < samples; eachSample++)
				predictions[eachSample] = powerModel(coefficients, independentVariableSamples[eachSample], isNoIntercept);
			return predictions;
		case POLYNOMIAL:
			for (int eachSample = 0; eachSample < samples; eachSample++)
				predictions[eachSample] = polynomialModel(coefficients, independentVariableSamples[eachSample], isNoIntercept);
			return predictions;
		default:
			for (int eachSample = 0; eachSample < samples; eachSample++)
				predictions[eachSample] = linearModel(coefficients, independentVariableSamples[eachSample], isNoIntercept);
			return predictions;
		}
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#LINEAR LINEAR} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	private double linearModel(double[] coefficients, double independentVariable, boolean noIntercept) {
		// With no intercept the whole fit is coefficients[0]*x, so coefficients[1] is never read;
		// with an intercept it is b0 + b1*x, e.g. [2, 3] at x=4 gives 14. The result is passed
		// through fourDecimalFormat.
		return MathUtils.fourDecimalFormat(noIntercept ? coefficients[0] * independentVariable
				: coefficients[0] + coefficients[1] * independentVariable);
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#LINEAR LINEAR} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	public static double estimateLinear(double[] coefficients, double independentVariable, boolean noIntercept) {
		return new ComputePredictions().linearModel(coefficients, independentVariable, noIntercept);
	}

	/***
	 * Estimation of dependent variable for {@link RegressionModel#LINEAR LINEAR}
	 * models, but not limited to first degree. Use this when multiple feature
	 * regression is performed.
	 * 
	 * @param coefficients                     array of size
	 *                                         {@code betaDimension =
	 *                                         controlDimension
	 *                                         (+1)}
	 * @param transformedIndependentVariables array of size {@code (1xcontrolSize)}
	 * @param noIntercept                      indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 * @throws MLException when {@code betaDimension != controlDimension (+1)}
	 */
	public double estimateLinear(double[] coefficients, double[] transformedIndependentVariables, boolean noIntercept)
			throws MLException {

		// Unlike linearModel, this result is not passed through fourDecimalFormat.
		int betaDimension = coefficients.length;
		int controlDimension = transformedIndependentVariables.length;

		checkBetaXCompatibility(betaDimension, controlDimension, noIntercept);

		// When an intercept exists, coefficients[0] is the intercept and the feature coefficients
		// begin at index 1, so the coefficient index runs one ahead of the feature index.
		double estimate = noIntercept ? 0 : coefficients[0];

		// Example with an intercept: coefficients [1, 2, 3] and x [4, 5] give 1 + 2*4 + 3*5 = 24.
		for (int eachControl = 0, eachCoefficient = noIntercept ? 0 : 1; eachControl < controlDimension; eachControl++, eachCoefficient++)
			estimate += coefficients[eachCoefficient] * transformedIndependentVariables[eachControl];

		return estimate;
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#LOGARITHMIC LOGARITHMIC} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	private double logarithmicModel(double[] coefficients, double independentVariable, boolean noIntercept) {
		// The coefficients were fitted against ln(x), so x has to be positive; ln of 0 is
		// -Infinity and ln of a negative number is NaN, and either one runs straight into the
		// estimate.
		return linearModel(coefficients, Math.log(independentVariable), noIntercept);
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#LOGARITHMIC LOGARITHMIC} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	public static double estimateLogarithmic(double[] coefficients, double independentVariable, boolean noIntercept) {
		// Same as logarithmicModel, but it creates a new instance for every call.
		return new ComputePredictions().linearModel(coefficients, Math.log(independentVariable), noIntercept);
	}

	/***
	 * Estimation of dependent variable for
	 * {@link RegressionModel#LOGARITHMIC LOGARITHMIC} models, but not limited to
	 * first degree. Use this when multiple feature regression is performed.
	 * 
	 * @param coefficients                     array of size
	 *                                         {@code betaDimension =
	 *                                         controlDimension
	 *                                         (+1)}
	 * @param transformedIndependentVariables array of size {@code (1xcontrolSize)}
	 * @param noIntercept                      indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 * @throws MLException when {@code betaDimension != controlDimension (+1)}
	 */
	public double estimateLogarithmic(double[] coefficients, double[] transformedIndependentVariables,
			boolean noIntercept) throws MLException {
		// The features are expected to be ln-transformed already; this overload applies no log of
		// its own.
		return estimateLinear(coefficients, transformedIndependentVariables, noIntercept);
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#EXPONENTIAL EXPONENTIAL} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	private double exponentialModel(double[] coefficients, double independentVariable, boolean noIntercept) {
		// The fit was done on ln(y), so the linear estimate is exponentiated; since the linear
		// part is rounded to four decimals first, exp magnifies that rounding.
		return Math.exp(linearModel(coefficients, independentVariable, noIntercept));
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#EXPONENTIAL EXPONENTIAL} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	public static double estimateExponential(double[] coefficients, double independentVariable, boolean noIntercept) {
		return Math.exp(new ComputePredictions().linearModel(coefficients, independentVariable, noIntercept));
	}

	/***
	 * Estimation of dependent variable for
	 * {@link RegressionModel#EXPONENTIAL EXPONENTIAL} models, but not limited to
	 * first degree. Use this when multiple feature regression is performed.
	 * 
	 * @param coefficients                     array of size
	 *                                         {@code betaDimension =
	 *                                         controlDimension
	 *                                         (+1)}
	 * @param transformedIndependentVariables array of size {@code (1xcontrolSize)}
	 * @param noIntercept                      indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 * @throws MLException when {@code betaDimension != controlDimension (+1)}
	 */
	public double estimateExponential(double[] coefficients, double[] transformedIndependentVariables,
			boolean noIntercept) throws MLException {
		// Takes exp of the linear estimate without rounding it; the log step on x is left to the
		// caller, exactly as in estimatePower.
		return Math.exp(estimateLinear(coefficients, transformedIndependentVariables, noIntercept));
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#POWER POWER} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	private double powerModel(double[] coefficients, double independentVariable, boolean noIntercept) {
		// Both sides are on the log scale, so y = exp(b0 + b1*ln x), which equals e^b0 * x^b1; x
		// has to be positive.
		return Math.exp(linearModel(coefficients, Math.log(independentVariable), noIntercept));
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#POWER POWER} model.
	 * 
	 * @param coefficients      array of size 2 - {@code [beta0 beta1]}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	public static double estimatePower(double[] coefficients, double independentVariable, boolean noIntercept) {
		return Math.exp(new ComputePredictions().linearModel(coefficients, Math.log(independentVariable), noIntercept));
	}

	/***
	 * Estimation of dependent variable for {@link RegressionModel#POWER POWER}
	 * models, but not limited to first degree. Use this when multiple feature
	 * regression is performed.
	 * 
	 * @param coefficients                     array of size
	 *                                         {@code betaDimension =
	 *                                         controlDimension
	 *                                         (+1)}
	 * @param transformedIndependentVariables array of size {@code (1xcontrolSize)}
	 * @param noIntercept                      indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 * @throws MLException when {@code betaDimension != controlDimension (+1)}
	 */
	public double estimatePower(double[] coefficients, double[] transformedIndependentVariables, boolean noIntercept)
			throws MLException {
		return Math.exp(estimateLinear(coefficients, transformedIndependentVariables, noIntercept));
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#POLYNOMIAL POLYNOMIAL} model.
	 * 
	 * @param coefficients      array of size {@code degree (+1)}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	private double polynomialModel(double[] coefficients, double independentVariable, boolean noIntercept) {
		// When an intercept is present, it is removed first so that the remaining coefficients[k]
		// multiply x^(k+1).
		int betaDimension = coefficients.length;

		double estimate = 0;

		if (!noIntercept) {
			estimate = coefficients[0];
			// This copies the array instead of shifting it in place, so the caller's coefficients
			// array is left alone.
			coefficients = Arrays.copyOfRange(coefficients, 1, betaDimension);
			betaDimension--;
		}

		// Example with an intercept: [1, 2, 3] at x=2 gives 1 + 2*2 + 3*4 = 17.
		for (int eachCoefficient = 0; eachCoefficient < betaDimension; eachCoefficient++)
			estimate += coefficients[eachCoefficient] * Math.pow(independentVariable, eachCoefficient + 1);

		return MathUtils.fourDecimalFormat(estimate);
	}

	/***
	 * Estimation of dependent variable using the
	 * {@link RegressionModel#POLYNOMIAL POLYNOMIAL} model.
	 * 
	 * @param coefficients      array of size {@code degree (+1)}
	 * @param independentVariable (filtered or) raw independent variable value
	 * @param noIntercept       indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 */
	public static double estimatePolynomial(double[] coefficients, double independentVariable, boolean noIntercept) {
		return new ComputePredictions().polynomialModel(coefficients, independentVariable, noIntercept);
	}

	/***
	 * Estimation of dependent variable for
	 * {@link RegressionModel#POLYNOMIAL POLYNOMIAL} models, but not limited to
	 * first degree. Use this when multiple feature regression is performed.
	 * 
	 * @param coefficients                     array of size
	 *                                         {@code degree (+1)}
	 * @param transformedIndependentVariables array of size {@code (1xcontrolSize)}
	 * @param noIntercept                      indicates if intercept exists
	 * @return estimated dependent variable (or y hat) value
	 * @throws MLException when {@code degree != controlSize}
	 */
	public double estimatePolynomial(double[] coefficients, double[] transformedIndependentVariables,
			boolean noIntercept) throws MLException {
		// This relies on the caller having expanded x already into the powers x^1..x^degree, one
		// per column.
		return estimateLinear(coefficients, transformedIndependentVariables, noIntercept);
	}

	/***
	 * Utility method to validate compatibility of {@code Beta} and {@code X}
	 * matrices in {@link #estimateLinear(double[], double[], boolean) estimateLinear},
	 * {@link #estimateLogarithmic(double[], double[], boolean) estimateLogarithmic}, {@link #estimateExponential(double[], double[], boolean) estimateExponential}, {@link #estimatePower(double[], double[], boolean) estimatePower} model estimations.
	 * 
	 * @param betaDimension    row dimension of beta matrix
	 * @param controlDimension degree if model is polynomial, else
	 *                         number of features/columns in independent variable
	 * @param noIntercept      indicates if intercept exists
	 * @throws MLException when the dimensions are incompatible
	 */
	private void checkBetaXCompatibility(int betaDimension, int controlDimension, boolean noIntercept)
			throws MLException {

		// The coefficient count has to equal the feature count, plus one more for the intercept
		// when there is one; anything else raises BAD_REQUEST before any indexing is done.
		if (noIntercept) {
			if (betaDimension != controlDimension)
				throw new MLException(StatusCode.BAD_REQUEST,
						"Incompatible dimensions - betaDimension = controlDimension when intercept is not allowed !",
						null);
		} else {
			if (betaDimension != controlDimension + 1)
				throw new MLException(StatusCode.BAD_REQUEST,
						"Incompatible dimensions - betaDimension = controlDimension+1 when intercept is allowed !",
						null);
		}
	}
}
