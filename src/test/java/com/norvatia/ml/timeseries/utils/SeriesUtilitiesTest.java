/*
 * Exercises the series helpers. RefineTimeSeries places samples on a fixed interval, filling gaps
 * and refusing too many of them. Input checks reject null, empty and short series with coded
 * messages. The test also covers embedding, min-max scaling, complex-number transforms and
 * fit-quality indicators. The helpers build minute timestamps and values 10, 11, …, so a value
 * shows which input position it came from.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

class SeriesUtilitiesTest {

	private static ArrayList<Long> minutes(int... steps) {
		ArrayList<Long> timestamps = new ArrayList<>();
		for (int step : steps) {
			// Minute offsets become milliseconds.
			timestamps.add(step * 60000L);
		}
		return timestamps;
	}

	private static ArrayList<Double> values(int count) {
		ArrayList<Double> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			values.add(10.0 + i);
		}
		return values;
	}

	@Test
	void refinesGapsToTheIntervalAndRefusesTooMany() throws Exception {
		// Minute 3 is missing: it is filled with the mean of its neighbours, 12 and 13.
		RefineTimeSeries refined = new RefineTimeSeries(minutes(0, 1, 2, 4, 5, 6, 7, 8), values(8), 60000L);
		// Eight samples become nine points once minute 3 is filled.
		assertArrayEquals(new double[] { 10, 11, 12, 12.5, 13, 14, 15, 16, 17 }, refined.getSeries(), 1e-9);
		// Dummy times number the refined points from 1, whatever the real timestamps.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, refined.getDummyTime(), 0);
		assertEquals(8 * 60000L, refined.getTime()[8]);

		List<String> rows = List.of("0,1", "60,2", "120,3", "180,4", "240,5");
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, new RefineTimeSeries(new ArrayList<>(rows)).getSeries(), 0);
		// Gaps of 1, 1 and 2 minutes make one minute, 60000 ms, the most recurrent least interval,
		// reported as 60 seconds.
		assertEquals(60, RefineTimeSeries.mostRecurrentLeastInterval(minutes(0, 1, 2, 4)) / 1000);

		// The jump from minute 2 to 20 would need 17 fills among five samples.
		MLException gaps = assertThrows(MLException.class, () -> new RefineTimeSeries(minutes(0, 1, 2, 20, 21), values(5), 60000L));
		assertTrue(gaps.getMessage().contains("Too many values missing"));

		// A last sample half an interval late keeps its value; a gap of 1.9 intervals gets one fill.
		ArrayList<Long> late = minutes(0, 1, 2, 3, 4, 5, 6, 7);
		late.add(7 * 60000L + 30000L);
		// values(9) ends with 18, which stays at index 8.
		assertEquals(18, new RefineTimeSeries(late, values(9), 60000L).getSeries()[8], 1e-9);
		ArrayList<Long> wide = minutes(0, 1, 2, 3, 4, 5);
		// 6.9 minutes, 1.9 intervals after the sample at minute 5.
		wide.add(6 * 60000L + 54000L);
		long[] filled = new RefineTimeSeries(wide, values(7), 60000L).getTime();
		// Seven samples plus one fill make eight points, and the fill sits exactly on minute 6.
		assertEquals(8, filled.length);
		assertEquals(6 * 60000L, filled[6]);
		// A missing sample merged into the point before it takes that point's value.
		ArrayList<Long> seconds = new ArrayList<>(Arrays.asList(0L, 10000L, 20000L, 30000L, 40000L, 45000L, 47000L, 60000L, 70000L, 80000L));
		ArrayList<Double> withGap = values(10);
		withGap.set(6, null);
		// The nine slots run from 0 to 80 s: the 50 s slot gets 15 from the 45 s sample, and the
		// null at 47 s leaves no trace.
		assertArrayEquals(new double[] { 10, 11, 12, 13, 14, 15, 17, 18, 19 }, new RefineTimeSeries(seconds, withGap, 10000L).getSeries(), 1e-9);
	}

	@Test
	void checksEmbedsScalesAndTransforms() throws Exception {
		// Codes 4020, 4021 and 4022 mark null, empty and too short input; two points with 5 passed
		// get the same code as four values.
		assertTrue(assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries((double[]) null)).getMessage().startsWith("4020"));
		assertTrue(assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(new double[0])).getMessage().startsWith("4021"));
		assertTrue(assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(new double[4])).getMessage().startsWith("4022"));
		assertTrue(assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(minutes(0, 1), new ArrayList<>(values(2)), 5))
				.getMessage().startsWith("4022"));

		double[] series = { 2, 4, 6, 8, 10, 12, 14 };
		RealMatrix embedding = TimeSeriesUtils.embedding(series, 3);
		// A window of 3 over 7 values gives 7 - 3 + 1 = 5 rows, and row 2 starts at series[2] = 6.
		assertEquals(5, embedding.getRowDimension());
		assertArrayEquals(new double[] { 6, 8, 10 }, embedding.getRow(2), 0);

		// Over the range 2 to 14, a value v scales to (v - 2) / 12, so 4 becomes 1/6.
		double[] scaled = { 0, 1 / 6.0, 2 / 6.0, 3 / 6.0, 4 / 6.0, 5 / 6.0, 1 };
		assertArrayEquals(scaled, TimeSeriesUtils.minMaxScaling(series), 1e-12);
		assertArrayEquals(scaled, MinMaxScaler.minMaxScaling(series), 1e-12);
		MinMaxScaler scaler = new MinMaxScaler(series);
		assertArrayEquals(series, scaler.inverseTransform(scaler.transform(series)), 1e-12);

		assertEquals(5, TransformationUtils.amplitude(new Complex(3, 4)), 1e-12);
		assertEquals(Math.atan2(4, 3), TransformationUtils.phase(new Complex(3, 4)), 1e-12);
		// Real parts are interleaved with zero imaginary parts.
		assertArrayEquals(new double[] { 2, 0, 4, 0 }, TransformationUtils.rectangularForm(new double[] { 2, 4 }), 0);
		assertArrayEquals(new double[] { 5, 2 }, TransformationUtils.normalForm(new double[] { 3, 4, 0, -2 }), 1e-12);
		// The indices order the values from largest to smallest: 9, 5, 1.
		assertArrayEquals(new int[] { 1, 2, 0 }, TransformationUtils.getIndicesOfSortedArray(new double[] { 1, 9, 5 }));
		// 1.6 and 2.4 both round to 2, kept once, and 2.6 rounds to 3.
		assertArrayEquals(new int[] { 2, 3 }, TransformationUtils.roundOffToDistinctIntegers(Arrays.asList(1.6, 2.4, 2.6)));
	}

	@Test
	void measuresFitQuality() throws Exception {
		double[] actual = { 1, 2, 3, 4, 5 };
		// The estimate is one value longer than the data; the extra 8 lies beyond the actual
		// series.
		double[] estimate = { 1, 2, 3, 4, 7, 8 };
		// Errors 0, 0, 0, 0, 2: squared sum 4, total sum of squares 10.
		assertEquals(Math.sqrt(4 / 5.0), PerformanceIndicators.computeRMSE(actual, Arrays.copyOf(estimate, 5)), 1e-12);
		assertEquals(1 - 4 / 10.0, PerformanceIndicators.computeRSquared(actual, Arrays.copyOf(estimate, 5)), 1e-12);
		// (1 - R²)(n - 1) / (n - k - 1) = 0.4 * 4 / 2 with two parameters.
		assertEquals(1 - (4 * 0.4) / (5 - 2 - 1), PerformanceIndicators.computeAdjustedRSquared(actual, Arrays.copyOf(estimate, 5), 2), 1e-12);

		PerformanceIndicators indicators = new PerformanceIndicators(actual, estimate, false, 2);
		// sqrt(0.8) = 0.894427… is reported rounded to four places.
		assertEquals(0.8944, indicators.getRMSE(), 1e-12);
		// Mean absolute percentage deviation: 2 / 5 over 5 points, as a percentage.
		assertEquals(8.0, indicators.getMAPD(), 1e-12);
		// One margin entry at 95%, matching the single estimate past the data.
		assertEquals(1, indicators.getPredictionMargins().getJSONArray("95.0").length());
		assertTrue(assertThrows(MLException.class, () -> new PerformanceIndicators(actual, new double[3], false, 1)).getMessage().contains("estimate length"));

		// Two parameters over ten points: AICc - BIC = 2k - k ln n + 2k(k + 1) / (n - k - 1), the last term 12 / 7.
		double[] ten = { 3, 5, 4, 6, 8, 7, 9, 8, 10, 12 };
		double[] tenEstimate = { 3.5, 4.5, 4.5, 6.5, 7, 7.5, 8.5, 8.5, 10.5, 11 };
		PerformanceIndicators small = new PerformanceIndicators(ten, tenEstimate, false, 2);
		assertEquals(4 - 2 * Math.log(10) + 12.0 / 7, small.getAICc() - small.getBIC(), 1e-3);
		// 200% error leaves no accuracy, and a long series keeps a finite likelihood.
		assertEquals(0.0, new PerformanceIndicators(actual, new double[] { 3, 6, 9, 12, 15 }, false, 1).getMAPDBasedAccuracy(), 0);
		double[] wave = new double[3000];
		double[] nearWave = new double[3000];
		for (int t = 0; t < 3000; t++) {
			wave[t] = 50 + 10 * Math.sin(t / 10.0);
			nearWave[t] = wave[t] + Math.cos(t);
		}
		// A likelihood over 3000 points must still give a finite AICc.
		assertTrue(Double.isFinite(new PerformanceIndicators(wave, nearWave, false, 2).getAICc()));
	}
}
