/*
 * Runs a two-column CSV-style series through both ForecastExecutor entry points, execute and
 * executeAlgorithm, and expects the same JSON answer from each. Column 1 is forecast with
 * regression and column 2 with ETS, following the comma-separated model list given as JSON. The
 * answer holds one object per column, keyed by the column's index.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastExecutorTest {

	/**
	 * Timestamps here are in seconds, so one hour is 3600.
	 */
	private static final long START = 1700000000L;
	private static final long HOUR = 3600L;

	/** Column 1 is the line 10 + 2t, column 2 is 30 + 5 sin(2 pi t / 12); 48 hourly rows. */
	private static TimeSeriesData rows() {
		List<String> rows = new ArrayList<>();
		for (int t = 0; t < 48; t++) {
			rows.add((START + t * HOUR) + "," + (10 + 2 * t) + "," + (30 + 5 * Math.sin(2 * Math.PI * t / 12)));
		}
		return new TimeSeriesData(rows);
	}

	private static void assertContinues(JSONArray answer) {
		// Element 0 holds column 1 under key "1", and element 1 holds column 2 under key "2".
		JSONObject line = answer.getJSONObject(0).getJSONObject("1").getJSONObject("forecast");
		JSONObject wave = answer.getJSONObject(1).getJSONObject("2").getJSONObject("forecast");
		assertEquals(3, line.length());
		for (int t = 48; t < 51; t++) {
			String timestamp = String.valueOf(START + t * HOUR);
			// Regression should continue the straight line exactly, while the seasonal wave gets a
			// tolerance of 0.3.
			assertEquals(10 + 2 * t, line.getDouble(timestamp), 1e-6);
			assertEquals(30 + 5 * Math.sin(2 * Math.PI * t / 12), wave.getDouble(timestamp), 0.3);
		}
	}

	@Test
	void forecastsEveryColumnThroughTheGenericAndTheTypedStart() throws Exception {
		// All values are strings, and the models are listed one per column in column order.
		ForecastParameters parameters = new ForecastParameters(
				new JSONObject("{\"forecast\":\"3\",\"forecastModels\":\"REGRESSION_MODELS,ETS_MODELS\"}"));

		// The third argument of execute is null.
		assertContinues((JSONArray) new ForecastExecutor().execute(rows(), parameters, null).toJSON());
		assertContinues((JSONArray) new ForecastExecutor().executeAlgorithm(rows(), parameters).toJSON());
	}
}
