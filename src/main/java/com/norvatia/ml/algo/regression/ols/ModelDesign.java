package com.norvatia.ml.algo.regression.ols;

/**
 * Each inner model sets which sides of the fit are ln-transformed and how the raw x matrix is
 * reshaped before OLS is run.
 */
public class ModelDesign {

	/**
	 * Configurator for {@link RegressionModel#LINEAR LINEAR} model.
	 */
	protected class LinearModel extends OLSRegression {

		@Override
		protected boolean useLnForIndependentVariables() {
			return false;
		}

		@Override
		protected boolean useLnForDependentVariable() {
			return false;
		}

		// No changes for {@link RegressionModel#LINEAR LINEAR} model.
		@Override
		protected double[][] compatibleIndependentVariables(double[][] rawIndependentVariables) {
			return rawIndependentVariables;
		}
	}

	/**
	 * Configurator for {@link RegressionModel#LOGARITHMIC LOGARITHMIC} model.
	 */
	protected class LogarithmicModel extends OLSRegression {

		@Override
		protected boolean useLnForIndependentVariables() {
			return true;
		}

		@Override
		protected boolean useLnForDependentVariable() {
			return false;
		}

		// Converts raw values into ln-transformed values.
		@Override
		protected double[][] compatibleIndependentVariables(double[][] rawIndependentVariables) {
			// This overwrites the caller's array; x values have to be positive or they turn into
			// NaN or -Infinity.
			return ModelDesign.this.ln(rawIndependentVariables);
		}
	}

	/**
	 * Configurator for {@link RegressionModel#EXPONENTIAL EXPONENTIAL} model.
	 */
	protected class ExponentialModel extends OLSRegression {

		@Override
		protected boolean useLnForIndependentVariables() {
			return false;
		}

		@Override
		protected boolean useLnForDependentVariable() {
			return true;
		}

		// No changes for {@link RegressionModel#EXPONENTIAL EXPONENTIAL} model.
		@Override
		protected double[][] compatibleIndependentVariables(double[][] rawIndependentVariables) {
			return rawIndependentVariables;
		}
	}

	/**
	 * Configurator for {@link RegressionModel#POWER POWER} model.
	 */
	protected class PowerModel extends OLSRegression {

		@Override
		protected boolean useLnForIndependentVariables() {
			return true;
		}

		@Override
		protected boolean useLnForDependentVariable() {
			return true;
		}

		// ln-transform {@link RegressionModel#POWER POWER} model's independent
		// variables.
		@Override
		protected double[][] compatibleIndependentVariables(double[][] rawIndependentVariables) {
			// The same in-place log is used here, so the caller's raw x is lost once the fit has
			// run.
			return ModelDesign.this.ln(rawIndependentVariables);
		}
	}

	/**
	 * Configurator for {@link RegressionModel#POLYNOMIAL POLYNOMIAL} model.
	 */
	protected class PolynomialModel extends OLSRegression {
		
		/**
		 * Degree of the polynomial model (eg. Linear degree=1, quadratic degree=2). 
		 */
		private int degree = 1;
		
		/**
		 * This is the degree cap used by the polynomial search in FitRegressionModel.
		 */
		protected static final int DEGREE_UPPER_BOUND = 9;

		protected PolynomialModel(int degree) {
			this.degree = degree;
		}

		protected void setDegree(int degree) {
			this.degree = degree;
		}

		@Override
		protected boolean useLnForIndependentVariables() {
			return false;
		}

		@Override
		protected boolean useLnForDependentVariable() {
			return false;
		}

		/**
		 * Arrange the first x column in the form:
		 * 
		 * {@code x^1|x^2|...|x^degree}
		 */
		@Override
		protected double[][] compatibleIndependentVariables(double[][] rawIndependentVariable) {

			int samples = rawIndependentVariable.length;

			// Only column 0 of the input is read, and any further features are ignored. Each row
			// turns into x, x^2, ..., x^degree; for example x=3 with degree 3 gives [3, 9, 27].
			double[][] independentVariablePropagation = new double[samples][degree];

			for (int eachSample = 0; eachSample < samples; eachSample++)
				for (int eachDegree = 1; eachDegree <= degree; eachDegree++)
					independentVariablePropagation[eachSample][eachDegree - 1] = Math.pow(rawIndependentVariable[eachSample][0], eachDegree);

			return independentVariablePropagation;
		}
	}

	/**
	 * ln-transform score, in place.
	 * 
	 * @param rawIndependentVariables independent variables Nxp matrix, where
	 *                                p=(number of features in eachSample)
	 * @return ln transformed independent variables
	 */
	protected double[][] ln(double[][] rawIndependentVariables) {
		// The column count comes from row 0, so the matrix is taken to be rectangular and to have
		// at least one row.
		int rowDimension = rawIndependentVariables.length;
		int columnDimension = rawIndependentVariables[0].length;

		for (int eachRow = 0; eachRow < rowDimension; eachRow++)
			for (int eachColumn = 0; eachColumn < columnDimension; eachColumn++)
				rawIndependentVariables[eachRow][eachColumn] = Math.log(rawIndependentVariables[eachRow][eachColumn]);

		return rawIndependentVariables;
	}
}
