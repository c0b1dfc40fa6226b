package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SpectralAnalysisTest {

	private static final IntToDoubleFunction WAVE = t -> 10 + 3 * Math.sin(2 * Math.PI * t / 12);
	private static final IntToDoubleFunction TRENDING_WAVE = t -> 10 + 0.5 * t + 3 * Math.sin(2 * Math.PI * t / 12);

	private static double[] values(IntToDoubleFunction shape, int from, int count) {
		double[] values = new double[count];
		for (int t = 0; t < count; t++) {
			values[t] = shape.applyAsDouble(from + t);
		}
		return values;
	}

	private static double[] tail(double[] values, int count) {
		return Arrays.copyOfRange(values, values.length - count, values.length);
	}

	@Test
	void findsTheSeasonValidatesItAndRebuildsTheSeries() throws Exception {
		double[] wave = values(WAVE, 0, 48);
		FourierTransform transform = new FourierTransform(wave);
		assertTrue(transform.isSeasonal());
		assertEquals(12, transform.getFundamentalFrequency());

		assertArrayEquals(wave, new FrequencyDomainOperations(wave).ifft(), 1e-9);
		double[] trending = values(TRENDING_WAVE, 0, 48);
		assertArrayEquals(trending, new FrequencyDomainOperations(trending).ifft(), 1e-9);

		assertTrue(FrequencyValidation.isFrequencyValid(wave, 12));
		assertFalse(FrequencyValidation.isFrequencyValid(wave, 7));

		RealMatrix spectrum = SingularSpectrumAnalysis.singularSpectrumDecomposition(wave, 0);
		double[] sum = new double[wave.length];
		for (int component = 0; component < spectrum.getColumnDimension(); component++) {
			for (int t = 0; t < wave.length; t++) {
				sum[t] += spectrum.getEntry(t, component);
			}
		}
		assertArrayEquals(wave, sum, 1e-9);
	}

	@Test
	void frequencyDomainForecastContinuesTheSeriesOnItsScale() throws Exception {
		assertArrayEquals(values(WAVE, 48, 12), tail(new FrequencyDomainOperations(values(WAVE, 0, 48), false).ifftForecast(12), 12), 1e-9);
		// The regression slope of the wave itself (about -0.03 over 48 points) is carried on.
		assertArrayEquals(values(TRENDING_WAVE, 48, 12), tail(new FrequencyDomainOperations(values(TRENDING_WAVE, 0, 48)).ifftForecast(12), 12), 1.5);

		Random noise = new Random(5);
		IntToDoubleFunction flat = t -> 50 + noise.nextGaussian();
		IntToDoubleFunction trending = t -> 100 + 0.5 * t + 6 * Math.sin(2 * Math.PI * t / 12);
		for (IntToDoubleFunction shape : new IntToDoubleFunction[] { flat, trending }) {
			ArrayList<Long> timestamps = new ArrayList<>();
			ArrayList<Double> series = new ArrayList<>();
			for (int t = 0; t < 72; t++) {
				timestamps.add(t * 3600000L);
				series.add(shape.applyAsDouble(t));
			}
			JSONObject forecast = new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecast(4)
					.setForecastModels(new ForecastModel[] { ForecastModel.FREQUENCY_DOMAIN_MODEL })).getForecast();
			for (String timestamp : forecast.keySet()) {
				double expected = shape == flat ? 50 : trending.applyAsDouble((int) (Long.parseLong(timestamp) / 3600000L));
				assertEquals(expected, forecast.getDouble(timestamp), 3.0);
			}
		}
	}
}
