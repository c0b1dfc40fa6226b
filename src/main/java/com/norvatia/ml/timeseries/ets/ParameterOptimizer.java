package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Optimizes Exponential Smoothing parameters.
 * 
 * The class is used to optimize the values of <code>alpha</code> (Level smoothing coefficient), 
 * <code>beta</code> (Trend Smoothing coefficient), <code>gamma</code> (Seasonal Smoothing coefficient)
 *  and <code>phi</code> (Dampening coefficient).
 * 
 * A simplex optimizer that uses the Simplex Method is used for optimization.
 * A bounded adapter of the following form is assumed:
 * F = (1/(1+exp(-theta))) * (maxValues - minValues) + minValues, where theta is a mapping to R.
 *
 */
public class ParameterOptimizer {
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
	/**
	 * Contains the list of hyperparameters that has to be optimized.
	 */
	private ArrayList<MODEL_PARAMETER> toBeOptimized = null;
	/**
	 * Contains the parameters for exponential smoothing.
	 * 
	 * <p> The structure is shared and its sanity is assumed.
	 */
	private ETSParameters etsParameters = null;
	/**
	 * Constructor for parameter optimizer.
	 * @param toBeOptimised   the list of model parameters to be optimized
	 * @param etsParameters   the ETS parameters
	 */
	protected ParameterOptimizer(ArrayList<MODEL_PARAMETER> toBeOptimised, ETSParameters etsParameters){
		this.toBeOptimized = toBeOptimised;
		this.etsParameters = etsParameters;
	}
	/**
	 * Optimizes the parameter values for the input series
	 * @param dataPoints the input series.
	 * @throws MLException when the optimization fails runtime exceptions.
	 */
	protected void optimize(double[] dataPoints) throws MLException {
		// With nothing to optimize, the parameters already in etsParameters are left unchanged.
		if(this.toBeOptimized==null || this.toBeOptimized.isEmpty()){
			return;
		}
		else{
			try{
				//frame parameters and optimize
				MultivariateFunctionMappingAdapter costFunc = getCostFunction(dataPoints);
				//frame initial guess
				double[] initialGuess = frameInitialGuess();
				//perform optimization
				double[] optimizedValues = optimize(initialGuess,costFunc);
				//assign values
				assignCoefficients(optimizedValues);
			}
			catch(TooManyEvaluationsException | TooManyIterationsException e){
				// When the iteration or evaluation limit is hit, every optimized parameter is
				// reset to its fallback value rather than kept at the last trial point. For phi
				// the fallback is 1.0, while the initial guess is 0.88.
				for(MODEL_PARAMETER eachModelParameter: this.toBeOptimized){
					setModelParameterToDefault(eachModelParameter);
				}
			}
		}
	}
	/**
	 * Performs the optimization with Simplex Method after the initial parameters have been established.
	 * @param initialGuess    the initial guess vector for the parameter values
	 * @param costFunction    the cost function function to be optimized for the given set of parameters
	 * @return an array containing the optimized parameter values
	 * @throws TooManyEvaluationsException if the number of function evaluations exceed the given number
	 * @throws TooManyIterationsException  if the number of iterations exceed the given number
	 */
	protected double[] optimize(double[] initialGuess, MultivariateFunctionMappingAdapter costFunction) throws TooManyEvaluationsException, TooManyIterationsException{
		SimplexOptimizer optimizer = new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);
		// Both the iteration and evaluation caps are 1000. Hitting either one throws an exception
		// that optimize(double[]) catches and handles with the fallback values.
		PointValuePair unBoundedResult = optimizer.optimize(
				GoalType.MINIMIZE,
				new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION),
				new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION),
				new InitialGuess(initialGuess),
				new ObjectiveFunction(costFunction),
				new NelderMeadSimplex(initialGuess.length));
		// The optimizer works in unbounded space, so the best point must be mapped back to bounded
		// parameter values before they are assigned.
		return costFunction.unboundedToBounded(unBoundedResult.getPoint());
	}
	/**
	 * Establishes the cost function that has to be minimized for the optimization
	 * @param dataPoints the input series.
	 * @return the cost function that has to be minimized for the optimization
	 * @throws MLException when the input data to the MultivariateFunctionMappingAdapter is in error
	 */
	protected MultivariateFunctionMappingAdapter getCostFunction(double[] dataPoints) throws MLException{
		MultivariateFunction multivariateFunction = new MultivariateFunction(){
			@Override
			public double value(double[] point) {
				try{
					for(int eachPoint=0;eachPoint<point.length;eachPoint++){
						// Position i of the point belongs to toBeOptimized.get(i). The minValues,
						// maxValues and frameInitialGuess arrays follow the same order. Each
						// evaluation writes into the shared etsParameters before forecasting, so
						// the last point tried stays set there.
						setModelParameter(toBeOptimized.get(eachPoint), point[eachPoint]);
					}           
					// The cost is the in-sample mean squared error between the series and its ETS
					// forecast with horizon 0.
					return PerformanceIndicators.computeMSE(dataPoints, 
							new ExponentialSmoothing().
								forecastByETS(dataPoints, ParameterOptimizer.this.etsParameters,0));
				} 
				catch (MLException e) {
					// A point whose forecast fails gets infinite cost. The simplex then moves away
					// from it instead of aborting the whole optimization.
					return Double.POSITIVE_INFINITY;
				}

			}

		};
		// The adapter maps unbounded optimizer coordinates into [min, max] per parameter, so the
		// simplex never proposes a value outside the bounds.
		return new MultivariateFunctionMappingAdapter(multivariateFunction, this.minValues(), maxValues());
	}
	/**
	 * Assigns the optimised parameter values to the corresponding quantities.
	 * @param point the array containing the optimised parameter values.
	 * @throws MLException when the input data to the MultivariateFunctionMappingAdapter is in error
	 */
	private void assignCoefficients(double[] point) throws MLException{
		for(int eachPoint=0;eachPoint < point.length;eachPoint++){
			setModelParameter(this.toBeOptimized.get(eachPoint), point[eachPoint]);
		}
	}
	/**
	 * The initial guess for the parameters from where the optimization has to start.
	 * @return an array containing the initial values for the vector of parameters that have to be optimized.
	 */
	private double[] frameInitialGuess(){
		int toBeOptimizedCount = this.toBeOptimized.size();
		double[] initialGuess = new double[toBeOptimizedCount];
		for(int index=0;index<toBeOptimizedCount;index++){
			// Starting values are alpha 0.9, beta 0.8, gamma 0.1 and phi 0.88. Each lies inside
			// its bound, which the mapping adapter requires of the start point.
			initialGuess[index] = getDefaults(this.toBeOptimized.get(index));
		}
		return initialGuess;
	}
	/**
	 * Returns the default values of parameters
	 * @param modelParameter the hyperparameter
	 * @return the default value for the parameter
	 */
	private double getDefaults(MODEL_PARAMETER modelParameter){
		switch(modelParameter){
		// Any parameter not listed here, including level, falls to the default of 0.9.
		case TREND_SMOOTHING_COEFFICIENT:return 0.8;
		case SEASONAL_SMOOTHING_COEFFICIENT:return 0.1;
		case DAMPENING_COEFFICIENT: return 0.88;
		default:return 0.9;
		}
	}
	/**
	 * Assigns the initial parameter values.
	 * @param modelParameter the model parameter that has to be set.
	 * @param value the corresponding value.
	 * @throws MLException when the initial guess for any parameter is not sane.
	 */
	private void setModelParameter(MODEL_PARAMETER modelParameter,double value) throws MLException{
		switch(modelParameter){
		case TREND_SMOOTHING_COEFFICIENT:
			this.etsParameters.setTrendSmoothingCoefficient(value);break;
		case SEASONAL_SMOOTHING_COEFFICIENT:
			this.etsParameters.setSeasonalSmoothingCoefficient(value);break;
		case DAMPENING_COEFFICIENT: 
			this.etsParameters.setDampeningCoefficient(value);break;
		// Any parameter not matched above is treated as the level coefficient.
		default:this.etsParameters.setLevelSmoothingCoefficient(value);break;
		}
	}
	/**
	 * Sets the values of the parameters to the default.
	 * @param modelParameter the list of all hyperparameters.
	 * @throws MLException when the values are unsane.
	 */
	private void setModelParameterToDefault(MODEL_PARAMETER modelParameter) throws MLException{
		switch(modelParameter){
		case TREND_SMOOTHING_COEFFICIENT:
			this.etsParameters.setTrendSmoothingCoefficient(0.8);break;
		case SEASONAL_SMOOTHING_COEFFICIENT:
			this.etsParameters.setSeasonalSmoothingCoefficient(0.1);break;
		case DAMPENING_COEFFICIENT: 
			this.etsParameters.setDampeningCoefficient(1.0);break;
		default:this.etsParameters.setLevelSmoothingCoefficient(0.9);break;
		}
	}
	/**
	 * Returns the minimum values all hyperparameters can take.
	 * @return the minimum values.
	 */
	private double[] minValues(){
		double[] minValues = new double[this.toBeOptimized.size()];
		Arrays.fill(minValues, MIN_VALUE_FOR_OPTIMIZED_PARAMETERS);
		if(this.toBeOptimized.contains(MODEL_PARAMETER.DAMPENING_COEFFICIENT)){
			// Phi is limited to [0.88, 1.0], while every other parameter uses [0.01, 0.99]. Its
			// index is looked up so the bound lines up with its position in toBeOptimized.
			minValues[toBeOptimized.indexOf(MODEL_PARAMETER.DAMPENING_COEFFICIENT)] = 0.88;
		}
		return minValues;
	}
	/**
	 * Returns the maximum values all hyperparameters can take.
	 * @return the maximum values.
	 */
	private double[] maxValues(){
		double[] maxValues = new double[this.toBeOptimized.size()];
		Arrays.fill(maxValues, MAX_VALUE_FOR_OPTIMIZED_PARAMETERS);
		if(this.toBeOptimized.contains(MODEL_PARAMETER.DAMPENING_COEFFICIENT)){
			maxValues[toBeOptimized.indexOf(MODEL_PARAMETER.DAMPENING_COEFFICIENT)] = 1.0;
		}
		return maxValues;
	}
}
