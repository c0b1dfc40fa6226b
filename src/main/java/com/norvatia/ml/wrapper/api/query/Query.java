/*
 * Declares the one hook a stored-model query implements: from query parameters, the algorithm's
 * parameters and the storage of the model, it produces a response.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Base of the queries on a stored model.
 */
public abstract class Query {

	protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException;
}
