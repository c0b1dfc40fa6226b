package com.norvatia.ml.algo.regression.ols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FitRegressionModelTest {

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
			twoFeatures[i][1] = random.nextDouble() * 10;
			plane[i] = 1 + 2 * twoFeatures[i][0] - 3 * twoFeatures[i][1];
		}

		QueryResult linear = new FitRegressionModel().fit(line, time, false);
		assertEquals(RegressionModel.LINEAR, linear.getRegressionModel());
		assertArrayEquals(new double[] { 3, 2 }, linear.getCoefficients(), 1e-9);
		assertArrayEquals(new double[] { 65 }, new ComputePredictions().predict(new double[] { 31 }, linear), 1e-9);

		QueryResult polynomial = new FitRegressionModel().fit(quadratic, time, false);
		assertEquals(RegressionModel.POLYNOMIAL, polynomial.getRegressionModel());
		assertArrayEquals(new double[] { 1 + 0.5 * 31 + 0.3 * 31 * 31 }, new ComputePredictions().predict(new double[] { 31 }, polynomial), 1e-9);

		// Log-space models hold ln(a) and b of a * exp(b t) and a * t^b.
		QueryResult exponential = new FitRegressionModel().fit(growth, time, new OLSRegressionParameters().setRegressionModel(RegressionModel.EXPONENTIAL));
		assertArrayEquals(new double[] { Math.log(2), 0.1 }, exponential.getCoefficients(), 1e-9);
		QueryResult powerFit = new FitRegressionModel().fit(power, time, new OLSRegressionParameters().setRegressionModel(RegressionModel.POWER));
		assertArrayEquals(new double[] { Math.log(4), 0.7 }, powerFit.getCoefficients(), 1e-9);
		// The estimates round the coefficients to four decimals.
		assertEquals(2 * Math.exp(3.1), ComputePredictions.estimateExponential(exponential.getCoefficients(), 31, false), 0.01);
		assertEquals(4 * Math.pow(31, 0.7), ComputePredictions.estimatePower(powerFit.getCoefficients(), 31, false), 0.01);
		assertEquals(1 + 2 * Math.log(31), ComputePredictions.estimateLogarithmic(new double[] { 1, 2 }, 31, false), 1e-4);

		QueryResult twoFeatureFit = new FitRegressionModel().fit(plane, twoFeatures, new OLSRegressionParameters().setRegressionModel(RegressionModel.LINEAR));
		assertArrayEquals(new double[] { 1, 2, -3 }, twoFeatureFit.getCoefficients(), 1e-9);
		assertEquals(1 + 2 * 5 - 3 * 2, new ComputePredictions().estimateLinear(twoFeatureFit.getCoefficients(), new double[] { 5, 2 }, false), 1e-9);
	}

	@Test
	void forecastsWithRegressionModels() throws Exception {
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> line = new ArrayList<>();
		ArrayList<Double> quadratic = new ArrayList<>();
		for (int t = 1; t <= POINTS; t++) {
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
			assertEquals(3 + 2.0 * t, straight.getDouble(String.valueOf(t * 60000L)), 1e-9);
			assertEquals(1 + 0.5 * t + 0.01 * t * t, curved.getDouble(String.valueOf(t * 60000L)), 1e-6);
		}
	}
}
