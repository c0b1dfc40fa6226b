package com.norvatia.ml.wrapper.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.stream.DoubleStream;

/**
 * Arithmetic helpers shared by the algorithms.
 */
public class MathUtils {

	private MathUtils() {
	}

	/**
	 * Arithmetic mean; NaN for an empty array.
	 */
	public static double mean(double[] values) {
		return DoubleStream.of(values).average().orElse(Double.NaN);
	}

	/**
	 * Rounds half up to 2 decimals. NaN and infinities are returned as they are.
	 */
	public static double twoDecimalFormat(double value) {
		return round(value, 2);
	}

	public static double fourDecimalFormat(double value) {
		return round(value, 4);
	}

	/**
	 * Rounds every element to 4 decimals into a new array.
	 */
	public static double[] fourDecimalFormat(double[] values) {
		// Returns a new array and leaves the input unchanged.
		return DoubleStream.of(values).map(MathUtils::fourDecimalFormat).toArray();
	}

	private static double round(double value, int decimals) {
		// BigDecimal.valueOf throws on NaN and infinities, so they return before it.
		if (!Double.isFinite(value)) {
			return value;
		}
		// valueOf uses the double's shortest decimal text, so 2.675 becomes 2.68, not the 2.67 its
		// binary value would give.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
