package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.function.Atan2;
import org.apache.commons.math3.complex.Complex;

/**
 * This class serves some high level data transformational purpose required by
 * various algorithms , which are not standard to be used and integrated as
 * methods.
 */
public class TransformationUtils {

	/**
	 * This Method returns the Amplitude of particular Frequency from its Imaginary
	 * Complex Coefficient.
	 * 
	 * @param complexCoefficient
	 * @return
	 * @throws MLException
	 */
	public static double amplitude(Complex complexCoefficient) throws MLException {

		if (complexCoefficient.isInfinite() || complexCoefficient.isNaN())
			throw new MLException(" Amplitude approaching infinity ! ", null);

		return Math.sqrt(Math.pow(complexCoefficient.getReal(), 2) + Math.pow(complexCoefficient.getImaginary(), 2));
	}

	/**
	 * This Method returns the Phase Angle of particular Frequency from its
	 * Imaginary Complex Coefficient.
	 * 
	 * @param complexCoefficient
	 * @return
	 * @throws MLException
	 */
	public static double phase(Complex complexCoefficient) throws MLException {

		if (complexCoefficient.isInfinite() || complexCoefficient.isNaN())
			throw new MLException("Phase approaching infinity !", null);

		// Argument order is (y, x), giving the angle in the range -pi to pi.
		return new Atan2().value(complexCoefficient.getImaginary(), complexCoefficient.getReal());
	}

	/**
	 * This method converts Time Series values from normal form to Complex Rectangular Fourier Form, where Coeffcient 
	 * of the Cos part will be the value itself and Coefficient of Sin part will be zero . 
	 * ( Re + Im )
	 * 
	 * @param  timeseries
	 * @return
	 * @throws MLException
	 */
	public static double[] rectangularForm(double[] timeseries) throws MLException {

		if (timeseries == null || timeseries.length == 0)
			throw new MLException(" Given timeseries has no instants recorded ! ", null);

		int seriesLength = timeseries.length;
		double[] complexTimeseries = new double[seriesLength * 2];
		Arrays.fill(complexTimeseries, 0D);
		for (int index = 0; index < seriesLength; index++)
			complexTimeseries[index * 2] = timeseries[index];
		return complexTimeseries;
	}

	/**
	 * This method converts Frequency Values from Rectangular Form, given as the Real
	 * part ( value in Cosine part ) interleaved with the Imaginary part ( value in
	 * Sine part ) for each value, to the magnitude of each pair.
	 * 
	 * @param rectangularForm
	 * @return
	 * @throws MLException
	 */
	public static double[] normalForm(double[] rectangularForm) throws MLException {
		int rectangularFormLength = rectangularForm.length;

		// Input must be interleaved real and imaginary pairs, so an odd length cannot be split.
		if (rectangularFormLength % 2 != 0)
			throw new MLException(" Inappropriate frequency domain ! ", null);

		int seriesLength = rectangularFormLength / 2;
		double[] numericSeries = new double[seriesLength];
		for (int index = 0; index < seriesLength; index++)
			numericSeries[index] = Math.sqrt(Math.pow(rectangularForm[index * 2], 2) + Math.pow(rectangularForm[(index * 2) + 1], 2));
		return numericSeries;
	}
	
	/**
	 * This method returns the original positions of the elements ordered by
	 * descending value.
	 * 
	 * @param array
	 * @return
	 * @throws MLException 
	 */
	public static int[] getIndicesOfSortedArray(double[] array) throws MLException {
		if(array == null || array.length == 0)
			throw new MLException(" Given array has no elements to sort ! ", null);
		
		int length = array.length;
		
		// The sort is ascending and stable, so after the reverse the largest value comes first and
		// tied values appear in reverse index order.
		List<Integer> sortedIndices = IntStream.range(0, length).boxed()
				.sorted((i, j) -> Double.compare(array[i], array[j]))
				.collect(Collectors.toList());

		Collections.reverse(sortedIndices);
		
		return sortedIndices.stream().mapToInt(Integer::intValue).toArray();
	}
	

	/**
	 * This method rounds off the doubles in the given list to integers and
	 * removes the duplicates.
	 * 
	 * @param doubleList
	 * @return
	 * @throws MLException
	 */
	public static int[] roundOffToDistinctIntegers(List<Double> doubleList) throws MLException {
		if (!Utils.hasValue(doubleList))
			throw new MLException(" List does not contain any values to round off ! ", null);

		// distinct keeps the first occurrence, so the output follows the input order. Math.round
		// rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
		return doubleList.stream()
				.mapToInt(doubleValue -> (int) Math.round(doubleValue))
				.distinct()
				.toArray();
	}
}
