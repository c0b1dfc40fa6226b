package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * Fits one or several OLS regression models and chooses the best by adjusted R-squared, using RMSE
 * to break ties.
 */
public class FitRegressionModel {
	
	//adjusted R-square values below this bound are treated as 0
	private static final double ARS_SIGNIFICANCE_LOWER_BOUND = 0.5;
	
	/**
	 * This tries every RegressionModel with alternative models allowed.
	 */
	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, boolean isNoIntercept) throws MLException {
		
		return fit(dependentVariable, independentVariables, new LinkedHashSet<>(Arrays.asList(RegressionModel.values())), null, isNoIntercept, true);		
	}
	
	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, OLSRegressionParameters parameters) throws MLException {
		
		return fit(dependentVariable, independentVariables, parameters.getRegressionModels(), parameters.getDegree(), parameters.isNoIntercept(), parameters.allowAlternativeModel());
	}
	
	/***
	 * Generate the model which is best of all the user's choice of {@link RegressionModel} types. Performs 
	 * {@code Linear, Logarithmic, Exponential, Power} and 1<=n<=9 degree {@code Polynomial} regressions, 
	 * where n is the highest power for the independent variable values. 
	 * 
	 * This method is not applicable for {@link RegressionModel#POLYNOMIAL Polynomial} Multiple Regression (as in 
	 * multiple features for independent variable). If polynomial model is the only model chosen with a multiple 
	 * feature dataset, an exception is thrown. 
	 * 
	 * When {@link RegressionModel#POLYNOMIAL Polynomial} is chosen along with other models for a multiple feature 
	 * dataset, Polynomial Regression is ignored, while all other chosen regressions get executed
	 *  and the best fit is chosen from result set of all executed models.
	 * 
	 * @param dependentVariable array of {@code size N}
	 * @param independentVariables array of {@code size = Nxp},
	 *                                  where {@code p = total number of features in independentVariable}
	 * @param models set of regression models to perform
	 * @param degree polynomial degree to use for model fit. {@code degree!=0}
	 * @param isNoIntercept argument for models with intercept. pass {@code TRUE} if {@code beta0=0}
	 * @param allowAlternativeModel Indicates if the service is allowed to given alternative model
	 *                                   for bad fit.
	 * @return QueryResult
	 * 
	 * @see {@link #fit(double[], double[][], RegressionModel, Integer, boolean, boolean) fit} - for a specific {@link RegressionModel RegressionModel} type
	 * 
	 * @throws MLException
	 */
	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, LinkedHashSet<RegressionModel> models, Integer degree, boolean isNoIntercept, boolean allowAlternativeModel) throws MLException {
		
		// If the model set is null or empty, every model is used; that combination is refused when
		// allowAlternativeModel is set.
		if(models == null || models.size() == 0){
			/**
			 * default regression
			 */
			if(allowAlternativeModel)
				throw new MLException(StatusCode.BAD_REQUEST, "4007, allowAlternativeModel is not applicable when no model is specified !", null);
			// Note that the set the caller passes in may be changed below, since POLYNOMIAL gets
			// removed from it directly.
			models = new LinkedHashSet<>(Arrays.asList(RegressionModel.values()));
		}
		
		// Only the first row's width is checked; polynomial fitting works on a single feature, so
		// with several features it is either dropped or refused.
		if(independentVariables[0].length>1 && models.contains(RegressionModel.POLYNOMIAL)){
			
			if(models.size() == 1)
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5009, Not Supporting Multiple Polynomial Regression.", null);
			
			models.remove(RegressionModel.POLYNOMIAL);
		}
		
		// When a single polynomial is requested without a degree, this branch is left, and the
		// degree search in the loop below runs instead.
		if(models.size() == 1){
			
			if(models.contains(RegressionModel.POLYNOMIAL)) {
				
				if(degree != null) {
					
					if(degree == 0)
						throw new MLException(StatusCode.BAD_REQUEST, "4005, degree cannot be 0 when polynomial regression is chosen.", null);
					
					return fit(dependentVariable, independentVariables, RegressionModel.POLYNOMIAL, degree, isNoIntercept, allowAlternativeModel);
				}
				
			} else {
				//regression models other than polynomial - no necessity of degree

				return fit(dependentVariable, independentVariables, (RegressionModel) models.toArray()[0], degree, isNoIntercept, allowAlternativeModel);
			}
		}
		
		QueryResult regressionResult = null;
		
		MultiValuedMap<Double, QueryResult> adjustedRSquaredResults = new ArrayListValuedHashMap<>();
		MultiValuedMap<Double, QueryResult> rmseResults = new ArrayListValuedHashMap<>();
		
		// A model that throws is skipped without a message; if every model fails, the empty-map
		// check below reports it.
		for(RegressionModel eachModel : models) {
			
			try {
				
				if(eachModel.equals(RegressionModel.POLYNOMIAL)) {
					
					/**
					 * Performing Polynomial regression iteratively, starting at degree 1,
					 * while the adjusted R-square keeps improving, up to
					 *	min(N-1, 9)
					 * where N is the sample size.
					 */
					QueryResult previousRegressionResult = null;
					
					degree = 1;
					
					regressionResult = fit(dependentVariable, independentVariables, eachModel, degree, isNoIntercept, allowAlternativeModel);
					
					// Adjusted R-squared values under 0.5 become 0, so two weak fits compare as
					// equal and the loop stops instead of chasing small gains.
					double currentAdjustedRSq = positiveAdjustedRSquared(regressionResult.getCorrectedAdjustedRSquared());
					double previousAdjustedRSq = Double.NEGATIVE_INFINITY;
					
					// The degree is held under N, the sample size, because a degree of N-1 or more
					// leaves no degrees of freedom; 9 is the hard limit.
					int degreeUpperBound = Math.min(dependentVariable.length-1, ModelDesign.PolynomialModel.DEGREE_UPPER_BOUND);
					
					// The loop stops at the first degree whose adjusted R-squared does not
					// improve; previousRegressionResult holds the best fit seen so far.
					while ((degree <= degreeUpperBound) && (currentAdjustedRSq > previousAdjustedRSq)) {
						
						previousRegressionResult = regressionResult;
						previousAdjustedRSq = currentAdjustedRSq;
						
						if (++degree > degreeUpperBound)
							break;
						regressionResult = fit(dependentVariable, independentVariables, eachModel, degree, isNoIntercept, allowAlternativeModel);
						currentAdjustedRSq = positiveAdjustedRSquared(regressionResult.getCorrectedAdjustedRSquared());
					}
					
					// At this point degree is one past the kept fit, whether the loop stopped on
					// no improvement or on the bound, so it is decremented before being recorded.
					regressionResult = previousRegressionResult.setDegree(--degree);
				}
				else
					// Only the polynomial takes a degree, whether the caller's or the search's.
					regressionResult = fit(dependentVariable, independentVariables, eachModel, null, isNoIntercept, allowAlternativeModel);
				
				// Results are keyed by their floored adjusted R-squared, so fits with equal keys
				// collect under the same entry.
				adjustedRSquaredResults.put(positiveAdjustedRSquared(regressionResult.getCorrectedAdjustedRSquared()), regressionResult);
				rmseResults.put(regressionResult.getCorrectedRMSE(), regressionResult);	
				
			} catch (Exception e) {
				// models that fail to fit are skipped
			}
		}
		
		/**
		 * Choosing best fit.
		 */
		TreeSet<Double> sortedAdjRSq = new TreeSet<>(adjustedRSquaredResults.keySet());
		TreeSet<Double> sortedRmse = new TreeSet<>(rmseResults.keySet());
		
		/**
		 * If both maps get empty!
		 */
		if(adjustedRSquaredResults.isEmpty() && rmseResults.isEmpty())			
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5005, Could not generate appropriate regression model.", null);
		
		// If more than one model shares the top adjusted R-squared, which includes several models
		// floored to 0, the answer is the one among those tied with the lowest RMSE.
		Collection<QueryResult> bestResults = adjustedRSquaredResults.get(sortedAdjRSq.last());
		if(bestResults.size()>1)
			for(Double eachRmse : sortedRmse)
				for(QueryResult eachResult : rmseResults.get(eachRmse))
					if(bestResults.contains(eachResult))
						return eachResult;
		
		return (QueryResult) bestResults.toArray()[0];	
	}
	
	/***
	 * Generate the query result for a simple linear/logarithmic/exponential/power or polynomial with specified degree 
	 * of a particular {@link RegressionModel RegressionModel} model. 
	 * 
	 * @param dependentVariable array of {@code size N}
	 * @param independentVariables array of {@code size = Nxp},
	 *                                  where {@code p = total number of features in independentVariable}
	 * @param regressionModel the {@link RegressionModel} to fit
	 * @param degree polynomial degree to use for model fit. {@code degree!=0}
	 * @param isNoIntercept argument for models with intercept. pass {@code TRUE} if {@code beta0=0}
	 * @param allowAlternativeModel Indicates if the service is allowed to given alternative model for bad fit.
	 * @return QueryResult
	 * @throws MLException
	 * 
	 * @see {@link #fit(double[], double[][], LinkedHashSet, Integer, boolean, boolean) fit} - for executing multiple Regressions at once
	 */
	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, RegressionModel regressionModel, Integer degree, boolean isNoIntercept, boolean allowAlternativeModel) throws MLException {

		// Fits exactly one model. Only the polynomial model accepts a degree; every other model
		// refuses one with BAD_REQUEST.
		ModelDesign modelDesign = new ModelDesign();

		QueryResult queryResult = null;
		
		switch (regressionModel) {
		case LOGARITHMIC:
			if(degree != null) throw new MLException(StatusCode.BAD_REQUEST, "Cannot specify degree for LOGARITHMIC model", null);
			
			queryResult = 
			modelDesign
			.new LogarithmicModel()
			.model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel)
			.setRegressionModel(RegressionModel.LOGARITHMIC);
			break;
		case EXPONENTIAL:
			if(degree != null) throw new MLException(StatusCode.BAD_REQUEST, "Cannot specify degree for EXPONENTIAL model", null);
			
			queryResult = 
			modelDesign
			.new ExponentialModel()
			.model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel)
			.setRegressionModel(RegressionModel.EXPONENTIAL);
			break;
		case POWER:
			if(degree != null) throw new MLException(StatusCode.BAD_REQUEST, "Cannot specify degree for POWER model", null);
			
			queryResult =
			modelDesign
			.new PowerModel()
			.model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel)
			.setRegressionModel(RegressionModel.POWER);
			break;
		case POLYNOMIAL:			
			queryResult = 
			modelDesign
			.new PolynomialModel(degree)
			.model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel)
			.setRegressionModel(RegressionModel.POLYNOMIAL)
			.setDegree(degree);
			break;
		case LINEAR: {
			/**
			 * Throw if degree is not null for a linear model. Else, let it flow to
			 * "default:" which executes the linear model.
			 */
			if (degree != null) throw new MLException(StatusCode.BAD_REQUEST, "Cannot specify degree for LINEAR model", null);
		}
		// LINEAR deliberately falls through into this branch once its degree check passes.
		default:
			queryResult =
			modelDesign
			.new LinearModel()
			.model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel)
			.setRegressionModel(RegressionModel.LINEAR);
			break;
		}

		// If the fit reports that it fell back to an alternative model, the result is relabelled
		// LINEAR, and a polynomial result also has its degree reset to 1.
		if (queryResult.isAlternativeModel()) {

			if (queryResult.getRegressionModel().equals(RegressionModel.POLYNOMIAL))
				queryResult.setDegree(1);

			queryResult.setRegressionModel(RegressionModel.LINEAR);
		}
		return queryResult;
	}
	
	private double positiveAdjustedRSquared(double adjustedRSquared) {

		// This applies the lower bound so that a poor fit can never win on a small difference in
		// adjusted R-squared.
		if (adjustedRSquared < ARS_SIGNIFICANCE_LOWER_BOUND)
			return 0;
		else
			return adjustedRSquared;
	}
}
