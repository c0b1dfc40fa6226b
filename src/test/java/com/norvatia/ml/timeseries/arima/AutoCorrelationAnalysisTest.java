/*
 * Checks the sample autocorrelation and partial autocorrelation plots and the AR and MA orders
 * picked from them, on seeded MA(1) and AR(1) series. A local textbook estimator gives the
 * expected ACF values, and the second partial autocorrelation is derived from them. It ends with
 * exact first- and second-order differencing of a square ramp.
 */
package com.norvatia.ml.timeseries.arima;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class AutoCorrelationAnalysisTest {

	/**
	 * 500 points keep the sample ACF and PACF close enough to their theoretical shapes for a fixed
	 * order to be picked.
	 */
	private static final int POINTS = 500;

	/** Textbook sample autocorrelation at a lag: lagged products over n times the variance. */
	private static double autocorrelation(double[] series, int lag) {
		double mean = 0;
		for (double value : series) {
			// The mean is built by adding each value already divided by n.
			mean += value / series.length;
		}
		double products = 0;
		double squares = 0;
		for (int t = 0; t < series.length; t++) {
			squares += (series[t] - mean) * (series[t] - mean);
			if (t >= lag) {
				products += (series[t] - mean) * (series[t - lag] - mean);
			}
		}
		// Both sums are taken over the full series, so for the lagged products only n - lag terms
		// are divided by the n squared deviations.
		return products / squares;
	}

	/**
	 * The plots are filled before the orders are chosen, and both steps run on the same series.
	 */
	private static AutoCorrelationAnalysis analyse(double[] series) throws Exception {
		AutoCorrelationAnalysis analysis = new AutoCorrelationAnalysis();
		analysis.populateAutoCorrelationAndCovariancePlots(series);
		analysis.optimizeOrdersForARandMA(series);
		return analysis;
	}

	@Test
	void choosesAutoRegressiveAndMovingAverageOrdersAndDifferences() throws Exception {
		Random random = new Random(11);
		double[] movingAverage = new double[POINTS];
		double[] autoRegressive = new double[POINTS];
		// Drawing a shock before the loop gives the first MA value a lagged term as well.
		double previousShock = random.nextGaussian();
		for (int t = 0; t < POINTS; t++) {
			double shock = random.nextGaussian();
			// An MA(1) with coefficient -0.8 has an ACF that cuts off after lag 1, which should
			// give MA order 1 and AR order 0.
			movingAverage[t] = shock - 0.8 * previousShock;
			// An AR(1) with coefficient 0.7 has a PACF that cuts off after lag 1, which should
			// give AR order 1 and MA order 0.
			autoRegressive[t] = (t == 0 ? 0 : 0.7 * autoRegressive[t - 1]) + random.nextGaussian();
			previousShock = shock;
		}

		AutoCorrelationAnalysis ma = analyse(movingAverage);
		assertEquals(1, ma.getOptimalOrderForMovingAverage());
		assertEquals(0, ma.getOptimalOrderForAutoRegression());
		AutoCorrelationAnalysis ar = analyse(autoRegressive);
		assertEquals(1, ar.getOptimalOrderForAutoRegression());
		assertEquals(0, ar.getOptimalOrderForMovingAverage());

		// Lag i at index i of the ACF, lag i + 1 at index i of the PACF; PACF(2) by Durbin-Levinson.
		double r1 = autocorrelation(autoRegressive, 1);
		double r2 = autocorrelation(autoRegressive, 2);
		assertEquals(1.0, ar.getLagsVsACFs()[0], 0.01);
		assertEquals(r1, ar.getLagsVsACFs()[1], 0.01);
		assertEquals(r2, ar.getLagsVsACFs()[2], 0.01);
		assertEquals(r1, ar.getLagsVsPACFs()[0], 0.01);
		// Durbin-Levinson gives PACF(2) = (r2 - r1^2) / (1 - r1^2).
		assertEquals((r2 - r1 * r1) / (1 - r1 * r1), ar.getLagsVsPACFs()[1], 0.01);

		double[] ramp = { 1, 4, 9, 16, 25, 36 };
		// The squares 1, 4, 9, 16, 25, 36 have first differences 3, 5, 7, 9, 11 and a constant
		// second difference of 2, and each order shortens the series by one.
		assertArrayEquals(new double[] { 3, 5, 7, 9, 11 }, new StationarityOperations().setOrder(1).specificOrderDifferencing(ramp), 1e-9);
		assertArrayEquals(new double[] { 2, 2, 2, 2 }, new StationarityOperations().setOrder(2).specificOrderDifferencing(ramp), 1e-9);
	}
}
