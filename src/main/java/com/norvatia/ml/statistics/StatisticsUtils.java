/*
 * Computes summary statistics over double arrays: means, sample standard deviations and z-score
 * standardization. Whole-array helpers use streams. The update methods fold one new value into an
 * existing mean or deviation, using the same recurrence as BasicStatistics, so a caller can keep
 * running figures without storing the data.
 */
package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.stream.DoubleStream;

public class StatisticsUtils
{
	public final static double mean( double[] inputArray )
	{
		return DoubleStream.of( inputArray ).parallel().average().getAsDouble();
	}

	public final static double updateMean( double currentValue, int previousSize,
		double previousMean )
		throws MLException
	{
		if ( previousSize < 1 )
		{
			throw new MLException( "previousSize should be atleast 1 !", null );
		}
		// For example, previousMean 4 over 2 values plus 7 gives (8 + 7) / 3 = 5.
		return ( ( previousMean * previousSize ) + currentValue ) / ( previousSize + 1 );
	}

	public final static double standardDeviation( double[] inputArray, double mean )
	{
		// Divides by n - 1, giving the sample deviation, so a single value yields 0/0, which is
		// NaN.
		return Math.sqrt( DoubleStream
		        .of( inputArray )
		        .parallel()
		        .map( value -> Math.pow( ( value - mean ), 2 ) )
		        .sum() / ( inputArray.length - 1 ) );
	}

	public final static double standardDeviation( double[] inputArray )
		throws MLException
	{
		if ( inputArray == null )
		{
			throw new MLException( "inputArray cannot be null ! ", null );
		}

		double size = inputArray.length;

		if ( size < 2 ) // naive optimization
		{
			return 0.0;
		}

		double mean = inputArray[ 0 ];
		double variance = 0;
		double previousMean = 0;
		double previousVariance = 0;

		// Each step folds in one value with the n - 1 recurrence. For {1, 3} the mean becomes 2
		// and the variance (3-2)(3-1)/1 = 2.
		for ( int index = 1; index < size; index++ )
		{
			previousMean = mean;
			previousVariance = variance;
			mean = ( ( mean * index ) + inputArray[ index ] ) / ( index + 1 );

			variance = ( ( ( index - 1 ) * previousVariance ) + ( ( inputArray[ index ] - mean ) * ( inputArray[ index ] - previousMean ) ) )
			        / index;
		}

		return Math.sqrt( variance );
	}

	public final static double updateStandardDeviation( double currentValue, int previousSize,
		double previousMean, double previousStDev )
		throws MLException
	{
		// Uses previousSize as the step index, and updateMean throws below 1. For {1, 3} (mean 2,
		// stdev √2) plus 5: (1·2 + (5-3)(5-2)) / 2 = 4, so the stdev is 2.
		return Math.sqrt( ( ( ( previousSize - 1 ) * Math.pow( previousStDev, 2 ) ) + ( ( currentValue - updateMean(
			currentValue, previousSize, previousMean ) ) * ( currentValue - previousMean ) ) )
		        / previousSize );
	}

	public static double[] normalDistribution( double[] inputArray, double mean, double stdev )
	{
		return DoubleStream.of( inputArray ).map( value -> ( value - mean ) / stdev )
		        .toArray();
	}

	public static double[] normalDistribution( double[] inputArray )
		throws MLException
	{
		BasicStatistics statistics = new BasicStatistics( inputArray );
		
		double mean = statistics.getMean();
		double stdev = statistics.getStandardDeviation();
		
		// With zero spread the caller's own array comes back unchanged rather than a new one,
		// which avoids dividing by zero.
		if(stdev == 0.0 )
		{
			return inputArray;
		}

		return DoubleStream.of( inputArray ).map( value -> ( value - mean ) / stdev )
		        .toArray();
	}

}
