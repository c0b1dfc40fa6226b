package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Algorithm to decompose the time series to reconstruct using one or two
 * frequencies.
 * 
 *
 */
public class SingularSpectrumAnalysis {

	/**
	 * @param timeSeries
	 * @param embeddingDimension (0 means N/2)
	 * @return singular spectrum decomposition
	 * @throws MLException
	 */
	public static RealMatrix singularSpectrumDecomposition(double[] timeSeries, int embeddingDimension)
			throws MLException {

		int timeSeriesLength = timeSeries.length;
		
		// Default equivalent to half of time series. Can raise memory issues.
		if(embeddingDimension == 0)
			embeddingDimension = timeSeriesLength / 2;
		
		int dimensionCounterpart = timeSeriesLength - embeddingDimension + 1;	// L* = N - L + 1
		
		// trajectory (Hankel) matrix of the series
		RealMatrix trajectoryMatrix = TimeSeriesUtils.embedding(timeSeries, embeddingDimension);
		
		// SVD of X.X^T
		RealMatrix trajectoryTranspose = trajectoryMatrix.transpose();
		// Decomposing X.X^T rather than X keeps the matrix square; its singular values are squares
		// of those of X, hence the square root below.
		SingularValueDecomposition svd = new SingularValueDecomposition(trajectoryMatrix.multiply(trajectoryTranspose));
		
		// no need to multiply dimensions when rank is known.
		int rank = Math.min(svd.getRank(), embeddingDimension);
		
		// singular values of X.X^T are the eigen values, in descending order
		double[] singularValues = svd.getSingularValues();
		
		// columns of U are the left singular vectors of the trajectory matrix
		RealMatrix U = svd.getU(), singularSpectrum = null;
		double eigenValue = 0;
		singularSpectrum = MatrixUtils.createRealMatrix(timeSeriesLength, rank);		// shape N*d
		/*
		 * Each elementary matrix is built from its singular triple (sqrt(eigen value), u, v)
		 * and reduced to a series, giving one column of the spectrum.
		 */
		RealMatrix Vi = MatrixUtils.createRealMatrix(embeddingDimension, 1);			// shape L*1
		RealMatrix Xi = MatrixUtils.createRealMatrix(dimensionCounterpart, embeddingDimension);		// shape L*,L
		
		for (int eachSingularValue = 0; eachSingularValue < rank; eachSingularValue++) {
			
			// A zero singular value inside the rank would make the division below infinite.
			eigenValue = Math.sqrt(singularValues[eachSingularValue]);

			// Recovers the right singular vector as X^T u / sqrt(lambda).
			Vi = trajectoryTranspose.multiply(U.getColumnMatrix(eachSingularValue)).scalarMultiply(1.0 / eigenValue);	// shape L*1
			Xi = U.getColumnMatrix(eachSingularValue).multiply(Vi.transpose()).scalarMultiply(eigenValue);	// shape L*,L
			singularSpectrum.setColumn(eachSingularValue, reconstruct(Xi));
		}

		return singularSpectrum;
	}

	/**
	 * Function to reconstruct the series using elementary matrix. Each value is the
	 * average of one skewed diagonal (row + column = instant).
	 * 
	 * @param elementaryMatrix
	 * @return reconstructed series
	 */
	private static double[] reconstruct(RealMatrix elementaryMatrix) {

		int embeddingDimension = elementaryMatrix.getColumnDimension();
		int dimensionCounterpart = elementaryMatrix.getRowDimension();
		// Series length is recovered as L + L* - 1, matching the original length.
		int timeSeriesLength =embeddingDimension + dimensionCounterpart - 1;	// N

		double[] diagonalAverages = new double[timeSeriesLength];
		int[] diagonalLengths = new int[timeSeriesLength];

		/*
		 * The elementary matrix spans the series along the skewed diagonals; an
		 * elementary matrix is not Hankel in general, so each diagonal is averaged.
		 */
		for (int row = 0; row < dimensionCounterpart; row++) {
			for (int column = 0; column < embeddingDimension; column++) {
				diagonalAverages[row + column] += elementaryMatrix.getEntry(row, column);
				diagonalLengths[row + column]++;
			}
		}
		for (int instant = 0; instant < timeSeriesLength; instant++)
			diagonalAverages[instant] /= diagonalLengths[instant];
		
		return diagonalAverages;
	}

}
