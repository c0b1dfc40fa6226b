package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Runs forecasting through the generic Executor contract.
 */
public class ForecastExecutor extends Executor {

	/**
	 * Typed entry point. A new ForecastHandler is created for each call, so no state carries over
	 * between calls.
	 */
	public QueryResponse executeAlgorithm(TimeSeriesData data, ForecastParameters forecastParameters) throws MLException {
		return new ForecastHandler().forecast(data, forecastParameters);
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		// Unchecked casts: this throws ClassCastException unless the data is TimeSeriesData and
		// the parameters are ForecastParameters.
		return new ForecastHandler().forecast((TimeSeriesData) data, (ForecastParameters) algorithmParameters);
	}

	/**
	 * Pre-execution step; forecasting needs none.
	 * 
	 * @param data Input data in the form of {@link Data}
	 * @param algorithmParameters Algorithm specific parameters
	 * @param modelType Model type
	 * @throws MLException Exception
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		
	}

}
