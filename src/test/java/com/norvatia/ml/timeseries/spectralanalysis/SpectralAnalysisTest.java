/*
 * Checks the spectral tools on period-12 waves, with and without a linear trend. FourierTransform
 * detects the season, and FrequencyDomainOperations rebuilds the series through its inverse
 * transform and extends it as a forecast. FrequencyValidation accepts or rejects a candidate
 * period, and SingularSpectrumAnalysis splits a series into components that sum back to it, each
 * one averaged along skewed diagonals. The frequency-domain model is also run through
 * ForecastHandler.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SpectralAnalysisTest {

	/**
	 * Period 12, amplitude 3 around 10, and the second shape adds a rise of 0.5 per step.
	 */
	private static final IntToDoubleFunction WAVE = t -> 10 + 3 * Math.sin(2 * Math.PI * t / 12);
	private static final IntToDoubleFunction TRENDING_WAVE = t -> 10 + 0.5 * t + 3 * Math.sin(2 * Math.PI * t / 12);

	private static double[] values(IntToDoubleFunction shape, int from, int count) {
		double[] values = new double[count];
		for (int t = 0; t < count; t++) {
			values[t] = shape.applyAsDouble(from + t);
		}
		return values;
	}

	/**
	 * Returns the last count values, which is where the forecast steps sit in the output of
	 * ifftForecast.
	 */
	private static double[] tail(double[] values, int count) {
		return Arrays.copyOfRange(values, values.length - count, values.length);
	}

	@Test
	void findsTheSeasonValidatesItAndRebuildsTheSeries() throws Exception {
		// 48 points make four full seasons of 12.
		double[] wave = values(WAVE, 0, 48);
		FourierTransform transform = new FourierTransform(wave);
		assertTrue(transform.isSeasonal());
		// The fundamental frequency is reported as the period in samples, 12.
		assertEquals(12, transform.getFundamentalFrequency());

		// The inverse transform returns the input to 1e-9, for the trending series as well.
		assertArrayEquals(wave, new FrequencyDomainOperations(wave).ifft(), 1e-9);
		double[] trending = values(TRENDING_WAVE, 0, 48);
		assertArrayEquals(trending, new FrequencyDomainOperations(trending).ifft(), 1e-9);

		// The true period 12 passes validation, and 7 does not.
		assertTrue(FrequencyValidation.isFrequencyValid(wave, 12));
		assertFalse(FrequencyValidation.isFrequencyValid(wave, 7));

		// The components are the columns, and adding them across each row must rebuild the wave.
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
		// The history fills the front of the result, and the last 12 values must match the next
		// full season exactly.
		assertArrayEquals(values(WAVE, 48, 12), tail(new FrequencyDomainOperations(values(WAVE, 0, 48), false).ifftForecast(12), 12), 1e-9);
		// The regression slope of the wave itself (about -0.03 over 48 points) is carried on.
		assertArrayEquals(values(TRENDING_WAVE, 48, 12), tail(new FrequencyDomainOperations(values(TRENDING_WAVE, 0, 48)).ifftForecast(12), 12), 1.5);

		Random noise = new Random(5);
		// The lambda draws from a shared seeded Random, so values depend on the order of the
		// calls.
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
				// Timestamps start at 0, so dividing by an hour gives the step index, and the flat
				// series is expected near its mean of 50.
				double expected = shape == flat ? 50 : trending.applyAsDouble((int) (Long.parseLong(timestamp) / 3600000L));
				assertEquals(expected, forecast.getDouble(timestamp), 3.0);
			}
		}
	}

	@Test
	void seesTheLastBinWeighsRankPerSeasonAndAveragesDiagonals() throws Exception {
		// A cycle of two samples lies in the last bin of the frequency axis.
		double[] alternating = new double[16];
		for (int t = 0; t < 16; t++) {
			// The values alternate between 13 and 7.
			alternating[t] = 10 + (t % 2 == 0 ? 3 : -3);
		}
		FourierTransform transform = new FourierTransform(alternating);
		assertTrue(transform.isSeasonal());
		assertEquals(2, transform.getFundamentalFrequency());

		// The trending wave has rank 2 over four seasons, 0.5 a season, above an allowance of 0.3.
		assertFalse(FrequencyValidation.isFrequencyValid(values(TRENDING_WAVE, 0, 48), 12, 0.3));
		assertTrue(FrequencyValidation.isFrequencyValid(values(WAVE, 0, 48), 12, 0.3));

		// The first component is its elementary matrix averaged along each skewed diagonal.
		double[] series = { 3, 1, 4, 1, 5, 9, 2, 6 };
		// Embedding 8 values with window 4 gives a 5 x 4 trajectory matrix, 8 - 4 + 1 rows.
		SingularValueDecomposition svd = new SingularValueDecomposition(TimeSeriesUtils.embedding(series, 4));
		// The rank-one matrix from the largest singular value and its left and right vectors.
		RealMatrix elementary = svd.getU().getColumnMatrix(0).multiply(svd.getV().getColumnMatrix(0).transpose()).scalarMultiply(svd.getSingularValues()[0]);
		double[] expected = new double[8];
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 4; column++) {
				// Diagonal k holds min(k + 1, 4, 8 - k) entries.
				expected[row + column] += elementary.getEntry(row, column) / Math.min(Math.min(row + column + 1, 4), 8 - row - column);
			}
		}
		// Diagonal counts run 1, 2, 3, 4, 4, 4, 2, 1 for k = 0 to 7.
		assertArrayEquals(expected, SingularSpectrumAnalysis.singularSpectrumDecomposition(series, 4).getColumn(0), 1e-9);
	}
}
