package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;

import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.junit.jupiter.api.Test;

class EntropyUtilsTest {

	@Test
	void scoresASineAsMoreRegularThanNoise() throws Exception {
		// {1, ..., 5} has mean 3 and sample deviation sqrt(2.5); each p is the normal cumulative
		// probability of a z-score.
		double entropy = 0;
		for (int value = 1; value <= 5; value++) {
			// The z-scores are ±1.265, ±0.632 and 0; (1 - 3) / 1.581 gives -1.265.
			double p = new NormalDistribution().cumulativeProbability((value - 3) / Math.sqrt(2.5));
			entropy -= p * Math.log(p);
		}
		assertEquals(entropy, EntropyUtils.entropy(new double[] { 1, 2, 3, 4, 5 }), 1e-12);

		Random random = new Random(7);
		// A period 12 sine against uniform noise from fixed seed 7, both 200 points long.
		double[] sine = new double[200];
		double[] noise = new double[200];
		for (int t = 0; t < 200; t++) {
			sine[t] = Math.sin(2 * Math.PI * t / 12);
			noise[t] = random.nextDouble();
		}
		assertLess(EntropyUtils.entropy(sine), EntropyUtils.entropy(noise));
		assertLess(EntropyUtils.seasonBiasedEntropy(sine, 12), EntropyUtils.seasonBiasedEntropy(noise, 12));
		assertLess(EntropyUtils.fourierEntropy(sine), EntropyUtils.fourierEntropy(noise));
		// Zero tolerance: both must give exactly the same number.
		assertEquals(EntropyUtils.fourierEntropy(noise), new FourierTransform(noise).getEntropy(), 0);
		assertLess(EntropyUtils.approximateEntropy(sine, 2, 3, 0.2), EntropyUtils.approximateEntropy(noise, 2, 3, 0.2));
		// Sample entropy is the negative log of a ratio of at least one: zero for a perfectly
		// regular series, further below zero the less regular it is.
		assertLess(Math.abs(EntropyUtils.sampleEntropy(sine, 2, 3, 0.2)), Math.abs(EntropyUtils.sampleEntropy(noise, 2, 3, 0.2)));

		// Rank 2 in 4 rows.
		assertEquals(0.5, EntropyUtils.effortToCompress(MatrixUtils.createRealMatrix(new double[][] { { 1, 2 }, { 2, 4 }, { 3, 6 }, { 1, 1 } })), 0);
	}

	private static void assertLess(double regular, double irregular) {
		// The finite check fails infinite entropies that would otherwise pass the comparison.
		assertTrue(Double.isFinite(regular) && Double.isFinite(irregular) && regular < irregular, regular + " < " + irregular);
	}
}
