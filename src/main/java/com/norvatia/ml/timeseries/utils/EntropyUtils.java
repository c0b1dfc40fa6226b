package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.StatisticsUtils;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Entropy is a measure of order or disorder in a system. The entropy of a map is the sum of the 
 * entropies of each state in a finite partition of a map. Map entropy is defined in the context of a probabilistic map. 
 * The entropy of a partition is the sum, over each of the parts of the partition, of a function of average information 
 * supplied by the map f on state of image space Y and the corresponding image partition of X partitioned according to Î².
 *
 */
public class EntropyUtils {

	/**
	 * Entropy of a given time series.
	 * @param timeSeries
	 * @return the entropy
	 */
	public final static double entropy(double[] timeSeries) throws MLException {
		
		// Each value's probability is its cumulative probability under the normal distribution
		// fitted to the series; the entropy is the negated sum of p*log(p), zero or positive.
		double entropy = 0.0;
		
		if(TimeSeriesUtils.preCheckTimeSeries(timeSeries)) {
			
			NormalDistribution standardNormal = new NormalDistribution();
			double eachProbability = 0.0;
			for(double eachScore : StatisticsUtils.normalDistribution(timeSeries)) {
				eachProbability = standardNormal.cumulativeProbability(eachScore);
				entropy -= eachProbability * Math.log(eachProbability);
			}
			
			return entropy;
			
		} else {
			// A series failing the pre-check yields positive infinity instead of throwing.
			return Double.POSITIVE_INFINITY;
		}
	}
	
	/**
	 * Entropy when seasonality is suspected
	 * @param timeSeries
	 * @param frequency
	 * @return the season biased entropy
	 */
	public final static double seasonBiasedEntropy(double[] timeSeries, int frequency) throws MLException {
		
		// Integer division drops a trailing partial season; with length 10 and frequency 3, three
		// seasons cover indices 0 to 8 and index 9 is ignored.
		int seasons = timeSeries.length / frequency;
		double[] elementaryEntropies = new double[seasons];
		
		for(int season = 0; season < seasons; season++) {
			elementaryEntropies[season] = EntropyUtils.entropy(Arrays.copyOfRange(timeSeries, 
																			season * frequency, 
																			season * frequency + frequency));
		}
		
		// The per-season entropies are themselves treated as a series, so fewer seasons than the
		// pre-check accepts make this return positive infinity.
		return EntropyUtils.entropy(elementaryEntropies);
	}
	
	/**
	 * Entropy of the difference between the original series and its embeddings 
	 * with frequencies m and (m+k), where level is the average member to member 
	 * distance and N the number of observations.
	 * @param timeSeries
	 * @param frequency1
	 * @param frequency2
	 * @param filteringLevel
	 * @return the approximate entropy
	 */
	public final static double approximateEntropy(double[] timeSeries, int frequency1, int frequency2,
													double filteringLevel) throws MLException {
		
		if(frequency1 == frequency2) {
			throw new MLException("Frequencies must be distinct ! ", null);
		}
		
		// frequency1 must be strictly smaller than frequency2; equal values are rejected by the
		// check above.
		if(frequency1 > frequency2) {
			throw new MLException("Incompatible frequencies ! ", null);
		}
		
		// Scaling to [0,1] first makes filteringLevel an absolute tolerance on that unit range
		// rather than on raw values.
		timeSeries = TimeSeriesUtils.minMaxScaling(timeSeries);
		
		return scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency1), filteringLevel) - 
				scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency2), filteringLevel);
	}
	
	/**
	 * Negative log of the ratio between the scalar entropies for embeddings of 
	 * frequencies frequency2 and frequency1.
	 * @param timeSeries
	 * @param frequency1
	 * @param frequency2
	 * @param filteringLevel
	 * @return the sample entropy
	 */
	public final static double sampleEntropy(double[] timeSeries, int frequency1, int frequency2,
													double filteringLevel) throws MLException {
		
		if(frequency1 == frequency2) {
			throw new MLException("Frequencies must be distinct ! ", null);
		}
		
		if(frequency1 > frequency2) {
			throw new MLException("Incompatible frequencies ! ", null);
		}
		
		timeSeries = TimeSeriesUtils.minMaxScaling(timeSeries);
		// A zero scalar entropy in the denominator gives an infinite or NaN ratio.
		return -Math.log(scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency2), filteringLevel) / 
				scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency1), filteringLevel));
	}
	
	/**
	 * Entropy of the spectrum of the Fourier transform of the time series.
	 * @param timeSeries
	 * @return the fourier entropy
	 */
	public final static double fourierEntropy(double[] timeSeries) throws MLException {
		
		FourierTransform fourierTransform = new FourierTransform(timeSeries);
		return fourierTransform.getEntropy();
	}
	
	/**
	 * Ratio between the rank of the multivariate data set given and its number of rows.
	 * @param multivariateDataSet
	 * @return the effort to compress
	 * @throws MLException
	 */
	public final static double effortToCompress(RealMatrix multivariateDataSet) throws MLException {
		
		if(multivariateDataSet == null) {
			throw new MLException("Multivariate data set given cannot be null ! ", null);
		}
		
		// At least three rows are required before the rank ratio is computed.
		if(multivariateDataSet.getRowDimension() < 3) {
			throw new MLException("Insufficient data to compress ! ", null);
		}
		
		SingularValueDecomposition svd = new SingularValueDecomposition(multivariateDataSet);
		
		// The result is rank over row count, so 2 independent columns in 10 rows gives 0.2.
		return (double) svd.getRank() / multivariateDataSet.getRowDimension();
	}
	
	/*===================================================
	  ===================================================
	  ======= Utility Methods ===========================
	  ===================================================
	  ===================================================*/
	
	/**
	 * Special entropy for scalar to use the scalar entropy as indicator : (log of) the sum of all vectors 
	 * having a distance with each vector smaller than a given level, over the 
     * total number of vectors in the embedding space.
	 * @param embedding
	 * @param filteringLevel
	 * @return the scalar entropy
	 */
	private final static double scalarEntropy(RealMatrix embedding, double filteringLevel) {
		
		int embeddings = embedding.getRowDimension();
		int repetitions = 0;
		double scalarEntropy = 0.0;
		
		// Every row is compared with every row, itself included, so the cost is quadratic in the
		// number of embedding rows.
		for(int eachRow=0; eachRow < embeddings; eachRow++) {
			
			repetitions = 0;
			for(int evaluateRow=0; evaluateRow < embeddings; evaluateRow++) {
				
				// largest absolute distance between the members of the two vectors
				if(embedding.getRowVector(eachRow).getLInfDistance(embedding.getRowVector(evaluateRow)) < filteringLevel) {
					// A row always matches itself when filteringLevel is positive, so repetitions
					// is at least 1 and the log stays finite; with a level of zero or less it can
					// be 0 and the log is negative infinity.
					repetitions++;
				}
			}
			
			// Each row adds log(matches/rows)/rows; with 4 rows and 2 matches it adds log(0.5)/4,
			// about -0.173.
			scalarEntropy += Math.log((double) repetitions/embeddings)/embeddings;
		}
		
		return scalarEntropy;
	}
}
