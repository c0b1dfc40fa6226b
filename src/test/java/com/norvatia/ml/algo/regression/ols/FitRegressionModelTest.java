/*
 * Checks the least squares regression code on series built so that their answers are known.
 * Noise-free series test model choice, exact coefficients and predictions through
 * FitRegressionModel and ComputePredictions, and forecasts through ForecastHandler. Seeded noisy
 * series are compared with Apache Commons Math SimpleRegression for intervals, p-values, F and fit
 * quality, including a fit that drops rows whose log fails.
 */
package com.norvatia.ml.algo.regression.ols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FitRegressionModelTest {

	/**
	 * Thirty points per series; the predictions and forecasts below start at the next step, t =
	 * 31.
	 */
	private static final int POINTS = 30;

	@Test
	void fitsEachModelPicksTheBestAndPredicts() throws Exception {
		double[][] time = new double[POINTS][1];
		double[][] twoFeatures = new double[POINTS][2];
		double[] line = new double[POINTS];
		double[] quadratic = new double[POINTS];
		double[] growth = new double[POINTS];
		double[] power = new double[POINTS];
		double[] plane = new double[POINTS];
		Random random = new Random(1);
		for (int i = 0; i < POINTS; i++) {
			double t = i + 1;
			time[i][0] = t;
			line[i] = 3 + 2 * t;
			quadratic[i] = 1 + 0.5 * t + 0.3 * t * t;
			growth[i] = 2 * Math.exp(0.1 * t);
			power[i] = 4 * Math.pow(t, 0.7);
			twoFeatures[i][0] = t;
			// The second feature varies apart from t within [0, 10), so the two-feature fit can
			// tell its coefficient from that of t.
			twoFeatures[i][1] = random.nextDouble() * 10;
			plane[i] = 1 + 2 * twoFeatures[i][0] - 3 * twoFeatures[i][1];
		}

		// No model is named here, so the fit picks one; exact line data must come out LINEAR with
		// intercept 3 and then slope 2.
		QueryResult linear = new FitRegressionModel().fit(line, time, false);
		assertEquals(RegressionModel.LINEAR, linear.getRegressionModel());
		assertArrayEquals(new double[] { 3, 2 }, linear.getCoefficients(), 1e-9);
		// At t = 31 the line gives 3 + 2 * 31 = 65.
		assertArrayEquals(new double[] { 65 }, new ComputePredictions().predict(new double[] { 31 }, linear), 1e-9);

		QueryResult polynomial = new FitRegressionModel().fit(quadratic, time, false);
		assertEquals(RegressionModel.POLYNOMIAL, polynomial.getRegressionModel());
		// The expected value at t = 31 is 1 + 15.5 + 288.3 = 304.8.
		assertArrayEquals(new double[] { 1 + 0.5 * 31 + 0.3 * 31 * 31 }, new ComputePredictions().predict(new double[] { 31 }, polynomial), 1e-9);

		// Log-space models hold ln(a) and b of a * exp(b t) and a * t^b.
		QueryResult exponential = new FitRegressionModel().fit(growth, time, new OLSRegressionParameters().setRegressionModel(RegressionModel.EXPONENTIAL));
		// Here a = 2, so the first coefficient is ln 2, about 0.6931, and the second is the growth
		// rate 0.1.
		assertArrayEquals(new double[] { Math.log(2), 0.1 }, exponential.getCoefficients(), 1e-9);
		QueryResult powerFit = new FitRegressionModel().fit(power, time, new OLSRegressionParameters().setRegressionModel(RegressionModel.POWER));
		assertArrayEquals(new double[] { Math.log(4), 0.7 }, powerFit.getCoefficients(), 1e-9);
		// The estimates round the coefficients to four decimals.
		assertEquals(2 * Math.exp(3.1), ComputePredictions.estimateExponential(exponential.getCoefficients(), 31, false), 0.01);
		assertEquals(4 * Math.pow(31, 0.7), ComputePredictions.estimatePower(powerFit.getCoefficients(), 31, false), 0.01);
		// The logarithmic estimate takes a and b of a + b ln t as given: 1 + 2 ln 31 is about
		// 7.868.
		assertEquals(1 + 2 * Math.log(31), ComputePredictions.estimateLogarithmic(new double[] { 1, 2 }, 31, false), 1e-4);

		QueryResult twoFeatureFit = new FitRegressionModel().fit(plane, twoFeatures, new OLSRegressionParameters().setRegressionModel(RegressionModel.LINEAR));
		// The plane's coefficients come intercept first, then one per feature column in order.
		assertArrayEquals(new double[] { 1, 2, -3 }, twoFeatureFit.getCoefficients(), 1e-9);
		// For features 5 and 2 the plane gives 1 + 10 - 6 = 5.
		assertEquals(1 + 2 * 5 - 3 * 2, new ComputePredictions().estimateLinear(twoFeatureFit.getCoefficients(), new double[] { 5, 2 }, false), 1e-9);
	}

	@Test
	void forecastsWithRegressionModels() throws Exception {
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> line = new ArrayList<>();
		ArrayList<Double> quadratic = new ArrayList<>();
		for (int t = 1; t <= POINTS; t++) {
			// Timestamps step by 60000, so forecast keys continue that spacing, the first being 31
			// * 60000 = 1860000.
			timestamps.add(t * 60000L);
			line.add(3 + 2.0 * t);
			quadratic.add(1 + 0.5 * t + 0.01 * t * t);
		}
		// A gentle curve: refining smooths values beyond two deviations, which a steep one has.
		ForecastModel[] regression = { ForecastModel.REGRESSION_MODELS };
		JSONObject straight = new ForecastHandler().forecast(timestamps, line, new ForecastParameters().setForecast(3).setForecastModels(regression)).getForecast();
		JSONObject curved = new ForecastHandler().forecast(timestamps, quadratic, new ForecastParameters().setForecast(3).setForecastModels(regression)
				.setRegressionParameters(new OLSRegressionParameters[] { new OLSRegressionParameters().setRegressionModel(RegressionModel.POLYNOMIAL).setDegree(2) })).getForecast();
		for (int t = POINTS + 1; t <= POINTS + 3; t++) {
			// Forecasts are keyed by the timestamp's text; at t = 31 the line expects 65 and the
			// curve 1 + 15.5 + 9.61 = 26.11.
			assertEquals(3 + 2.0 * t, straight.getDouble(String.valueOf(t * 60000L)), 1e-9);
			assertEquals(1 + 0.5 * t + 0.01 * t * t, curved.getDouble(String.valueOf(t * 60000L)), 1e-6);
		}
	}

	@Test
	void modelSearchKeepsEveryModelAndStaysWithinTheDegreeBound() throws Exception {
		double[][] time = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 } };
		double[] line = { 5, 7, 9, 11, 13, 15 };
		// A degree given with several models belongs to the polynomial only.
		LinkedHashSet<RegressionModel> models = new LinkedHashSet<>(Arrays.asList(RegressionModel.EXPONENTIAL, RegressionModel.LINEAR));
		assertEquals(RegressionModel.LINEAR, new FitRegressionModel().fit(line, time, models, 2, false, false).getRegressionModel());
		// Three points of x^2 + x: the search ends on its bound, degree 2, without trying degree 3.
		QueryResult exact = new FitRegressionModel().fit(new double[] { 2, 6, 12 }, new double[][] { { 1 }, { 2 }, { 3 } },
				new LinkedHashSet<>(Arrays.asList(RegressionModel.POLYNOMIAL)), null, false, false);
		assertEquals(2, exact.getDegree());
	}

	@Test
	void reportsTheStatisticsOfTheFitAndOfTheAlternativeModel() throws Exception {
		Random random = new Random(3);
		double[][] time = new double[20][1];
		double[] noisyLine = new double[20];
		double[] falling = new double[20];
		SimpleRegression lineReference = new SimpleRegression();
		SimpleRegression fallingReference = new SimpleRegression();
		for (int i = 0; i < 20; i++) {
			time[i][0] = i + 1;
			noisyLine[i] = 1 + 2 * time[i][0] + random.nextGaussian();
			falling[i] = -1 - time[i][0] + random.nextGaussian();
			lineReference.addData(time[i][0], noisyLine[i]);
			fallingReference.addData(time[i][0], falling[i]);
		}
		// Intervals and p-values from the t distribution with n - 2 degrees of freedom, F from the regression sum of squares.
		QueryResult fit = new FitRegressionModel().fit(noisyLine, time, new OLSRegressionParameters().setRegressionModel(RegressionModel.LINEAR));
		// Intervals are keyed by level in percent, and index 1 is the slope, matching
		// SimpleRegression's half-width at alpha 0.05.
		assertEquals(lineReference.getSlopeConfidenceInterval(0.05), fit.getCIAroundCoefficients().get(95D)[1], 1e-9);
		assertEquals(lineReference.getSignificance(), fit.getPValues()[1], 1e-12);
		// With one regressor the F statistic is the regression sum of squares over the mean square
		// error.
		assertEquals(lineReference.getRegressionSumSquares() / lineReference.getMeanSquareError(), fit.getFStatistic(), 1e-6);
		// Negative values fail the exponential's log, so the alternative model fits the raw data.
		QueryResult alternative = new FitRegressionModel().fit(falling, time, RegressionModel.EXPONENTIAL, null, false, true);
		assertEquals(RegressionModel.LINEAR, alternative.getRegressionModel());
		assertEquals(fallingReference.getSlopeConfidenceInterval(0.05), alternative.getCIAroundCoefficients().get(95D)[1], 1e-9);
		assertEquals(fallingReference.getSignificance(), alternative.getPValues()[1], 1e-12);
		assertEquals(fallingReference.getRegressionSumSquares() / fallingReference.getMeanSquareError(), alternative.getFStatistic(), 1e-6);
		assertEquals(Math.sqrt(fallingReference.getMeanSquareError()), alternative.getResidualStdError(), 1e-9);
		// Adjusted R squared with n = 20 and one regressor: 1 - (n - 1)(1 - R squared) / (n - 2),
		// that is 19 / 18.
		assertEquals(1 - 19 * (1 - fallingReference.getRSquare()) / 18, alternative.getAdjustedRSquared(), 1e-12);

		// Rows 1 and 3 fail the log: every measure covers the ten kept rows, matched to their own x.
		double[] growth = { 3, 0, 5.2, -1, 9.5, 12.1, 16.9, 21.5, 29, 37.8, 50.2, 64.9 };
		double[][] x = new double[12][1];
		for (int i = 0; i < 12; i++)
			x[i][0] = i + 1;
		QueryResult withRemovals = new FitRegressionModel().fit(growth, x, RegressionModel.EXPONENTIAL, null, false, false);
		// Removals are zero-based row indices: rows 1 and 3 hold 0 and -1, which have no finite
		// log.
		assertArrayEquals(new int[] { 1, 3 }, withRemovals.getRemovals());
		double squaredError = 0, relativeError = 0, xSum = 0, xSquares = 0;
		double[] logKept = new double[10];
		int kept = 0;
		for (int i = 0; i < 12; i++) {
			if (i == 1 || i == 3)
				continue;
			logKept[kept] = Math.log(growth[i]);
			// Predictions cover only the kept rows, so they are indexed by the kept count, not by
			// i.
			double error = withRemovals.getPredictions()[kept++] - growth[i];
			squaredError += error * error;
			relativeError += Math.abs(error) / growth[i];
			xSum += x[i][0];
			xSquares += x[i][0] * x[i][0];
		}
		assertEquals(squaredError, withRemovals.getYSEAboutEstimates(), 1e-9);
		// Accuracy is 100 minus the mean absolute percentage error, 100 * relativeError / 10 over
		// the ten kept rows.
		assertEquals(100 - relativeError * 10, withRemovals.getAccuracy(), 1e-9);
		// The kept x are 1, 3 and 5 to 12, summing to 72, so the mean is 7.2 and the sum of
		// squares about it is 630 - 518.4 = 111.6.
		assertEquals(xSum / 10, withRemovals.getXMeans()[0], 1e-12);
		assertEquals(xSquares - xSum * xSum / 10, withRemovals.getXSSAboutMean()[0], 1e-9);
		// The RMSE over the kept rows, divided by the correction for the change in spread.
		double spread = new BasicStatistics(growth).getStandardDeviation();
		double correction = Math.abs(spread - new BasicStatistics(logKept).getStandardDeviation()) / (2 * spread);
		assertEquals(Math.sqrt(squaredError / 10) / correction, withRemovals.getCorrectedRMSE(), 1e-9);
	}
}
