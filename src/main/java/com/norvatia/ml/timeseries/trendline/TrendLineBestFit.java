package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.trendline.TrendLineParameters.TrendLineModel;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Trend line is generated with a set of parameters and best fit model from set of supported models is returned
 */

public class TrendLineBestFit {

    public double[] fitEstimate(TimeSeriesData timeSeriesData) throws MLException {
        return fitEstimate(timeSeriesData, new TrendLineParameters());
    }

    public double[] fitEstimate(TimeSeriesData timeSeriesData, TrendLineParameters trendLineParameters) throws MLException {
        return fitEstimate(timeSeriesData.getList(), trendLineParameters);
    }

    public double[] fitEstimate(List<String> timeSeries) throws MLException {
        return fitEstimate(timeSeries, new TrendLineParameters());
    }

    public double[] fitEstimate(List<String> timeSeries, TrendLineParameters trendLineParameters) throws MLException {
        return fitModel(timeSeries, trendLineParameters).getEstimate();
    }

    public ModelSeries fitModel(TimeSeriesData timeSeriesData) throws MLException {
        return fitModel(timeSeriesData, new TrendLineParameters());
    }

    public ModelSeries fitModel(List<String> timeSeries) throws MLException {
        return fitModel(timeSeries, new TrendLineParameters());
    }

    public ModelSeries fitModel(TimeSeriesData timeSeriesData, TrendLineParameters trendLineParameters) throws MLException {
        return fitModel(timeSeriesData.getList(), trendLineParameters);
    }

    public ModelSeries fitModel(List<String> timeSeries, TrendLineParameters trendLineParameters) throws MLException {
        TrendLineModel[] trendLineModels = trendLineParameters.getTrendLineModels();

        if (trendLineModels.length == 1 && trendLineModels[0].equals(TrendLineModel.BEST_FIT)) {
            trendLineModels = TrendLineParameters.getTrendLineModelsWithOutBestFit();
        }

        final RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(new ArrayList<String>(timeSeries));
        return bestFitModel(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries(), trendLineModels);
    }

    public ModelSeries bestFitModel(double[] time, double[] series) throws MLException {
        return bestFitModel(time, series, TrendLineParameters.getTrendLineModelsWithOutBestFit());
    }

    /**
     * Picks the candidate with the highest positive adjusted R squared. The spectral model
     * reproduces the series exactly through all its harmonics, so no error measure can rank it
     * against the others: it is picked only when it is the one candidate asked for.
     */
    public ModelSeries bestFitModel(double[] time, double[] series, TrendLineModel[] trendLineModels) throws MLException {

        final BasicStatistics basicStatistics = new BasicStatistics(series);

        // A constant series is returned as a straight line, because ratio-based fit scores are
        // undefined without variance.
        if (basicStatistics.isZeroVariance()) {
            return new PolynomialModel().model(time, series, 1).setModel(TrendLineModel.LINEAR);
        }

        // Keyed by score; a candidate with the same score as an earlier one is dropped, so the
        // simpler model, listed first, wins a tie (a straight line is LINEAR, not a degree-1
        // POLYNOMIAL); all fits below the threshold share key 0.
        final TreeMap<Double, ModelSeries> goodnessOfFits = new TreeMap<>();
        ModelSeries modelSeries = null;
        boolean enableSpectralModel = false;

        for (TrendLineModel eachModel : trendLineModels) {
            if (eachModel.equals(TrendLineModel.SPECTRAL)) {
                enableSpectralModel = true;
            } else {
                modelSeries = fitTrendLineModel(time, series, eachModel);
                goodnessOfFits.putIfAbsent(modelSeries.positiveAdjustedRSquared(), modelSeries);
            }
        }

        if (enableSpectralModel) {
            // With no other candidate the spectral model is the only fit available
            if (goodnessOfFits.isEmpty()) {
                return new SpectralModel().model(series).setModel(TrendLineModel.SPECTRAL);
            }
        }

        if (goodnessOfFits.isEmpty()) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Could not generate appropriate trendline ", null);
        }

        return goodnessOfFits.get(goodnessOfFits.lastKey());
    }

    protected ModelSeries fitTrendLineModel(double[] time, double[] series, TrendLineModel trendLineModel) throws MLException {
        switch (trendLineModel) {
            case LINEAR:
                return new PolynomialModel().model(time, series, 1).setModel(TrendLineModel.LINEAR);
            case LOGARITHMIC:
                return new LogarithmicModel().model(time, series).setModel(TrendLineModel.LOGARITHMIC);
            case EXPONENTIAL:
                return new ExponentialModel().model(time, series).setModel(TrendLineModel.EXPONENTIAL);
            case POWER:
                return new PowerModel().model(time, series).setModel(TrendLineModel.POWER);
            case POLYNOMIAL:
                return new PolynomialModel().model(time, series).setModel(TrendLineModel.POLYNOMIAL);
            case SPECTRAL:
                return new SpectralModel().model(series).setModel(TrendLineModel.SPECTRAL);
            default:
                // BEST_FIT or any other value falls back to a full search over every concrete
                // model.
                return bestFitModel(time, series, TrendLineParameters.getTrendLineModelsWithOutBestFit());
        }
    }
}
