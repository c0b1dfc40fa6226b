package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * FrequencyValidation using singular value decomposition (SVD) method for verification 
 * of input frequency. Adapted SSA but no whole-time series swell-out (Embedding 
 * dimension - L). The series is split into seasons of the given frequency and the
 * rank of the normalized season matrix decides validity.
 * 
 *
 */
public class FrequencyValidation {

	/**
	 * Public method to call for validation. The frequency is valid when the
	 * trajectory has rank 1.
	 * 
	 * @param timeSeries
	 * @param frequency  possible by FFT
	 * @return is valid or not
	 * @throws MLException
	 */
	public static final boolean isFrequencyValid(final double[] timeSeries, final int frequency) throws MLException {

		// An SVD rank of exactly 1 means every season, after scaling to unit norm, is the same
		// shape.
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);	// insufficiency raises exception
		SingularValueDecomposition svd = new SingularValueDecomposition(trajectory(timeSeries, frequency));

		// check for rank = 1, rank* = 1
		if (svd.getRank() == 1)
			return true;
		
		return false;
	}

	/**
	 * Next variant (used mostly for multiple seasons) to check the rank relative
	 * to the number of seasons against an allowance.
	 * 
	 * @param timeSeries
	 * @param frequency
	 * @param sigmaAllowance
	 * @return is valid
	 * @throws MLException
	 */
	public static final boolean isFrequencyValid(final double[] timeSeries, final int frequency,
			final double sigmaAllowance) throws MLException {

		TimeSeriesUtils.preCheckTimeSeries(timeSeries);	// throws exception
		SingularValueDecomposition svd = new SingularValueDecomposition(trajectory(timeSeries, frequency));

		// check for rank per season count
		if ((double) svd.getRank() / (timeSeries.length / frequency) > sigmaAllowance)
			return false;

		return true;
	}

	/*
	 * Function to create trajectory matrix to find the length of seasonality.
	 */
	private static final RealMatrix trajectory(final double[] timeSeries, final int frequency) {

		// 'L' is always defined by users. Here it is the frequency
		int seasons = timeSeries.length / frequency;	// trajectory matrix number of rows = L* 
		RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);	// scaled by season frequency (L*, L)
		RealVector eachSeason = null; // = eachColumn
		List<Double> seasonNorms = new ArrayList<Double>();

		// norm of each season array
		for (int season = 0; season < seasons; season++) {							
			eachSeason = MatrixUtils.createRealVector(
					Arrays.copyOfRange(timeSeries, season * frequency, (season * frequency) + frequency));	// each season extracted from array
			seasonNorms.add(eachSeason.getNorm());
		}

		// normalization only if no season has a zero norm
		// otherwise the matrix is left as zeros
		if (!seasonNorms.contains(0.0)) {
			
			double seasonNorm = 0.0;

			for (int season = 0; season < seasons; season++) {
				
				eachSeason = MatrixUtils.createRealVector(
						Arrays.copyOfRange(timeSeries, season * frequency, (season * frequency) + frequency));
				seasonNorm = seasonNorms.get(season);
				// Each row is scaled to unit norm so seasons that differ only in amplitude still
				// count as identical.
				trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonNorm));
			}
		}

		return trajectory;
	}

}
