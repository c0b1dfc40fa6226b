package com.norvatia.ml.timeseries.ets.optimization;

/**
 * The class contains the common aspects of all the classes that uses the NelderMead optimization.
 * Currently, the class only holds the constants required for the optimization.
 */
public class NelderMeadOptimizer {
	/**
	 * The minimum value that the various parameters for exponential smoothing can assume.
	 */
	protected static final double MIN_VALUE_FOR_OPTIMIZED_PARAMETERS = 0.01;
	/**
	 * The maximum value that the various parameters for exponential smoothing can assume.
	 */
	protected static final double MAX_VALUE_FOR_OPTIMIZED_PARAMETERS = 0.99;
	/**
	 * The relative threshold when using the Nelder Mead Simplex Optimizer to check for convergence.
	 */
	protected static final double SIMPLEX_RELATIVE_THRESHOLD = 0.001;
	/**
	 * The absolute threshold when using the Nelder Mead Simplex Optimizer to check for convergence.
	 */
	protected static final double SIMPLEX_ABSOLUTE_THRESHOLD = 0.001;
	/**
	 * The maximum number of iterations to be performed for convergence by the Simplex Optimizer.
	 */
	protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000;
	/**
	 * The maximum number of function evaluations to be performed for convergence by the Simplex Optimizer.
	 */
	protected static final int MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;
}
