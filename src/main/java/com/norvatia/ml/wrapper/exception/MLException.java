package com.norvatia.ml.wrapper.exception;

/**
 * Checked exception raised by every algorithm of the library. The message carries the refusal
 * code where one applies, such as "4010, Forecast points cannot be less than or equal to zero !".
 */
public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message and cause go to Exception unchanged. A null cause is allowed.
	 */
	public MLException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param statusCode whether the caller's input was refused or the algorithm failed
	 */
	public MLException(StatusCode statusCode, String message, Throwable cause) {
		super(message, cause);
	}
}
