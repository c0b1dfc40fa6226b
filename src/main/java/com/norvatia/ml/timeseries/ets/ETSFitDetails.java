package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * 
 * The class acts as a wrapper to store the details of the best fit obtained from Exponential Smoothing algorithm.
 * <p> Being a data structure it is loaded only with getters and setters.
 * @see ExponentialSmoothing
 */
public class ETSFitDetails {
	private double levelSmoothingCoefficient        = 0.0;
	private double trendSmoothingCoefficient        = 0.0;
	private double seasonalSmoothingCoefficient     =	0.0;
	private double dampeningCoefficient 			= 0.0;
	private double[] estimate 						= null;
	private ETSModel etsModel   					= null;
	private PerformanceIndicators performanceIndicators = null;
	/**
	 * Constructor to construct the details of Exponential Smoothing from the data and parameters that resulted in this fit.
	 * @param series the input series
	 * @param estimate the output estimate
	 * @param levelSmoothingCoefficient alpha
	 * @param trendSmoothingCoefficient beta
	 * @param seasonalSmoothingCoefficient gamma
	 * @param dampeningCoefficient phi
	 * @param etsModel the ETS model
	 * @throws MLException when the statistics cannot be computed.
	 */
	public ETSFitDetails(double[] series, double[] estimate, 
			double levelSmoothingCoefficient, double trendSmoothingCoefficient,
			double seasonalSmoothingCoefficient, double dampeningCoefficient,
			ETSModel etsModel) throws MLException{
		this.levelSmoothingCoefficient = levelSmoothingCoefficient;
		this.trendSmoothingCoefficient = trendSmoothingCoefficient;
		this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
		this.dampeningCoefficient = dampeningCoefficient;
		// The array reference is stored as given. The caller and this object share the same
		// estimate, so later edits to the caller's array show up here.
		this.estimate = estimate;
		this.etsModel = etsModel;
		// Seasonal membership is read from the model here, so the indicators are built with the
		// seasonal flag that matches how the estimate was produced.
		boolean seasonalModel = ETSParameters.SEASONAL_MODELS.contains(etsModel);
		// The indicators are computed once, at construction. Later setters for the estimate or
		// model do not recompute them, so they describe the series and estimate passed in here.
		// The hyperparameter count comes from the model's entry in HYPERPARAMETER_COUNTS.
		this.performanceIndicators = 
				new PerformanceIndicators(series, estimate, seasonalModel, ETSParameters.HYPERPARAMETER_COUNTS.get(etsModel));
	}
	/**
	 * Returns the value of alpha.
	 * @return the value of alpha.
	 */
	public double getLevelSmoothingCoefficient() {
		return levelSmoothingCoefficient;
	}
	/**
	 * Sets the value of alpha.
	 * @param levelSmoothingCoefficient the value of alpha.
	 */
	protected void setLevelSmoothingCoefficient(double levelSmoothingCoefficient) {
		this.levelSmoothingCoefficient = levelSmoothingCoefficient;
	}
	/**
	 * Returns the value of beta.
	 * @return the value of beta.
	 */
	public double getTrendSmoothingCoefficient() {
		return trendSmoothingCoefficient;
	}
	/**
	 * Sets the value of beta.
	 * @param trendSmoothingCoefficient the value of beta.
	 */
	protected void setTrendSmoothingCoefficient(double trendSmoothingCoefficient) {
		this.trendSmoothingCoefficient = trendSmoothingCoefficient;
	}
	/**
	 * Returns the value of gamma.
	 * @return the value of gamma.
	 */
	public double getSeasonalSmoothingCoefficient() {
		return seasonalSmoothingCoefficient;
	}
	/**
	 * Sets the value of gamma.
	 * @param seasonalSmoothingCoefficient the value of gamma.
	 */
	protected void setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient) {
		this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
	}
	/**
	 * Returns the value of phi.
	 * @return the value of phi.
	 */
	public double getDampeningCoefficient() {
		return dampeningCoefficient;
	}
	/**
	 * Sets the value of phi.
	 * @param dampeningCoefficient the value of phi.
	 */
	protected void setDampeningCoefficient(double dampeningCoefficient) {
		this.dampeningCoefficient = dampeningCoefficient;
	}
	/**
	 * Gets the array containing the forecasted values.
	 * @return the forecasted values.
	 */
	public double[] getEstimate() {
		// Returns the stored reference, so a caller that modifies the result also modifies this
		// fit.
		return estimate;
	}
	/**
	 * Sets the array containing the forecasted values.
	 * @param estimate the forecasted values.
	 */
	protected void setEstimate(double[] estimate) {
		// Replacing the estimate leaves the performance indicators as they were computed from the
		// previous estimate.
		this.estimate = estimate;
	}
	/**
	 * Gets the ETS Model.
	 * @return the ETS Model.
	 */
	public ETSModel getETSModel() {
		return etsModel;
	}
	/**
	 * Sets the ETS Model.
	 * @param etsModel the ETS Model.
	 * @return the instance of the class.
	 */
	public ETSFitDetails setETSModel(ETSModel etsModel) {
		// Unlike the other setters, this one is public and returns this so calls can be chained.
		// Changing the model does not recompute the performance indicators.
		this.etsModel = etsModel;
		return this;
	}
	/**
	 * Returns the storage class containing the performance statistics of the output. 
	 * @return the storage class containing the performance statistics of the output.
	 */
	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}
	/**
	 * Sets the performance indicators for the data computed from the given prediction set using the partition across which
	 * the predictions were made.
	 * @param performanceIndicators the performance statistics of the predicted output. 
	 */
	protected void setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
	}
}
