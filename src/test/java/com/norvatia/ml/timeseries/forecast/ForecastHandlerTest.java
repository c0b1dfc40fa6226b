/*
 * Supplies shared series builders and a checker for the forecast tests, then checks the default
 * ensemble in ForecastHandler. Timestamps are hourly in milliseconds from START, and assertFollows
 * maps each forecast key back to its step index t so it can compare against the generating shape.
 * Its static members are also used by the other forecast tests.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastHandlerTest {

	static final long START = 1700000000000L;
	static final long HOUR = 3600000L;

	/**
	 * A trend of 0.3 per hour plus a sine of period 12 and amplitude 8.
	 */
	static final IntToDoubleFunction SEASONAL = t -> 50 + 0.3 * t + 8 * Math.sin(2 * Math.PI * t / 12);

	static ArrayList<Long> timestamps(int from, int count) {
		ArrayList<Long> timestamps = new ArrayList<>();
		for (int t = from; t < from + count; t++) {
			timestamps.add(START + t * HOUR);
		}
		return timestamps;
	}

	static ArrayList<Double> series(IntToDoubleFunction shape, int from, int count) {
		ArrayList<Double> series = new ArrayList<>();
		for (int t = from; t < from + count; t++) {
			series.add(shape.applyAsDouble(t));
		}
		return series;
	}

	/** Each forecast at START + t * HOUR lies within tolerance of shape(t). */
	static void assertFollows(IntToDoubleFunction shape, JSONObject forecast, double tolerance) {
		for (String timestamp : forecast.keySet()) {
			// Integer division recovers the step index, for example START + 74 * HOUR gives t =
			// 74.
			int t = (int) ((Long.parseLong(timestamp) - START) / HOUR);
			// A forecast with no keys passes this loop, which is why the callers also check the
			// length.
			assertEquals(shape.applyAsDouble(t), forecast.getDouble(timestamp), tolerance, "at t=" + t);
		}
	}

	@Test
	void ensembleContinuesSeasonalAndNonSeasonalSeries() throws Exception {
		IntToDoubleFunction line = t -> t + 1;
		JSONObject shortLine = new ForecastHandler().forecast(timestamps(0, 5), series(line, 0, 5), 5).getForecast();
		assertEquals(5, shortLine.length());
		assertFollows(line, shortLine, 1e-6);
		// This overload also takes the spacing between timestamps.
		assertFollows(line, new ForecastHandler().forecast(timestamps(0, 5), series(line, 0, 5), HOUR, 5).getForecast(), 1e-6);

		Forecast seasonal = new ForecastHandler().forecast(timestamps(0, 72), series(SEASONAL, 0, 72),
				new ForecastParameters().setForecast(5));
		assertEquals(5, seasonal.getForecast().length());
		assertFollows(SEASONAL, seasonal.getForecast(), 1.0);
	}

	@Test
	void ensembleFindsTheTrendAndSeasonOfAFallingSeries() throws Exception {
		// A fall of 2 per step under a sine of amplitude 20 and period 12, over 240 points or
		// twenty seasons.
		IntToDoubleFunction falling = t -> 500 - 2 * t + 20 * Math.sin(2 * Math.PI * t / 12);
		Random random = new Random(42);
		ArrayList<Double> noisy = series(falling, 0, 240);
		// Seeded unit noise on each point, so the trend and season must be found despite it.
		noisy.replaceAll(value -> value + random.nextGaussian());
		Forecast forecast = new ForecastHandler().forecast(timestamps(0, 240), noisy, new ForecastParameters().setForecast(6));
		assertTrue(forecast.hasTrend());
		// The frequency must be found from the data, since none is given.
		assertEquals(12, forecast.getFrequency());
		assertFollows(falling, forecast.getForecast(), 3.0);
	}
}
