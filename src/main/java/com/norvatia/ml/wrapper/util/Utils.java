package com.norvatia.ml.wrapper.util;

import java.util.List;

/**
 * General checks shared by the algorithms.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * @return true when the text is neither null nor blank
	 */
	public static boolean hasValue(String value) {
		// Blank means empty or whitespace only, so "  " has no value.
		return value != null && !value.isBlank();
	}

	/**
	 * @return true when the list is neither null nor empty
	 */
	public static boolean hasValue(List<?> values) {
		return values != null && !values.isEmpty();
	}
}
