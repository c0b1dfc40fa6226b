/*
 * Keeps a smaller snapshot of a Forecast: the stored trend and seasonality flags, frequency,
 * timing, refined series, forecast JSON, adaptive thresholds and model. It can be built empty or
 * copied from a Forecast, and later updated through the series and modelCheckTrack setters.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;

import org.json.JSONObject;

public class ForecastCache {
	
	private static final long serialVersionUID = 1L;

	private boolean hasTrend;
	private boolean isSeasonal;
	private boolean considerAdaptiveThresholds;
	
	private int frequency;
	/**
	 * Starts at 0 in both constructors and changes only through setModelCheckTrack.
	 */
	private int modelCheckTrack;
	private long lastTimestamp;
	private long interval;
	
	private double[] refinedSeries;
	
	private JSONObject forecast;
	private JSONObject adaptiveThresholds;
	
	private ForecastModel forecastModel;

	/**
	 * The empty cache defaults to STL_MODELS, with frequency -1 and no series or forecast.
	 */
	public ForecastCache() {
		hasTrend = false;
		isSeasonal = false;
		considerAdaptiveThresholds = true;
		
		frequency = -1;
		modelCheckTrack = 0;
		lastTimestamp = 0;
		interval = 0;
		refinedSeries = null;
		
		forecast = null;
		adaptiveThresholds = null;
		
		forecastModel = ForecastModel.STL_MODELS;
	}

	/**
	 * Copies the stored flags, not the model-derived ones. Arrays and JSON objects are shared by
	 * reference with the source Forecast, so changes to either one show in both.
	 */
	protected ForecastCache(Forecast forecast) {
		hasTrend = forecast.hasTrend();
		isSeasonal = forecast.isSeasonal();
		considerAdaptiveThresholds = forecast.considerAdaptiveThresholds();
		
		frequency = forecast.getFrequency();
		lastTimestamp = forecast.getLastTimestamp();
		interval = forecast.getInterval();
		refinedSeries = forecast.getRefinedSeries();
		
		this.forecast = forecast.getForecast();
		adaptiveThresholds = forecast.getAdaptiveThresholds();
		
		forecastModel = forecast.getForecastModel();
	}

	protected boolean hasTrend() {
		return hasTrend;
	}

	protected boolean isSeasonal() {
		return isSeasonal;
	}
	
	public boolean considerAdaptiveThresholds() {
		return considerAdaptiveThresholds;
	}

	protected int getFrequency() {
		return frequency;
	}
	
	protected ForecastCache setModelCheckTrack(int modelCheckTrack) {
		this.modelCheckTrack = modelCheckTrack;
		return this;
	}
	
	protected int getModelCheckTrack() {
		return modelCheckTrack;
	}
	
	protected long getLastTimestamp() {
		return lastTimestamp;
	}
	
	protected long getInterval() {
		return interval;
	}

	protected ForecastCache setRefinedSeries(double[] refinedSeries) { 
		this.refinedSeries = refinedSeries;
		return this;
	}

	protected double[] getRefinedSeries() {
		return refinedSeries;
	}

	public JSONObject getForecast() {
		return forecast;
	}
	
	public JSONObject getAdaptiveThresholds() {
		return adaptiveThresholds;
	}

	protected ForecastModel getForecastModel() {
		return forecastModel;
	}
}
