package com.norvatia.ml.wrapper.exception;

/**
 * Status of a failed request: the caller's input was refused, or the algorithm itself failed.
 */
public enum StatusCode {
	/**
	 * FileUtils and KryoWrapper raise INTERNAL_SERVER_ERROR when a store or delete fails.
	 */
	BAD_REQUEST, INTERNAL_SERVER_ERROR
}
