/*
 * Collects the settings for an ARIMA fit: flags for a constant term, a log transform and whether
 * to run seasonal ARIMA, plus simple and seasonal controls and their upper bounds. Each public
 * setter returns this, so a configuration can be built in one chained expression from the
 * no-argument constructor.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

/**
 * Class for holding ARIMA parameters
 * 
 * 
 */
public class ARIMAParameters extends AlgorithmParameters {
    
    /**
     * AutoRegression.preCheck requires at least order plus this many observations, so with order 2
     * a series of 5 values passes this test and one of 4 is rejected.
     */
    protected static final int MINIMUM_PAIRS = 3;
    
    /**
     * A constant term is used, no log transform is applied and seasonal ARIMA is on, unless a
     * setter changes them.
     */
    private boolean useConstant = true;
    private boolean useLog = false;
    private boolean doSeasonalARIMA = true;
    
    /**
     * All control fields start null, so their getters return null until set.
     */
    private ARIMAControls simpleARIMAControls = null;
    private ARIMAControls maxSimpleARIMAControls = null;
    
    private ARIMAControls[] seasonalARIMAControls = null;
    private ARIMAControls[] maxSeasonalARIMAControls = null;
	
    public ARIMAParameters() {
        super();
    }
    
    //Getters and Setters
    
    public boolean isUseConstant() {
        return useConstant;
    }

    public ARIMAParameters setUseConstant(boolean useConstant) {
        this.useConstant = useConstant;
        return this;
    }

    public boolean isUseLog() {
        return useLog;
    }

    public ARIMAParameters setUseLog(boolean useLog) {
        this.useLog = useLog;
        return this;
    }

    public boolean isDoSeasonalARIMA() {
        return doSeasonalARIMA;
    }

    public ARIMAParameters setDoSeasonalARIMA(boolean doSeasonalARIMA) {
        this.doSeasonalARIMA = doSeasonalARIMA;
        return this;
    }

    public ARIMAControls getSimpleARIMAControls() {
        return simpleARIMAControls;
    }

    public ARIMAParameters setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
        this.simpleARIMAControls = simpleARIMAControls;
        return this;
    }

    public ARIMAControls getMaxSimpleARIMAControls() {
        return maxSimpleARIMAControls;
    }

    public ARIMAParameters setMaxSimpleARIMAControls(ARIMAControls maxSimpleARIMAControls) {
        this.maxSimpleARIMAControls = maxSimpleARIMAControls;
        return this;
    }

    public ARIMAControls[] getSeasonalARIMAControls() {
        return seasonalARIMAControls;
    }

    public ARIMAParameters setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
        this.seasonalARIMAControls = seasonalARIMAControls;
        return this;
    }

    public ARIMAControls[] getMaxSeasonalARIMAControls() {
        return maxSeasonalARIMAControls;
    }

    public ARIMAParameters setMaxSeasonalARIMAControls(ARIMAControls[] maxSeasonalARIMAControls) {
        this.maxSeasonalARIMAControls = maxSeasonalARIMAControls;
        return this;
    }
    
    @Override
    public JSONObject toJSON(){
        return null;
    }
    
}
