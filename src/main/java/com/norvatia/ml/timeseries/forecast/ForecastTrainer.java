package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class used for training forecast model. Model is one time operation unlike
 * other ML models.
 *
 */
public class ForecastTrainer extends Trainer {

    /**
     * This method checks the validity of parameters and stores the forecast cache
     * to file. If retain parameter is not set, this function throws exception.
     *
     * @param timestamps
     * @param timeSeries
     * @param parameters
     * @param modelKey
     * @return the computed forecast
     * @throws MLException
     */
    public Forecast train(final ArrayList<Long> timestamps, final ArrayList<Double> timeSeries,
                          final ForecastParameters parameters, final ModelKey modelKey) throws MLException {

        // At least 5 points are needed; the check runs before the retain flag so malformed input
        // is rejected first.
        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);
        if (!parameters.isRetain())
            throw new MLException(StatusCode.BAD_REQUEST, "Must retain data in Train phase !", null);

        // The interval falls back to the most recurrent least gap between timestamps only when the
        // caller gave none; model, STL mode and ETS parameters are fixed here rather than taken
        // from the request.
        ForecastHandler handler = new ForecastHandler();
        Forecast forecastResult = handler.singleSeriesForecast(timestamps, timeSeries, parameters.getInterval() == null
                        ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(), true,
                parameters.getForecast(), -1, ForecastParameters.ForecastModel.ENSEMBLE_MODEL,
                ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(),
                new ETSParameters(), null, parameters.getHolidays(), parameters.getZoneId(),
                parameters.getBusinessHours());

        // Thresholds are framed onto the result before caching, so the cached forecast and the
        // returned one carry the same thresholds.
        handler.frameAdaptiveThresholds(forecastResult, parameters);
        // The cache is written only after the forecast succeeds; an exception above leaves no
        // cache file behind for this model id.
        ForecastCache forecastCache = new ForecastCache(forecastResult).setModelCheckTrack(1);
        KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), forecastCache);

        return forecastResult;
    }

    /**
     * Delete model folder.
     *
     * @param modelKey
     * @throws MLException
     */
    public void delete(final ModelKey modelKey) throws MLException {
        // Removes the whole model folder, not just the forecast cache file written by train.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelKey.getModelId()));
    }

    /***
     * Required function. Not implemented.
     */
    @Override
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
            throws MLException {
        // Returns null; callers going through the generic trainer path get no model JSON.
        return null;
    }

}
