package com.norvatia.ml.wrapper.api.query;

/**
 * Answer of an algorithm.
 */
public interface QueryResponse {

	/**
	 * Declared as Object, so callers print or cast the result.
	 */
	Object toJSON();
}
