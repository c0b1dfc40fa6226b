/*
 * Holds the outcome of a forecast run: the chosen model, its fit details, its performance
 * indicators, the forecast and fitted estimates as JSON and arrays, and metadata about the series.
 * Fields are filled through the constructors and through setters that return this, so callers can
 * chain calls while building the result. The trend and seasonality reported by toJSON are worked
 * out from the chosen model and its fit details, not read from the stored flags. ForecastCache
 * copies part of this state, including the timestamp and interval fields that toJSON never writes.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

import org.json.JSONException;
import org.json.JSONObject;

public class Forecast {

	private boolean hasTrend;
	private boolean isSeasonal;
	private boolean considerAdaptiveThresholds;
	
	/**
	 * Both frequencies stay at -1 until set; only frequency goes into toJSON, while
	 * frequencyConfigured is just stored and returned.
	 */
	private int frequency;
	private int frequencyConfigured;
	/**
	 * These two values are not used by any calculation here; they are only read back, for example
	 * by ForecastCache's copy constructor.
	 */
	private long lastTimestamp;
	private long interval;
	
	private double[] refinedSeries;
	private double[] estimates;
	
	private ForecastModel bestFitForecastModel;
	private PerformanceIndicators performanceIndicators;
	private JSONObject forecast;
	private JSONObject adaptiveThresholds;
	
	private STLForecastFitDetails stlForecastFitDetails;
	private ETSFitDetails etsFitDetails;
	private ARIMAFitDetails arimaFitDetails;
	private QueryResult regressionFitDetails;
	
	/**
	 * Sets every field to its default: all flags false except considerAdaptiveThresholds, which
	 * starts true; frequencies -1; every reference null.
	 */
	protected Forecast() {
		hasTrend = false;
		isSeasonal = false;
		considerAdaptiveThresholds = true;
		
		frequency = -1;
		frequencyConfigured = -1;
		lastTimestamp = 0;
		interval = 0;
		refinedSeries = null;
		estimates = null;
		
		bestFitForecastModel = null;
		performanceIndicators = null;
		forecast = null;
		adaptiveThresholds = null;
		
		stlForecastFitDetails = null;
		etsFitDetails = null;
		arimaFitDetails = null;
		regressionFitDetails = null;
	}
	
	public Forecast(int frequency, ForecastModel bestFitForecastModel, PerformanceIndicators performanceIndicators, JSONObject forecast, double[] estimates) {
		// Chaining to the no-arg constructor gives all fields not passed in their defaults; the
		// arrays and JSON objects passed in are kept as references, not copied.
		this();
		this.frequency = frequency;
		
		this.bestFitForecastModel = bestFitForecastModel;
		this.performanceIndicators = performanceIndicators;
		this.forecast = forecast;
		this.estimates = estimates;
	}
	
	protected Forecast setHasTrend(boolean hasTrend) {
		this.hasTrend = hasTrend;
		return this;
	}
	
	public boolean hasTrend() {
		return hasTrend;
	}
	
	/**
	 * Works out the trend from the fitted model rather than from the hasTrend field. Only the
	 * three simple ETS variants report no trend; every other ETS model, and any model that is not
	 * ETS, returns true. For ETS_MODELS, etsFitDetails must be set before this is called.
	 */
	public boolean hasTrendGivenModel() {
		switch(bestFitForecastModel) {
			case ETS_MODELS : {
				switch(etsFitDetails.getETSModel()) {
					case SIMPLE_ES : 
					case SIMPLE_ADDITIVE_SEASON_ES : 
					case SIMPLE_MULTIPLICATIVE_SEASON_ES : return false;
					default : return true;
				}
			}
			default : return true;
		}
	}
	
	protected Forecast setIsSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
		return this;
	}
	
	public boolean isSeasonal() {
		return isSeasonal;
	}
	
	/**
	 * For ETS, the six trend-only or level-only variants return false and the rest true. For ARIMA
	 * the answer depends on the seasonal controls: an empty array gives false, one or more gives
	 * true. Regression is never seasonal, and any other model, such as STL, counts as seasonal.
	 * etsFitDetails or arimaFitDetails must be set when their model is the chosen one.
	 */
	public boolean isSeasonalGivenModel() {
		switch(bestFitForecastModel) {
			case ETS_MODELS : {
				switch(etsFitDetails.getETSModel()) {
					case SIMPLE_ES : 
					case BROWNS_LINEAR_ES : 
					case HOLTS_ADDITIVE_DOUBLE_ES :  
					case HOLTS_ADDITIVE_DAMPED_TREND_ES : 
					case HOLTS_MULTIPLICATIVE_DOUBLE_ES : 
					case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES : return false;
					default : return true;
				}
			}
			case ARIMA_MODELS : {
				return arimaFitDetails.getSeasonalARIMAControls().length != 0;
			}
			case REGRESSION_MODELS : return false;
			default : return true;
		}
	}
	
	protected Forecast setConsiderAdaptiveThresholds(boolean considerAdaptiveThresholds) {
		this.considerAdaptiveThresholds = considerAdaptiveThresholds;
		return this;
	}
	
	public boolean considerAdaptiveThresholds() {
		return considerAdaptiveThresholds;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	protected Forecast setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}
	
	public int getFrequencyConfigured() {
		return frequencyConfigured;
	}
	
	protected Forecast setFrequencyConfigured(int frequencyConfigured) {
		this.frequencyConfigured = frequencyConfigured;
		return this;
	}
	
	protected long getLastTimestamp() {
		return lastTimestamp;
	}
	
	protected Forecast setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
		return this;
	}
	
	protected long getInterval() {
		return interval;
	}
	
	protected Forecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}
	
	protected Forecast setHistoricalData(double[] refinedSeries) { 
		this.refinedSeries = refinedSeries;
		return this;
	}
	
	protected double[] getRefinedSeries() {
		return refinedSeries;
	}
	
	/**
	 * Only valid after setHistoricalData has been given a non-null array.
	 */
	protected int getCurrentDimension() {
		return this.refinedSeries.length;
	}
	
	public ForecastModel getForecastModel() {
		return bestFitForecastModel;
	}
	
	protected Forecast setForecastModel(ForecastModel bestFitForecastModel) { 
		this.bestFitForecastModel = bestFitForecastModel;
		return this;
	}
	
	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}
	
	protected Forecast setPerformanceIndicators(PerformanceIndicators performanceIndicators) { 
		this.performanceIndicators = performanceIndicators;
		return this;
	}
	
	public JSONObject getForecast() {
		return forecast;
	}
	
	protected Forecast setForecast(JSONObject forecast) { 
		this.forecast = forecast;
		return this;
	}
	
	public double[] getEstimates() {
		return estimates;
	}
	
	protected Forecast setEstimates(double[] estimates) { 
		this.estimates = estimates;
		return this;
	}
	
	public JSONObject getAdaptiveThresholds() {
		return adaptiveThresholds;
	}
	
	protected Forecast setAdaptiveThresholds(JSONObject adaptiveThresholds) { 
		this.adaptiveThresholds = adaptiveThresholds;
		return this;
	}
	
	public STLForecastFitDetails getSTLForecastFitDetails() {
		return stlForecastFitDetails;
	}
	
	public Forecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
		this.stlForecastFitDetails = stlForecastFitDetails;
		return this;
	}
	
	public ETSFitDetails getETSFitDetails() {
		return etsFitDetails;
	}
	
	protected Forecast setETSFitDetails(ETSFitDetails etsFitDetails) {
		this.etsFitDetails = etsFitDetails;
		return this;
	}
	
	public ARIMAFitDetails getArimaFitDetails() {
		return arimaFitDetails;
	}
	
	protected Forecast setArimaFitDetails(ARIMAFitDetails arimaFitDetails) {
		this.arimaFitDetails = arimaFitDetails;
		return this;
	}
	
	public QueryResult getRegressionFitDetails() {
		return regressionFitDetails;
	}
	
	protected Forecast setRegressionFitDetails(QueryResult regressionFitDetails) {
		this.regressionFitDetails = regressionFitDetails;
		return this;
	}
	
	public JSONObject getModel() {
		// Builds a new JSONObject on each call, holding the refined series under the key "series".
		return (new JSONObject()).put("series", this.refinedSeries);
	}
	
	/**
	 * performanceIndicators and the chosen model must be set first, and so must the fit details
	 * that the GivenModel methods read.
	 */
	protected JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("hasTrend", this.hasTrendGivenModel()).put("isSeasonal", this.isSeasonalGivenModel())
		.put("frequency", this.frequency).put("bestFitForecastModel", this.bestFitForecastModel);
		
		double rmse = this.performanceIndicators.getRMSE();
		double mapdBasedAccuracy = this.performanceIndicators.getMAPDBasedAccuracy();
		double aicc = this.performanceIndicators.getAICc();
		double bic = this.performanceIndicators.getBIC();
		
		// JSONObject rejects NaN and infinite doubles, so these values are replaced before they
		// are stored. A non-finite RMSE becomes 9999.0, so it reads as a very large error; for
		// example, an infinite AICc becomes 0.0, as do a non-finite MAPD-based accuracy and BIC.
		// LEPS values and the margins are passed through as they are.
		json.put("rmse", Double.isFinite(rmse) ? rmse : 9999.0).put("leps", this.performanceIndicators.getLEPS()).put("lepsBasedAccuracy", this.performanceIndicators.getLEPSBasedAccuracy())
		.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0.0).put("aicc", Double.isFinite(aicc) ? aicc : 0.0).put("bic", Double.isFinite(bic) ? bic : 0.0)
		.put("quality", this.performanceIndicators.getForecastQuality())
		.put("confidenceMargins", this.performanceIndicators.getConfidenceMargins())
		.put("predictionMargins", this.performanceIndicators.getPredictionMargins())
		.put("forecast", this.forecast).put("estimates", this.estimates);
		
		return json;
	}
}
