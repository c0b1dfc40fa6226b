package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * <pre>
 * >>Methods:
 * 1) <u>Method</u>: preCheck<br/>
 *    <b>Purpose</b> :<br/>
 *    The input arrays must meet the following requirements: 
 *   1. Both of them must not be not null
 *   2. Atleast :MIN_SAMPLES: samples are required
 *   3. They both must be of same size
 *    <br/><br/>
 *
 * 2) <u>Method</u>: sampleCorrelationCoefficient<br/>
 *    <b>Purpose</b> :<br/>
 *    Computes a correlation coefficient that measures the effect of 
 *    a change in the value of one variable on the value of another. 
 *    Unlike population covariance, sample covariances between variables 
 *    are unique but biased (inconsistent). Unlike the population coefficient
 *    of correlation, a simple sample estimator is not available.
 *    <br/><br/>
 *
 * 3) <u>Method</u>: spearmanCorrelationCoefficient<br/>
 *    <b>Purpose</b> :<br/>
 *    +1, total positive monotonic correlation 0, no monotonic correlation 
 *    -1, total negative monotonic correlation  All the labels are assumed to be valid labels.
 *    <br/><br/>
 *
 * 4) <u>Method</u>: kendallCorrelationCoefficient<br/>
 *    <b>Purpose</b> :<br/>
 *    A "negative association" more precisely, is a pair of ranks where the ranks 
 *    disagree in the sense that one is greater in one list but less in the 
 *    other. This formally has "negative" sign. Similar for concordance/positive
 *    <br/><br/>
 *
 * 5) <u>Method</u>: pearsonCorrelationAnalysis<br/>
 *    <b>Purpose</b> :<br/>
 *    Remember, though, that the coefficient of correlation is a measure of the linear 
 *    association between two variables, It is sensitive only to a linear relationship 
 *    between two variables. If the observed data plot has a perfect curvilinear relationship, 
 *    it is quite possible for the coefficient of correlation to be zero.
 * 
 *   1. The closer r is to 1 in absolute value i.e., the closer r2 is to 1, the 
 *   	greater the linear association between the two variables 
 *   2. The closer r is to 0 or, the closer r2, is to 0, the weaker the linear 
 *   	association between the two variables
 *   3. The sign of r indicates the direction of the association: If r is positive, then the two variables have a positive linear association 
 *   4. If r is negative, then the two variables have a negative linear association
 *   
 *   A correlation coefficient of 0 indicates that there is no linear relationship
 *   between the two variables X and Y. But as we discussed before, it doesn't imply that no relationship between X and Y 
 *   </pre>
 *   
 **/

public class CorrelationAnalysis
{
	private static final int MIN_SAMPLES = 2;

	/**
	 * Pearson coefficient built from this package's running statistics. Both arrays must be
	 * non-null, hold at least two values each, and have equal length.
	 */
	public static double sampleCorrelationCoefficient( double feature1[], double feature2[] )
		throws MLException
	{
		preCheck( feature1, feature2 );

		int sampleSize = feature1.length;

		// BasicStatistics gives the sample (n - 1) standard deviation, which matches the
		// sampleSize - 1 divisor used below.
		BasicStatistics feature1Stats = new BasicStatistics( feature1 );
		BasicStatistics feature2Stats = new BasicStatistics( feature2 );

		double feature1Mean = feature1Stats.getMean();
		double feature1Stdev = feature1Stats.getStandardDeviation();
		double feature2Mean = feature2Stats.getMean();
		double feature2Stdev = feature2Stats.getStandardDeviation();

		// Zero deviation would make the coefficient undefined, so fixed values are returned
		if ( feature1Stdev == 0 && feature2Stdev == 0 )
		{
			// completely collinear
			return 1;
		}
		else if ( feature1Stdev == 0 )
		{
			// NaN
			return 0;
		}
		else if ( feature2Stdev == 0 )
		{
			// NaN
			return 0;
		}

		double corr = 0;

		for ( int eachSample = 0; eachSample < sampleSize; eachSample++ )
		{
			corr += ( ( feature1[ eachSample ] - feature1Mean ) * ( feature2[ eachSample ] - feature2Mean ) );
		}

		// Dividing the cross-product sum by (n - 1) times both sample deviations gives r in [-1,
		// 1]. For example, x = 1, 2, 3 and y = 2, 4, 6: the sum is 4, and (2 * 1 * 2) gives r = 1.
		return ( ( corr ) / ( ( sampleSize - 1 ) * feature1Stdev * feature2Stdev ) );
	}

	public static CorrelationDetails spearmanCorrelationCoefficient( double featureSet[][] )
		throws MLException
	{
		preCheck( featureSet );

		// Rows are samples and columns are features. The rank correlation is returned as a
		// PearsonsCorrelation over the ranks, so its p-values and standard errors can be derived
		// the same way as for Pearson.
		PearsonsCorrelation spearmanCorrelation = new SpearmansCorrelation( MatrixUtils
		        .createRealMatrix( featureSet ) ).getRankCorrelation();

		return new CorrelationDetails( spearmanCorrelation );
	}

	public static double[][] kendallCorrelationCoefficient( double featureSet[][] )
		throws MLException
	{
		preCheck( featureSet );

		// Kendall tau for each pair of columns. A NaN coefficient, such as one from a constant
		// column, is turned into 0.
		double[][] kendallCorrelationCoefficient = new KendallsCorrelation()
		        .computeCorrelationMatrix( featureSet ).getData();
		replaceNaNs( kendallCorrelationCoefficient );
		return kendallCorrelationCoefficient;
	}

	/**
	 * Performs no preCheck, so null, too-short or mismatched arrays surface as the library's own
	 * exceptions instead of MLException.
	 */
	public static double pearsonCorrelationCoefficient( double feature1[], double feature2[] )
	{
		return new PearsonsCorrelation().correlation( feature1, feature2 );
	}

	/**
	 * Performs no preCheck either. Rows are samples and columns are features, and the matrix
	 * result has NaNs replaced inside CorrelationDetails.
	 */
	public static CorrelationDetails pearsonCorrelationAnalysis( double featureSet[][] )
	{
		PearsonsCorrelation pearsonCorrelation = new PearsonsCorrelation( featureSet );

		return new CorrelationDetails( pearsonCorrelation );
	}

	/**
	 * Checks nulls before lengths for each array, so the first failing rule decides the message. A
	 * length mismatch is reported only after both arrays pass on their own.
	 */
	private static void preCheck( double feature1[], double feature2[] )
		throws MLException
	{
		if ( feature1 == null )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4998, feature1 is null !",
				null );
		}

		if ( feature1.length < MIN_SAMPLES )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4997, Atleast "
			        + MIN_SAMPLES + " samples required !", null );
		}

		if ( feature2 == null )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4998, feature2 is null !",
				null );
		}

		if ( feature2.length < MIN_SAMPLES )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4997, Atleast "
			        + MIN_SAMPLES + " samples required !", null );
		}

		if ( feature1.length != feature2.length )
		{
			throw new MLException( StatusCode.BAD_REQUEST,
				"4996, Dimension mismatch in feature set !", null );
		}
	}

	/**
	 * Only the first row's length is checked, so rows are assumed to be the same width. An empty
	 * first row fails here as too few features.
	 */
	private static void preCheck( double featureSet[][] )
		throws MLException
	{
		if ( featureSet == null )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4998, featureSet is null !",
				null );
		}
		if ( featureSet.length < MIN_SAMPLES )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4997, Atleast "
			        + MIN_SAMPLES + " samples required !", null );
		}
		if ( featureSet[ 0 ].length < MIN_SAMPLES )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "4997, Atleast "
			        + MIN_SAMPLES + " features required !", null );
		}
	}

	/**
	 * Replaces NaN entries in place and returns nothing, so the caller's array itself is modified.
	 */
	private static void replaceNaNs( double[] array )
	{
		for ( int eachEntry = 0; eachEntry < array.length; eachEntry++ )
		{
			if ( Double.isNaN( array[ eachEntry ] ) )
			{
				array[ eachEntry ] = 0.0;
			}
		}
	}

	private static void replaceNaNs( double[][] matrix )
	{
		for ( int eachRow = 0; eachRow < matrix.length; eachRow++ )
		{
			replaceNaNs( matrix[ eachRow ] );
		}
	}

	/**
	 * <pre>
	 * >>Properties:
	 * 1) <u>Property</u>: correlationMatrix<br/>
	 *    <b>Type</b> : double[][] <br/>
	 *    <b>Purpose</b> :<br/>
	 *     the correlationMatrix of the features taken two by two. It is symmetric , positive and semi definite , with ones on the diagonal. 
	 *     The correlation matrix involves all the correlation coefficient between variables taken two by two.
	 *      If the correlation coefficient between two variables is 0, it means that they are linearly independent, so the orthogonal projection
	 *      of one direction over the other uniquely depends on the mean. When we push this reasoning to the extreme and consider three variables 
	 *      so that the correlation matrix is zero, it means that the three variables are linearly independent. The correlation matrix particularity 
	 *      is that it is positive semi definite.
	 *    <br/><br/>
	 *
	 * 2) <u>Property</u>: pValues<br/>
	 *    <b>Type</b> : double[][] <br/>
	 *    <b>Purpose</b> :<br/>
	 *     Alpha-significance of the correlation matrix i.e. the probabilities 
	 *     that the off-diagonal entries of the correlation matrix [r.sub.ij] 
	 *     are zero. Computed by transforming [r.sub.ij] to t-scores.
	 *    <br/><br/>
	 *
	 * 3) <u>Property</u>: standardErrors<br/>
	 *    <b>Type</b> : double[][] <br/>
	 *    <b>Purpose</b> :<br/>
	 *    to know how dispersed the points are from the optimized regression line. Or close they are to the corresponding points on the line.
	 *    <br/><br/>
	 *
	 *
	 * </pre>
	 */
	public static class CorrelationDetails
	{
		private double[][] correlationMatrix = null;
		private double[][] pValues = null;
		private double[][] standardErrors = null;

		protected CorrelationDetails( double[][] correlationMatrix, double[][] pValues,
			double[][] standardErrors )
		{
			super();
			this.correlationMatrix = correlationMatrix;
			this.pValues = pValues;
			this.standardErrors = standardErrors;
		}

		protected CorrelationDetails( PearsonsCorrelation pearsonCorrelation )
		{
			// A NaN correlation, such as one from a zero-variance column, becomes 0 so consumers
			// get plain numbers.
			correlationMatrix = pearsonCorrelation.getCorrelationMatrix().getData();
			replaceNaNs( correlationMatrix );
			
			// Computing p-values needs the t-distribution. If that fails, a zero matrix of the
			// same shape keeps the result complete.
			try
			{
				pValues = pearsonCorrelation.getCorrelationPValues().getData();
				replaceNaNs( pValues );
			}
			catch ( MaxCountExceededException | NotStrictlyPositiveException pException )
			{
				// p-values could not be computed; fall back to a zero matrix
				pValues = new double[correlationMatrix.length][ correlationMatrix[0].length];
			}
			
			
			// Computed after the p-values and outside the try, so a failure here is not caught and
			// propagates to the caller.
			standardErrors = pearsonCorrelation.getCorrelationStandardErrors().getData();
			replaceNaNs( standardErrors );
		}

		/**
		 * @return the correlationMatrix
		 */
		public double[][] getCorrelationMatrix()
		{
			return correlationMatrix;
		}

		/**
		 * @return the pValues
		 */
		public double[][] getPValues()
		{
			return pValues;
		}

		/**
		 * @return the standardErrors
		 */
		public double[][] getStandardErrors()
		{
			return standardErrors;
		}

	}

}
