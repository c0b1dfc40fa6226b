/*
 * Checks descriptive statistics and correlation helpers against Apache Commons Math on small known
 * or seeded data. BasicStatistics and StatisticsUtils are compared both in batch and through
 * running updates. CorrelationAnalysis is compared for Pearson, Spearman and Kendall coefficients,
 * and both helpers are checked to refuse bad input.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.junit.jupiter.api.Test;

class StatisticsTest {

	@Test
	void describesASeriesAtOnceAndOneValueAtATime() throws Exception {
		// Mean 5; squared deviations sum to 32, so the sample variance is 32 / 7, about 4.571, and
		// the deviation about 2.138.
		double[] values = { 2, 4, 4, 4, 5, 5, 7, 9 };
		DescriptiveStatistics expected = new DescriptiveStatistics(values);

		BasicStatistics batch = new BasicStatistics(values);
		assertEquals(expected.getMean(), batch.getMean(), 1e-12);
		assertEquals(expected.getVariance(), batch.getVariance(), 1e-12);
		// The upper threshold at 2 is the mean plus two deviations, about 9.276.
		assertEquals(expected.getMean() + 2 * expected.getStandardDeviation(), batch.getUpperThreshold(2), 1e-12);

		// Starting from the first three values and adding the rest one at a time must reach the
		// batch results.
		BasicStatistics running = new BasicStatistics(Arrays.copyOf(values, 3));
		for (int i = 3; i < values.length; i++) {
			running.updateStatistics(values[i]);
		}
		assertEquals(expected.getMean(), running.getMean(), 1e-12);
		assertEquals(expected.getStandardDeviation(), running.getStandardDeviation(), 1e-12);

		double[] first = Arrays.copyOf(values, 7);
		double firstMean = StatisticsUtils.mean(first);
		// The first seven values sum to 31, so adding 9 to their mean 31/7 must give 40 / 8 = 5.
		assertEquals(expected.getMean(), StatisticsUtils.updateMean(9, 7, firstMean), 1e-12);
		assertEquals(expected.getStandardDeviation(),
				StatisticsUtils.updateStandardDeviation(9, 7, firstMean, StatisticsUtils.standardDeviation(first)), 1e-12);
		assertEquals(expected.getStandardDeviation(), StatisticsUtils.standardDeviation(values, expected.getMean()), 1e-12);
		double[] scores = StatisticsUtils.normalDistribution(values);
		// The last score is (9 - 5) / 2.138, about 1.871, using the sample deviation.
		assertEquals((9 - expected.getMean()) / expected.getStandardDeviation(), scores[7], 1e-12);

		// A count of zero and an empty array are both refused.
		assertThrows(MLException.class, () -> StatisticsUtils.updateMean(1, 0, 0));
		assertThrows(MLException.class, () -> new BasicStatistics(new double[0]));
	}

	@Test
	void correlatesFeatures() throws Exception {
		Random random = new Random(5);
		double[] x = new double[50];
		double[] y = new double[50];
		double[][] set = new double[50][2];
		for (int i = 0; i < 50; i++) {
			x[i] = random.nextDouble();
			y[i] = 2 * x[i] + random.nextGaussian() * 0.3;
			set[i][0] = x[i];
			set[i][1] = Math.exp(5 * x[i]); // monotone in x, so its rank correlation is 1
		}
		double pearson = new PearsonsCorrelation().correlation(x, y);
		assertEquals(pearson, CorrelationAnalysis.sampleCorrelationCoefficient(x, y), 1e-12);
		assertEquals(pearson, CorrelationAnalysis.pearsonCorrelationCoefficient(x, y), 1e-12);
		assertEquals(1.0, CorrelationAnalysis.spearmanCorrelationCoefficient(set).getCorrelationMatrix()[0][1], 1e-12);
		assertEquals(1.0, CorrelationAnalysis.kendallCorrelationCoefficient(set)[0][1], 1e-12);
		// Pearson measures a linear relation, which the exponential column does not have, so it
		// falls below 1.
		assertTrue(CorrelationAnalysis.pearsonCorrelationAnalysis(set).getCorrelationMatrix()[0][1] < 1);
		assertArrayEquals(new KendallsCorrelation().computeCorrelationMatrix(set).getRow(1),
				CorrelationAnalysis.kendallCorrelationCoefficient(set)[1], 1e-12);

		MLException mismatch = assertThrows(MLException.class,
				() -> CorrelationAnalysis.sampleCorrelationCoefficient(x, Arrays.copyOf(y, 10)));
		// Arrays of different length are refused with a message starting with the code 4996.
		assertTrue(mismatch.getMessage().startsWith("4996"));
		// A constant second series yields exactly 0 rather than NaN.
		assertEquals(0, CorrelationAnalysis.sampleCorrelationCoefficient(x, new double[50]), 0);
	}
}
