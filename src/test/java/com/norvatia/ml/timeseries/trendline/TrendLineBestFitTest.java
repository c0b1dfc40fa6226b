/*
 * Checks that the best-fit search names the model family that generated a clean series and that
 * the chosen model extrapolates it. Series reach fitModel as "timestamp,value" rows and
 * bestFitModel as plain arrays, optionally with a list of candidate models. A separate test fits a
 * cubic of stated degree with PolynomialModel. predict(n) is expected to return the fitted points
 * followed by n new ones.
 */
package com.norvatia.ml.timeseries.trendline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.timeseries.trendline.TrendLineParameters.TrendLineModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import org.junit.jupiter.api.Test;

class TrendLineBestFitTest {

	private static final int POINTS = 40;

	/** Rows "timestamp,value" for t = 1..40, one second apart. */
	private static List<String> rows(IntToDoubleFunction shape) {
		List<String> rows = new ArrayList<>();
		for (int t = 1; t <= POINTS; t++) {
			// Timestamps are 1000 * t milliseconds, so t = 1 becomes 1000.
			rows.add((1000L * t) + "," + shape.applyAsDouble(t));
		}
		return rows;
	}

	private static void assertFitsAndExtends(TrendLineModel expected, IntToDoubleFunction shape, ModelSeries fit, double relativeTolerance)
			throws Exception {
		assertEquals(expected, fit.getModel());
		double[] extended = fit.predict(5);
		// 40 fitted points plus 5 extrapolated ones.
		assertEquals(POINTS + 5, extended.length);
		for (int t = POINTS + 1; t <= POINTS + 5; t++) {
			// t counts from 1, so t = 41 reads index 40, the first extrapolated value.
			assertEquals(shape.applyAsDouble(t), extended[t - 1], relativeTolerance * shape.applyAsDouble(t), expected + " at t=" + t);
		}
	}

	@Test
	void picksTheModelThatMadeTheDataAndExtendsIt() throws Exception {
		// The line is exact, so it is held to 1e-9; the curved shapes get 1%.
		IntToDoubleFunction line = t -> 5 + 2 * t;
		IntToDoubleFunction mildGrowth = t -> 3 * Math.pow(1.03, t);
		IntToDoubleFunction power = t -> 2 * Math.pow(t, 1.5);
		assertFitsAndExtends(TrendLineModel.LINEAR, line, new TrendLineBestFit().fitModel(rows(line)), 1e-9);
		assertFitsAndExtends(TrendLineModel.EXPONENTIAL, mildGrowth, new TrendLineBestFit().fitModel(rows(mildGrowth)), 0.01);
		// Refining smooths the last points beyond two deviations, so the power fit is a little low.
		assertFitsAndExtends(TrendLineModel.POWER, power, new TrendLineBestFit().fitModel(rows(power)), 0.01);

		double[] time = new double[POINTS];
		double[] steepGrowth = new double[POINTS];
		double[] wave = new double[POINTS];
		// Arrays are indexed by t - 1 and carry time t, as the rows do.
		for (int t = 1; t <= POINTS; t++) {
			time[t - 1] = t;
			steepGrowth[t - 1] = 3 * Math.pow(1.1, t);
			// A period of 8 gives five full cycles in 40 points.
			wave[t - 1] = 20 + 5 * Math.sin(2 * Math.PI * t / 8);
		}
		assertFitsAndExtends(TrendLineModel.EXPONENTIAL, t -> 3 * Math.pow(1.1, t), new TrendLineBestFit().bestFitModel(time, steepGrowth), 0.01);
		// With SPECTRAL as the only candidate, the assertion tests how well the wave is
		// extrapolated.
		assertFitsAndExtends(TrendLineModel.SPECTRAL, t -> 20 + 5 * Math.sin(2 * Math.PI * t / 8),
				new TrendLineBestFit().bestFitModel(time, wave, new TrendLineModel[] { TrendLineModel.SPECTRAL }), 1e-9);
	}

	@Test
	void fitsAPolynomialOfTheDegreeAskedFor() throws Exception {
		double[] time = new double[POINTS];
		double[] cubic = new double[POINTS];
		for (int t = 1; t <= POINTS; t++) {
			time[t - 1] = t;
			cubic[t - 1] = 1 + 0.5 * t - 0.2 * t * t + 0.01 * t * t * t;
		}
		ModelSeries fit = new PolynomialModel().model(time, cubic, 3);
		// predict with a double evaluates at that time, two steps past the data: 1 + 21 - 352.8 +
		// 740.88 = 410.08, to within 0.01.
		assertEquals(1 + 0.5 * 42 - 0.2 * 42 * 42 + 0.01 * 42 * 42 * 42, fit.predict(42.0), 0.01);
	}
}
