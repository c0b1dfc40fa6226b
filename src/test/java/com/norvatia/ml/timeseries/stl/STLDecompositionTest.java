/*
 * Checks STL decomposition on noisy synthetic series of period 12. Forecasts from the additive and
 * multiplicative models must continue the generating shape for six steps. The model picker must
 * return whichever of the two fits has the lower RMSE on the same data. The decomposition must
 * split a series into trend, season and residual that add back to its refined series. Noise comes
 * from a fixed seed, so every run sees the same data.
 */
package com.norvatia.ml.timeseries.stl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The STL package needs about ten periods, so the series hold 240 points of period 12. */
class STLDecompositionTest {

	/**
	 * Twenty periods of 12.
	 */
	private static final int POINTS = 240;
	private static final double[] TIME = new double[POINTS];

	static {
		for (int t = 0; t < POINTS; t++) {
			// Times run from 1 while the shapes are evaluated from 0, so value index t is paired
			// with time t + 1.
			TIME[t] = t + 1;
		}
	}

	private static final IntToDoubleFunction ADDITIVE = t -> 100 + 0.2 * t + 10 * Math.sin(2 * Math.PI * t / 12);
	/**
	 * The seasonal swing grows with the level: at t = 3 the value is (100 + 1.5) * 1.2 = 121.8,
	 * against 100.6 + 10 = 110.6 for the additive shape.
	 */
	private static final IntToDoubleFunction MULTIPLICATIVE = t -> (100 + 0.5 * t) * (1 + 0.2 * Math.sin(2 * Math.PI * t / 12));

	/** The shape with a little noise, as real data have. */
	private static double[] values(IntToDoubleFunction shape) {
		// The fixed seed makes each call return identical noise, so the additive, multiplicative
		// and best fits of the multiplicative shape all see one and the same series.
		Random noise = new Random(3);
		double[] values = new double[POINTS];
		for (int t = 0; t < POINTS; t++) {
			values[t] = shape.applyAsDouble(t) + noise.nextGaussian() * 0.3;
		}
		return values;
	}

	private static void assertContinues(IntToDoubleFunction shape, Forecast forecast, double relativeTolerance) {
		for (int step = 1; step <= 6; step++) {
			// Step 1 follows the last index, POINTS - 1, so it is compared with shape(240); for
			// ADDITIVE that is 100 + 48 + 10 * sin(40π) = 148.
			double expected = shape.applyAsDouble(POINTS - 1 + step);
			// Forecast values are keyed by the step number as a string; the tolerance scales with
			// the expected value, so 1% of 148 is 1.48.
			assertEquals(expected, forecast.getForecast().getDouble(String.valueOf(step)), relativeTolerance * expected, "step " + step);
		}
	}

	@Test
	void forecastsAdditiveMultiplicativeAndCompeting() throws Exception {
		STLDecomposition stl = new STLDecomposition(POINTS, 12);
		assertContinues(ADDITIVE, stl.additiveModel(TIME, values(ADDITIVE), 12, 6, 0L, 1L, null, null, null), 0.01);
		Forecast multiplicative = stl.multiplicativeModel(TIME, values(MULTIPLICATIVE), 12, 6, 0L, 1L, null, null, null);
		assertContinues(MULTIPLICATIVE, multiplicative, 0.05);

		// The additive fit of multiplicative data supplies the second RMSE for the comparison
		// below.
		Forecast additive = stl.additiveModel(TIME, values(MULTIPLICATIVE), 12, 6, 0L, 1L, null, null, null);
		Forecast best = stl.bestSTLModel(TIME, values(MULTIPLICATIVE), 12, 6, 0L, 1L, null, null, null);
		// The expected winner is derived from the two fits rather than fixed; on a tie it is
		// MULTIPLICATIVE.
		STLModel lower = additive.getPerformanceIndicators().getRMSE() < multiplicative.getPerformanceIndicators().getRMSE()
				? STLModel.ADDITIVE : STLModel.MULTIPLICATIVE;
		assertEquals(lower, best.getSTLForecastFitDetails().getSTLModel());
	}

	@Test
	void splitsASeriesIntoTrendSeasonAndResidual() throws Exception {
		List<String> rows = new ArrayList<>();
		double[] series = values(ADDITIVE);
		for (int t = 0; t < POINTS; t++) {
			// Hourly timestamps in milliseconds; the frequency of 12 asserted below is found from
			// these rows alone.
			rows.add((t * 3600000L) + "," + series[t]);
		}
		JSONObject components = STLDecomposition.components(new TimeSeriesData(rows));
		assertEquals(12, components.getInt("frequency"));
		double[] trend = (double[]) components.get("trendComponent");
		double[] season = (double[]) components.get("seasonalComponent");
		double[] residual = (double[]) components.get("residualComponent");
		double[] refined = (double[]) components.get("series");
		// Only indices 24 to 215 are checked, leaving out two periods at each end.
		for (int t = 24; t < POINTS - 24; t++) {
			// The three components must add back to the refined series almost exactly, while trend
			// and season need only lie within 1.5 of the noise-free parts.
			assertEquals(refined[t], trend[t] + season[t] + residual[t], 1e-9);
			assertEquals(100 + 0.2 * t, trend[t], 1.5, "trend at t=" + t);
			assertEquals(10 * Math.sin(2 * Math.PI * t / 12), season[t], 1.5, "season at t=" + t);
		}
	}
}
