/*
 * Runs an incremental forecast against a cached model. It loads the ForecastCache saved under the
 * model id, joins its refined history with newly supplied points, and refits through
 * ForecastHandler. When the tracker kept in the cache reaches modelCheck, it re-detects trend and
 * seasonality and switches to the ensemble model; otherwise it reuses the cached trend,
 * seasonality, frequency and model. When retain is set, the result becomes the new cache, trimmed
 * to the window, so each call depends on the state left by the one before.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ForecastQuery extends Query
{
	/**
	 * Requires a saved cache with a non-empty refined series. The caller's timestamp and value
	 * lists are modified: each gains the cached last point at index 0.
	 */
	public Forecast query(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters, ModelKey modelKey) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 1);
		
		ForecastCache forecastCache = fetchModel(modelKey);
		
		//Refined series
		double[] oldRefinedSeries = forecastCache.getRefinedSeries();
		int forecastDimension =  parameters.getForecast();
		int historyDimension = oldRefinedSeries.length;
		int modelCheck =  parameters.getModelCheck();
		long lastTimestamp = forecastCache.getLastTimestamp();
		long interval = forecastCache.getInterval();
		
		
		// Seeds the new points with the cache's last timestamp and refined value, so refinement
		// starts from where the stored history ends.
		timestamps.add(0, lastTimestamp);
		timeSeries.add(0, oldRefinedSeries[historyDimension-1]);

		RefineTimeSeries refine = new RefineTimeSeries(timestamps, timeSeries, interval);
		lastTimestamp = refine.getLastTimestamp();
		double[] recentDummyTime = refine.getDummyTime();
		double[] recentRefinedSeries =  refine.getSeries();
		
		int recentDimension = recentDummyTime.length;
		// The cached last value is counted once: the copy below takes every old value but the
		// last, which was the first point handed to refinement. For example, 100 cached values and
		// 4 refined recent values give 99 + 4 = 103.
		int currentDimension = (historyDimension-1) + recentDimension;
		
		double[] combinedDummyTime = new double[currentDimension];
		double[] combinedSeries = new double[currentDimension];
		
		for(int eachDummyTime = 0; eachDummyTime < currentDimension; ++eachDummyTime)
		{
			//starting from 1
			combinedDummyTime[eachDummyTime] =  eachDummyTime + 1;
		}
		
		System.arraycopy(oldRefinedSeries, 0, combinedSeries, 0, historyDimension - 1);
		System.arraycopy(recentRefinedSeries, 0, combinedSeries, historyDimension - 1, recentDimension);
		
		//Other fields grouped
		boolean hasTrend = forecastCache.hasTrend();
		boolean isSeasonal = forecastCache.isSeasonal();
		int frequency = forecastCache.getFrequency();
		int compatibleFrequency =  frequency;
		int modelCheckTracker = forecastCache.getModelCheckTrack();
		ForecastParameters.ForecastModel forecastModel = forecastCache.getForecastModel();
		FrequencyDomainOperations fDomain = null;
		
		// Pre-increment, then an equality test. With the tracker at 6 and modelCheck at 7, this
		// call remodels and resets the tracker to 1, so the next remodel comes six retained
		// queries later.
		if(++modelCheckTracker == modelCheck)
		{
			// Re-model step
			TrendHandler trendHandler = new TrendHandler(combinedSeries);
			hasTrend = trendHandler.isTrendDetected();
			fDomain =
				hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(combinedSeries), false) : new FrequencyDomainOperations(combinedSeries, false);
			isSeasonal = fDomain.isSeasonal();
			if(isSeasonal)
			{
				frequency = fDomain.getFundamentalFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED);
				// A frequency whose double reaches the series length is replaced by the next
				// persistent one, with (currentDimension / 2) - 1 as the upper argument. With 30
				// points and frequency 15, 30 >= 30, so 14 is passed.
				compatibleFrequency = frequency * 2 >= currentDimension ? fDomain.getNextPersistentFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED, ((currentDimension / 2) - 1)) : frequency;
			}
			forecastModel = ForecastParameters.ForecastModel.ENSEMBLE_MODEL;
			modelCheckTracker = 1;
		}
		
		ForecastHandler handler = new ForecastHandler();
		// Always uses STL COMPETE with fresh default OLS and ETS parameters; the model choices in
		// parameters are not consulted here. fDomain is null unless this call remodelled.
		Forecast forecastResult = handler.model(
							combinedDummyTime,
							combinedSeries,
							hasTrend,
							isSeasonal,
							forecastDimension,
							true,
							compatibleFrequency,
							lastTimestamp,
							interval,
							forecastModel,
							ForecastParameters.STLModel.COMPETE,
							new OLSRegressionParameters(),
							new ETSParameters(),
							null,
							fDomain,
							null,
							null,
							null
				)
							.setHasTrend(hasTrend)
							.setIsSeasonal(isSeasonal)
							.setLastTimestamp(lastTimestamp)
							.setInterval(interval)
							.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
		
		handler.frameAdaptiveThresholds(forecastResult, parameters);
		
		// With retain off, no cache is written, so the next query starts again from the same
		// stored history and tracker.
		if (parameters.isRetain())
		{
			ForecastCache model = new ForecastCache(forecastResult).setModelCheckTrack(modelCheckTracker);
			
			double[] trimRefinedSeries = model.getRefinedSeries();

			int window = parameters.getWindow();
			int dimension = trimRefinedSeries.length;
			
			// Trim Refined timeSeries to window size if learning size is more
			if (window < dimension)
			{
				// Keeps the newest window values: with window 1000 and 1003 values, indices 3 to
				// 1002 are kept.
				trimRefinedSeries = Arrays.copyOfRange(trimRefinedSeries, dimension - window, dimension);
				model.setRefinedSeries(trimRefinedSeries);
			}
			
			// Composed Cache Model store
			KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), model);
		}
		
		return forecastResult;
	}
	
	public ForecastCache fetchCache(ModelKey modelKey) throws MLException
	{
		return fetchModel(modelKey);
	}
	
	/**
	 * Throws BAD_REQUEST when no cache object is read for the model id.
	 */
	private ForecastCache fetchModel(ModelKey modelKey) throws MLException
	{
		ForecastCache forecastCache = KryoWrapper.fileToObject(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), ForecastCache.class);
		
		if (forecastCache== null)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "Model not available !", null);
		}
		
		return forecastCache;
	}
	
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException
	{
		return null;
	}
}
