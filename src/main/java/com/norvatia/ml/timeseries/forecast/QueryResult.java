/*
 * Holds a JSON array of forecasts, set through a chainable package-level setter, and hands back
 * that same array as the query response.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * Wrapper class for query response.
 *
 */
public class QueryResult implements QueryResponse {

    private JSONArray forecasts;

    public JSONArray getForecasts() {
        return forecasts;
    }

    protected QueryResult setForecasts(JSONArray json) {
        forecasts = json;
        return this;
    }

    @Override
    public JSONArray toJSON() {
        // Returns null until setForecasts has been called.
        return forecasts;
    }

}
