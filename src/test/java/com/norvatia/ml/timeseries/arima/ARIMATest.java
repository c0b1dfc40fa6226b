/*
 * Checks the ARIMA fitter on seeded synthetic series, comparing its fitted coefficients and
 * forecasts with a least-squares regression, a seasonal sine wave and a random walk with drift. It
 * runs both the direct fitARIMA call and the ForecastHandler path, where a frequency must be
 * paired with seasonal ARIMA. It also checks two building blocks on their own: lag-4 differencing
 * in StationarityOperations and the innovations that InnovationsAlgorithm produces from given
 * autocovariances.
 */
package com.norvatia.ml.timeseries.arima;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ARIMATest {

	@Test
	void fitsPlainAndSeasonalARIMA() throws Exception {
		// The fixed seed makes the noise, and so every tolerance below, repeatable.
		Random random = new Random(2);
		double[] autoRegressive = new double[300];
		autoRegressive[0] = 10;
		SimpleRegression leastSquares = new SimpleRegression();
		for (int t = 1; t < 300; t++) {
			// An AR(1) series around a mean of 10 with coefficient 0.7 and unit Gaussian noise.
			autoRegressive[t] = 10 + 0.7 * (autoRegressive[t - 1] - 10) + random.nextGaussian();
			// Regressing each value on the one before gives an independent estimate of the AR
			// coefficient as the slope.
			leastSquares.addData(autoRegressive[t - 1], autoRegressive[t]);
		}
		ARIMAFitDetails plain = new ARIMA().fitARIMA(autoRegressive, new ARIMAParameters().setDoSeasonalARIMA(false)
				.setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(1).setOrderForDifferencing(0).setOrderForMovingAverage(0)), 5);
		// The forecasts array holds one value for each of the 300 observations followed by the 5
		// requested steps, so 300 + 5 = 305.
		assertEquals(305, plain.getForecasts().length);
		// The coefficient at index 1 must match the regression slope within 0.01.
		assertEquals(leastSquares.getSlope(), plain.getSimpleARIMASummary().getAutoRegressionCoefficients()[1], 0.01);
		// Index 300 is the first step past the history, so it should equal the regression's
		// one-step prediction from the last observation.
		assertEquals(leastSquares.predict(autoRegressive[299]), plain.getForecasts()[300], 0.05);

		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> seasonal = new ArrayList<>();
		// 120 hourly points make ten seasons of period 12 with noise of standard deviation 0.5.
		for (int t = 0; t < 120; t++) {
			timestamps.add(t * 3600000L);
			seasonal.add(50 + 10 * Math.sin(2 * Math.PI * t / 12) + random.nextGaussian() * 0.5);
		}
		// Default ARIMAParameters with frequency 12 make the handler fit a seasonal model.
		JSONObject forecast = new ForecastHandler().forecast(timestamps, seasonal, new ForecastParameters().setForecast(6)
				.setForecastModels(new ForecastModel[] { ForecastModel.ARIMA_MODELS }).setFrequencies(new int[] { 12 })
				.setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters() })).getForecast();
		for (int t = 120; t < 126; t++) {
			// Forecast keys are the millisecond timestamps that continue the hourly grid, written
			// as strings.
			assertEquals(50 + 10 * Math.sin(2 * Math.PI * t / 12), forecast.getDouble(String.valueOf(t * 3600000L)), 1.5, "at t=" + t);
		}

		// A frequency is refused when seasonal ARIMA is turned off.
		MLException refused = assertThrows(MLException.class, () -> new ForecastHandler().forecast(timestamps, seasonal,
				new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.ARIMA_MODELS }).setFrequencies(new int[] { 12 })
						.setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters().setDoSeasonalARIMA(false) })));
		// Only the code prefix of the message is checked, not its wording.
		assertTrue(refused.getMessage().startsWith("4115"));
	}

	@Test
	void forecastsARandomWalkWithDriftFromItsLastObservation() throws Exception {
		Random random = new Random(3);
		double[] walk = new double[200];
		walk[0] = 100;
		for (int t = 1; t < 200; t++) {
			// A random walk that rises 0.5 per step on average, with step noise of standard
			// deviation 0.2.
			walk[t] = walk[t - 1] + 0.5 + 0.2 * random.nextGaussian();
		}
		double[] forecasts = new ARIMA().fitARIMA(walk, new ARIMAParameters().setDoSeasonalARIMA(false).setUseConstant(true)
				.setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(0).setOrderForDifferencing(1).setOrderForMovingAverage(0)), 4)
				.getForecasts();
		// With one difference and a constant, the constant estimates the mean step, and the sum of
		// all steps telescopes to (walk[199] - walk[0]) / 199.
		double meanStep = (walk[199] - walk[0]) / 199;
		for (int k = 1; k <= 4; k++) {
			// Forecast k lies k mean steps above the last observation, and it sits at index 199 +
			// k because the 200 fitted values come first.
			assertEquals(walk[199] + k * meanStep, forecasts[199 + k], 1e-3, "k=" + k);
		}
	}

	@Test
	void differencesAtASeasonalLagAndWeighsTheLatestInnovationFirst() throws Exception {
		// A rising series with a spike every fourth point: its lag-4 differences are all 4, with no padding.
		double[] spiked = new double[24];
		for (int t = 0; t < 24; t++) {
			spiked[t] = 10 + t + (t % 4 == 0 ? 6 : 0);
		}
		// Each lag-4 difference compares points in the same phase, for example spiked[4] -
		// spiked[0] = 20 - 16 = 4, so the 24 points leave 20 values.
		double[] fours = new double[20];
		Arrays.fill(fours, 4);
		assertArrayEquals(fours, new StationarityOperations().setLag(4).optimizeOrderForDifferencing(spiked, 1));

		// Autocovariances 1, 0.5, 0, 0 give the thetas 2/3, 0, 0; each prediction weighs the latest innovation by 2/3.
		double[] signal = { 1, 2, 0.5, -1, 0.3, 1.2, -0.4, 0.8, 0.1, -0.6 };
		InnovationsAlgorithm innovations = new InnovationsAlgorithm();
		// The MA process is estimated from the signal and the autocovariances starting at lag 0.
		innovations.estimateMAProcess(signal, new double[] { 1, 0.5, 0, 0 }, 1, 3, 0, new double[0]);
		for (int t = 1; t < 10; t++) {
			// The first innovation has nothing before it to predict from, so at t = 1 the previous
			// innovation is the first value itself.
			double previous = (t == 1) ? signal[0] : innovations.getInnovations()[t - 1];
			assertEquals(signal[t] - 2.0 / 3 * previous, innovations.getInnovations()[t], 1e-9, "t=" + t);
		}
	}
}
