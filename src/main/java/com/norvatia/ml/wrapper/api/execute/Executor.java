package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Base of the algorithms that a host runs on data in one call.
 */
public abstract class Executor {

	/**
	 * The entry a host calls: runs the pre-execution step, then the algorithm.
	 *
	 * @return the algorithm's response
	 */
	public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		// Both steps receive the same data, parameters and model type. An MLException from the
		// pre-execution step stops the call before the algorithm runs.
		preExecutorProcess(data, algorithmParameters, modelType);
		return executeAlgorithm(data, algorithmParameters, modelType);
	}

	protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException;

	protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException;
}
