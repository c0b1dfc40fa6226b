package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * A two-argument operation that may refuse its input, as the parameter setters do.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {

	/**
	 * May throw the checked MLException, so a setter can refuse a value.
	 */
	void accept(T t, U u) throws MLException;
}
