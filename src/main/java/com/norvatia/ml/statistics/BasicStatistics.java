package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

/**
 * <pre>
 *
 * This is a utility to find basic statistics like 
 * 1. mean
 * 2. variance
 * 3. standard deviation
 *
 * >>Purpose:<br/>
 *   Basic statistics helps to summarize the features accurately.
 *    <br/><br/>
 *
 * >>Algorithm:  
 * 1. Calculate the running mean:
 *
 *    k1 = k
 *    k2 = k + 1
 *    Xk1 = the previous mean 
 *    Xk2 = the newer mean
 *    s = sum
 *
 *    Iterate through each training example. 
 *    <code>  
 *    Xk2 = ((Xk1*k1) + s)/k2
 *    Xk1 = Xk2     
 *    </code>
 *    Before proceeding to the next iteration.
 *    After the iteration has been completed,
 *    the final Xk2 value would be the mean of the data.
 *
 *                      S
 *                   /     \
 *     Xk2 =       ((Xk1*k1)+s)
 *              <------------------->   
 *                        k2
 *            
 *    *******        *******    
 *    *    *         *     *                       
 *    * Xk1 *         * Xk2 *   
 *    *    *         *     *             S = (Xk1*k + Xk2)
 *    *k1= k**> (+) **k2 = k+1***     
 *    *__*____*     *__*____*                             . . .
 *                        |
 *                       [ ]      <-- this is added to + and stored in S
 *                        |      
 *                       Xk      <-- this is the data to be added to the mean
 * 
 *
 * 2. Calculate the running variance:
 *
 *    Vk1 = The older variance
 *    Vk2 = The newer variance
 *    Mk1 = The older mean
 *    Mk2 = The newer mean            
 * 
 *    The newer variance formula:
 *    <code>
 *     ------------------------------------------------------
 *    |                                                      |
 *    |       (k-1) * Vk-1 + (Xk - Mk)*(Xk - Mk-1)          |
 *    |  Vk = -------------------------------------          |
 *    |                      k                               |
 *    |                                                      |
 *    |_____________________________________________________ |
 *
 *    </code>
 *
 * Instead of storing Xk for all values of `k` (sample size) and iterating through
 * them creating a separate table that would consume lot of unwanted space, a constant buffer
 * to hold previous statistics information is used.
 *
 *
 * >>Properties:
 * 1) <u>Property</u>: mean
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the mean of the inputArray.
 *
 * 2) <u>Property</u>: variance
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :<br/>
 *     To hold the variance of the inputArray.
 *
 * 3) <u>Property</u>: population
 *    <b>Type</b> : integer <br/>
 *    <b>Purpose</b> :<br/>
 *     To hold the number of iteratons done so far in stats calculation.
 *
 * </pre>
 */

public class BasicStatistics implements Serializable
{
	private static final long serialVersionUID = 1L;

	// number of iterations performed
	private int population;
	/**
	 * Holds the running mean. The variance next to it is the sample (n - 1) variance, not the
	 * population variance.
	 */
	private double mean;
	private double variance;

	public BasicStatistics()
	{
		
	}
	
	/**
	 * Computes mean and variance in one pass with the running update. For 2, 4, 6 the steps are:
	 * mean 3 and variance 2 after the second value, then mean 4 and variance (1*2 + 2*3)/2 = 4,
	 * which is the sample variance.
	 */
	public BasicStatistics( double[] inputArray ) throws MLException
	{
		if ( inputArray == null )
		{
			throw new MLException( "inputArray cannot be null ! " , null );
		}
		if ( inputArray.length == 0 )
		{
			throw new MLException( "inputArray is empty ! " , null );
		}
		population = inputArray.length;

		if ( population == 1 )
		{
			this.mean = inputArray[ 0 ];
			this.variance = 0;
		}

		// Both the single-value case and the general case start from the first element with zero
		// variance. With one element the loop does not run, so the mean is that element and the
		// variance is 0.
		this.mean = inputArray[ 0 ];
		variance = 0;
		double  previousMean = 0, previousVariance = 0 ;

		for ( int index = 1; index < population; index++ )
		{
			previousMean = mean;
			previousVariance = variance;

			// Rescales the old mean by its count before adding the new value. Index is the count
			// already folded in, and index + 1 is the new count.
			mean = ( ( mean * index ) + inputArray[ index ] ) / ( index + 1 );

			// The two residuals use the new and the old mean. Their product is the exact increment
			// for the sum of squares, and dividing by index keeps the n - 1 denominator.
			variance = ( ( ( index - 1 ) * previousVariance ) + ( ( inputArray[ index ] - mean )
			        * ( inputArray[ index ] - previousMean ) ) ) / index;
		}
	}

	/**
	 * Folds one more value into the existing statistics without keeping the data. The population
	 * must be at least 1 beforehand, because the variance divides by the old population.
	 */
	public void updateStatistics( double currentValue )
	{
		double previousMean = this.mean;
		mean = ( ( this.mean * population ) + currentValue ) / ( population + 1 );
		// Uses the mean before and after the update, in the same way as the constructor loop. The
		// population is only incremented after both values are computed.
		variance = ( ( ( population - 1 ) * variance ) + ( ( currentValue - mean ) * ( currentValue - previousMean ) ) )
		        / population;

		population++;
	}

	public double getUpperThreshold( double severityFactor )
	{
		// For mean 10, standard deviation 2 and severityFactor 3, this gives 16. Getting the lower
		// threshold with the same values gives 4.
		return mean + ( severityFactor * getStandardDeviation() );
	}

	public double getLowerThreshold( double severityFactor )
	{
		return mean - ( severityFactor * getStandardDeviation() );
	}

	public double getMean()
	{
		return mean;
	}

	public double getVariance()
	{
		return variance;
	}

	public double getStandardDeviation()
	{
		return Math.sqrt( variance );
	}

	public boolean isZeroVariance()
	{
		// Uses exact equality, so a variance that is tiny but nonzero from rounding counts as
		// nonzero.
		if ( variance == 0.0 )
		{
			return true;
		}
		return false;
	}
}
