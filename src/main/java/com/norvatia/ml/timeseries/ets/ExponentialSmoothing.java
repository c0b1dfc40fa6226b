/*
 * Fits exponential-smoothing (ETS) models to a series and forecasts past its end, either with one
 * named model or by trying several and keeping the one with the lowest RMSE. bestFitETS checks the
 * supplied coefficients against the model list, then calls fitUsingESModel once per model.
 * fitUsingESModel fixes the trend and season types and the neutral values a model does not use,
 * fills missing starters from the estimate helpers, hands any missing smoothing coefficients to
 * ParameterOptimizer, and then runs the recursion. The protected forecastByETS runs the level,
 * trend and seasonal recursion over the series and the forecast horizon, and the private overload
 * rounds the result and wraps it in ETSFitDetails. Each step reads and writes one ETSParameters
 * object, so starters must be set before the optimizer and the recursion read them.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import static com.norvatia.ml.timeseries.ets.ETSParameters.DAMPED_TREND_MODELS;
import static com.norvatia.ml.timeseries.ets.ETSParameters.SEASONAL_MODELS;
import static com.norvatia.ml.timeseries.ets.ETSParameters.TREND_MODELS;
import static com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType.ADDITIVE;
import static com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType.MULTIPLICATIVE;
import static com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel.*;
import static com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER.DAMPENING_COEFFICIENT;
import static com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER.LEVEL_SMOOTHING_COEFFICIENT;
import static com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER.SEASONAL_SMOOTHING_COEFFICIENT;
import static com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER.TREND_SMOOTHING_COEFFICIENT;

/**
 * Has no fields; all state travels in the ETSParameters argument, which the fitting methods change
 * in place through its setters.
 */
public class ExponentialSmoothing {

    /**
     * The returned array holds series.length + forecastPoints values: the fitted values for the
     * observed instants, followed by the forecasts.
     */
    public double[] bestFitEstimate(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
        return bestFitETS(series, parameters, forecastPoints).getEstimate();
    }

    /**
     * With several models, the checks below only require that each supplied coefficient suits at
     * least one listed model. Per-model relevance checks are then switched off, and a model whose
     * fit throws MLException is skipped; other exceptions propagate. Returns null when every model
     * throws or no fit reports an RMSE below positive infinity.
     */
    public ETSFitDetails bestFitETS(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
        ETSModel[] models = parameters.getModels();
        // A single model is fitted on the caller's own parameters with every relevance check on,
        // so the starters and coefficients it estimates are written back into that object.
        if (models.length == 1)
            return fitUsingESModel(series, parameters, models[0], forecastPoints, true);

        HashSet<ETSModel> modelsSet = new HashSet<>();
        for (ETSModel eachModel : models) {
            modelsSet.add(eachModel);
        }

        // A supplied trend, seasonal or dampening coefficient is refused only when no listed model
        // belongs to TREND_MODELS, SEASONAL_MODELS or DAMPED_TREND_MODELS respectively.
        boolean applicable = false;
        if (parameters.getTrendSmoothingCoefficient() != null) {
            for (ETSModel eachModel : models) {
                if (TREND_MODELS.contains(eachModel)) {
                    applicable = true;
                }
            }
            if (!applicable)
                throw new MLException(StatusCode.BAD_REQUEST, "4075, trendSmoothingCoefficient not applicable !", null);
        }

        // applicable is reset before each check, so one coefficient's result does not carry over
        // to the next.
        applicable = false;
        if (parameters.getSeasonalSmoothingCoefficient() != null) {
            for (ETSModel eachModel : models) {
                if (SEASONAL_MODELS.contains(eachModel)) {
                    applicable = true;
                }
            }
            if (!applicable)
                throw new MLException(StatusCode.BAD_REQUEST, "4076, seasonalSmoothingCoefficient not applicable !", null);
        }

        applicable = false;
        if (parameters.getDampeningCoefficient() != null) {
            for (ETSModel eachModel : models) {
                if (DAMPED_TREND_MODELS.contains(eachModel)) {
                    applicable = true;
                }
            }
            if (!applicable)
                throw new MLException(StatusCode.BAD_REQUEST, "4077, dampeningCoefficient not applicable !", null);
        }

        // Starting at positive infinity lets the first finite RMSE win. The strict comparison
        // keeps the earlier model on a tie, and a NaN RMSE never wins.
        double rmse = Double.POSITIVE_INFINITY;
        ETSFitDetails etsFitDetails = null, eachFitDetails = null;
        int frequency = parameters.getFrequency();
        for (ETSModel eachModel : models) {
            try {
                // The frequency is written on the shared parameters before the copy is built, so
                // seasonal models get the real season length and the others get 0. With 0, the
                // starter-length check and the seasonal slots stay out of the way. fitUsingESModel
                // calls its setters on the new ETSParameters built here, not on parameters.
                parameters.setFrequencyInternally(SEASONAL_MODELS.contains(eachModel) ? frequency : 0);
                eachFitDetails = fitUsingESModel(series, new ETSParameters(parameters), eachModel, forecastPoints, false);
            } catch (MLException exception) {
            }

            // eachFitDetails is not cleared when a fit throws, so after a failure it still holds
            // the previous result. That result has already set rmse, and the strict > keeps it
            // from being chosen again.
            if (eachFitDetails != null && rmse > eachFitDetails.getPerformanceIndicators().getRMSE()) {
                rmse = eachFitDetails.getPerformanceIndicators().getRMSE();
                etsFitDetails = eachFitDetails;
            }
        }
        return etsFitDetails;
    }

    /**
     * Prepares parameters for one model and fits it. With the flag set, inputs the model cannot
     * use are refused with BAD_REQUEST. Then unused components are pinned to neutral values (trend
     * 0, dampening 1, seasonal coefficient 0), missing starters are estimated from the series, and
     * each still-null smoothing coefficient is listed for ParameterOptimizer. The optimizer
     * receives this same object after those steps. forecastByETS unboxes every coefficient, so
     * none may be null when it runs.
     */
    private ETSFitDetails fitUsingESModel(double[] series, ETSParameters parameters, ETSModel model, int forecastPoints,
                                          boolean throwModelParameterRelevanceExceptions) throws MLException {
        int frequency = parameters.getFrequency();
        // The recursion copies one supplied starter per season position.
        if (parameters.getSeasonalStarters() != null && parameters.getSeasonalStarters().length < frequency)
            throw new MLException(StatusCode.BAD_REQUEST, "4089, seasonStarters incompatible with given frequency !", null);
        // Stays empty when the caller supplied every coefficient the model uses, and then the
        // optimizer is not run.
        ArrayList<MODEL_PARAMETER> toBeOptimized = new ArrayList<>();
        switch (model) {
            case SIMPLE_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getTrendSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4090, trendSmoothingCoefficient not required for SIMPLE_ES !", null);
                    if (parameters.getTrendStarter() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4091, trendStarter not required for SIMPLE_ES !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4092, seasonalSmoothingCoefficient not required for SIMPLE_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4093, seasonalStarters not required for SIMPLE_ES !", null);
                    if (parameters.getDampeningCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4094, dampeningCoefficient not required for SIMPLE_ES !", null);
                }

                // With trend and seasonal terms pinned to 0, dampening to 1 and frequency 0, the
                // recursion reduces to level[t] = a*y[t-1] + (1-a)*level[t-1], where a is the
                // level coefficient.
                parameters.setTrendType(ADDITIVE)
                        .setSeasonType(ADDITIVE)
                        .setTrendSmoothingCoefficient(0.0)
                        .setTrendStarter(0.0)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                        .setDampeningCoefficient(1.0)
                ;

                // The level starter defaults to the series mean. It must be in place before the
                // optimizer and the recursion read it.
                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

                if (parameters.getLevelSmoothingCoefficient() == null) {
                    toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);
                    // Only the level coefficient can be missing for this model, so the optimizer
                    // runs only when it is null.
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);
                }

                // After optimizing, the trend starter is reset to 0 and the seasonal starters to
                // {1.0}. With frequency 0 the recursion copies none of these starters, so the
                // seasonal terms stay 0.
                parameters.setTrendStarter(0.0)
                        .setSeasonalStarters(new double[]{1.0});

                return forecastByETS(series, forecastPoints, parameters, SIMPLE_ES);
            case BROWNS_LINEAR_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4095, seasonalSmoothingCoefficient not required for BROWNS_LINEAR_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4096, seasonalStarters not required for BROWNS_LINEAR_ES !", null);
                    if (parameters.getDampeningCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4097, dampeningCoefficient not required for BROWNS_LINEAR_ES !", null);
                }

                parameters.setTrendType(ADDITIVE)
                        .setSeasonType(ADDITIVE)
                        .setTrendSmoothingCoefficient(0.0)
                        .setTrendStarter(0.0)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                        .setDampeningCoefficient(1.0)
                ;

                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

                // Only the level coefficient is optimized, while the trend coefficient is still
                // pinned at 0 from the step above.
                if (parameters.getLevelSmoothingCoefficient() == null)
                    toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

                if (!toBeOptimized.isEmpty())
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

                // The pinning above set the trend coefficient to 0.0, so this test passes and the
                // level coefficient is copied into it. The level and trend recursions then share
                // one smoothing coefficient.
                if (parameters.getTrendSmoothingCoefficient() != null)
                    parameters.setTrendSmoothingCoefficient(parameters.getLevelSmoothingCoefficient());

                if (parameters.getTrendStarter() == null)
                    parameters.setTrendStarter(estimateTrendStarter(series));

                return forecastByETS(series, forecastPoints, parameters, BROWNS_LINEAR_ES);
            case HOLTS_ADDITIVE_DOUBLE_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4095, seasonalSmoothingCoefficient not required for HOLTS_ADDITIVE_DOUBLE_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4096, seasonalStarters not required for HOLTS_ADDITIVE_DOUBLE_ES !", null);
                    if (parameters.getDampeningCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4097, dampeningCoefficient not required for HOLTS_ADDITIVE_DOUBLE_ES !", null);
                }

                parameters.setTrendType(ADDITIVE)
                        .setSeasonType(ADDITIVE)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                        .setDampeningCoefficient(1.0)
                ;

                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

                // The trend starter is element 1 of a simple regression over the whole series; the
                // additive recursion adds it to the level as the step per instant.
                if (parameters.getTrendStarter() == null)
                    parameters.setTrendStarter(estimateTrendStarter(series));

                // Only coefficients left null go into the list; supplied ones are not handed to
                // the optimizer.
                if (parameters.getLevelSmoothingCoefficient() == null)
                    toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

                if (parameters.getTrendSmoothingCoefficient() == null)
                    toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

                if (!toBeOptimized.isEmpty())
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

                return forecastByETS(series, forecastPoints, parameters, HOLTS_ADDITIVE_DOUBLE_ES);
            // Multiplicative trend: the trend is a ratio applied to the level, starting at the
            // growth ratio.
            case HOLTS_MULTIPLICATIVE_DOUBLE_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4098, seasonalSmoothingCoefficient not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4099, seasonalStarters not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !", null);
                    if (parameters.getDampeningCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4100, dampeningCoefficient not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !", null);
                }

                parameters.setTrendType(MULTIPLICATIVE)
                        .setSeasonType(ADDITIVE)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                        .setDampeningCoefficient(1.0)
                ;

                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

                // The level starter is passed in, so it must be set first. For example, a
                // regression step of 2 and a mean of 100 give a starting trend ratio of 1.02.
                if (parameters.getTrendStarter() == null)
                    parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

                if (parameters.getLevelSmoothingCoefficient() == null)
                    toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

                if (parameters.getTrendSmoothingCoefficient() == null)
                    toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

                if (!toBeOptimized.isEmpty())
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

                return forecastByETS(series, forecastPoints, parameters, HOLTS_MULTIPLICATIVE_DOUBLE_ES);
            case HOLTS_ADDITIVE_DAMPED_TREND_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4101, seasonalSmoothingCoefficient not required for HOLTS_ADDITIVE_DAMPED_TREND_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4102, seasonalStarters not required for HOLTS_ADDITIVE_DAMPED_TREND_ES !", null);
                }

                // Unlike the undamped models, dampening is not pinned to 1 here, so a supplied
                // value is kept and a missing one is optimized along with the others.
                parameters.setTrendType(ADDITIVE)
                        .setSeasonType(ADDITIVE)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                ;

                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

                if (parameters.getTrendStarter() == null)
                    parameters.setTrendStarter(estimateTrendStarter(series));

                if (parameters.getLevelSmoothingCoefficient() == null)
                    toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

                if (parameters.getTrendSmoothingCoefficient() == null)
                    toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

                if (parameters.getDampeningCoefficient() == null)
                    toBeOptimized.add(DAMPENING_COEFFICIENT);

                if (!toBeOptimized.isEmpty())
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

                return forecastByETS(series, forecastPoints, parameters, HOLTS_ADDITIVE_DAMPED_TREND_ES);
            case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES:
                if (throwModelParameterRelevanceExceptions) {
                    if (parameters.getFrequency() >= 2)
                        throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                    if (parameters.getSeasonalSmoothingCoefficient() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4103, seasonalSmoothingCoefficient not required for HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES !", null);
                    if (parameters.getSeasonalStarters() != null)
                        throw new MLException(StatusCode.BAD_REQUEST, "4104, seasonalStarters not required for HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES !", null);
                }

                parameters.setTrendType(MULTIPLICATIVE)
                        .setSeasonType(ADDITIVE)
                        .setSeasonalSmoothingCoefficient(0.0)
                        .setSeasonalStarters(null)
                ;

                if (parameters.getLevelStarter() == null)
                    parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

                if (parameters.getTrendSmoothingCoefficient() == null)
                    toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

                if (parameters.getDampeningCoefficient() == null)
                    toBeOptimized.add(DAMPENING_COEFFICIENT);

                if (!toBeOptimized.isEmpty())
                    new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES);
			case SIMPLE_ADDITIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					// Seasonal models need at least two season positions. With the flag off, as in
					// bestFitETS, a smaller frequency reaches estimateSeasonalStarters, which then
					// returns null.
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getTrendSmoothingCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4105, trendSmoothingCoefficient not required for SIMPLE_ADDITIVE_SEASON_ES !", null);
					if (parameters.getTrendStarter() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4106, trendStarter not required for SIMPLE_ADDITIVE_SEASON_ES !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4107, dampeningCoefficient not required for SIMPLE_ADDITIVE_SEASON_ES !", null);
				}

				parameters.setTrendType(ADDITIVE)
						.setSeasonType(ADDITIVE)
						.setTrendSmoothingCoefficient(0.0)
						.setTrendStarter(0.0)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				// Default starters are per-position averages of each full season divided by that
				// season's mean, one per season position.
				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, SIMPLE_ADDITIVE_SEASON_ES);
			case SIMPLE_MULTIPLICATIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getTrendSmoothingCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4108, trendSmoothingCoefficient not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !", null);
					if (parameters.getTrendStarter() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4109, trendStarter not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4110, dampeningCoefficient not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !", null);
				}

				// Only the season type differs from the additive case; the same ratio starters
				// from estimateSeasonalStarters are used.
				parameters.setTrendType(ADDITIVE)
						.setSeasonType(MULTIPLICATIVE)
						.setTrendSmoothingCoefficient(0.0)
						.setTrendStarter(0.0)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, SIMPLE_MULTIPLICATIVE_SEASON_ES);
			case HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4111, dampeningCoefficient not required for HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES !", null);
				}

				// The trend and seasonal coefficients are left unpinned. Only dampening is fixed
				// at 1, so the trend enters the recursion undamped.
				parameters.setTrendType(ADDITIVE)
						.setSeasonType(ADDITIVE)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateTrendStarter(series));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
			case HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4112, dampeningCoefficient not required for HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES !", null);
				}

				parameters.setTrendType(ADDITIVE)
						.setSeasonType(MULTIPLICATIVE)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateTrendStarter(series));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);
			case HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4113, dampeningCoefficient not required for HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES !", null);
				}

				parameters.setTrendType(MULTIPLICATIVE)
						.setSeasonType(ADDITIVE)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
			case HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
					if (parameters.getDampeningCoefficient() != null)
						throw new MLException(StatusCode.BAD_REQUEST, "4114, dampeningCoefficient not required for HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES !", null);
				}

				parameters.setTrendType(MULTIPLICATIVE)
						.setSeasonType(MULTIPLICATIVE)
						.setDampeningCoefficient(1.0)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);
			case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
				}

				// Only the component types are fixed here; every coefficient, dampening included,
				// is kept if supplied or optimized if null.
				parameters.setTrendType(ADDITIVE)
						.setSeasonType(ADDITIVE)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateTrendStarter(series));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (parameters.getDampeningCoefficient() == null)
					toBeOptimized.add(DAMPENING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
			case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
				}

				parameters.setTrendType(ADDITIVE)
						.setSeasonType(MULTIPLICATIVE)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateTrendStarter(series));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (parameters.getDampeningCoefficient() == null)
					toBeOptimized.add(DAMPENING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
			case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
				}

				parameters.setTrendType(MULTIPLICATIVE)
						.setSeasonType(ADDITIVE)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (parameters.getDampeningCoefficient() == null)
					toBeOptimized.add(DAMPENING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
			case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:
				if (throwModelParameterRelevanceExceptions) {
					if (frequency < 2)
						throw new MLException(StatusCode.BAD_REQUEST, "4125, frequency is required !", null);
				}

				parameters.setTrendType(MULTIPLICATIVE)
						.setSeasonType(MULTIPLICATIVE)
				;

				if (parameters.getLevelStarter() == null)
					parameters.setLevelStarter(estimateLevelStarter(series));

				if (parameters.getTrendStarter() == null)
					parameters.setTrendStarter(estimateMultiplicativeTrendStarter(series, parameters.getLevelStarter()));

				if (parameters.getSeasonalStarters() == null)
					parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

				if (parameters.getLevelSmoothingCoefficient() == null)
					toBeOptimized.add(LEVEL_SMOOTHING_COEFFICIENT);

				if (parameters.getTrendSmoothingCoefficient() == null)
					toBeOptimized.add(TREND_SMOOTHING_COEFFICIENT);

				if (parameters.getSeasonalSmoothingCoefficient() == null)
					toBeOptimized.add(SEASONAL_SMOOTHING_COEFFICIENT);

				if (parameters.getDampeningCoefficient() == null)
					toBeOptimized.add(DAMPENING_COEFFICIENT);

				if (!toBeOptimized.isEmpty())
					new ParameterOptimizer(toBeOptimized, parameters).optimize(series);

				return forecastByETS(series, forecastPoints, parameters, HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

			// A model not handled above is forecast with level coefficient 0, so level[t] =
			// level[t-1] + 0 stays at the level starter and the estimate is flat; the result is
			// labelled SIMPLE_ES. No level starter is estimated here, so it must already be set.
			default:
				parameters.setTrendType(ADDITIVE)
						.setSeasonType(ADDITIVE)
						.setLevelSmoothingCoefficient(0.0)
						.setTrendSmoothingCoefficient(0.0)
						.setTrendStarter(0.0)
						.setSeasonalSmoothingCoefficient(0.0)
						.setSeasonalStarters(null)
						.setDampeningCoefficient(1.0)
				;

				return forecastByETS(series, forecastPoints, parameters, SIMPLE_ES);
		}
	}

	/**
	 * Runs the recursion, then passes every finite value through MathUtils.twoDecimalFormat and
	 * replaces NaN or infinite values with 0. A diverging fit therefore yields zeros rather than
	 * non-finite estimates. The ETSFitDetails keeps the series, the cleaned estimate, the four
	 * coefficients and the model label, and bestFitETS ranks fits by the RMSE it reports.
	 */
	private ETSFitDetails forecastByETS(double[] series, int forecastPoints, ETSParameters parameters, ETSModel etsModel) throws MLException {
		double[] estimate = forecastByETS(series, parameters, forecastPoints);
		estimate = DoubleStream.of(estimate)
				.map(value -> {
					if (Double.isFinite(value)) {
						value = MathUtils.twoDecimalFormat(value);
					} else {
						value = 0d;
					}
					return value;
				})
				.toArray();
		return new ETSFitDetails(series, estimate,
				parameters.getLevelSmoothingCoefficient(),
				parameters.getTrendSmoothingCoefficient(),
				parameters.getSeasonalSmoothingCoefficient(),
				parameters.getDampeningCoefficient(),
				etsModel
		);
	}

	/**
	 * Runs the ETS recursion over series.length + forecastPoints instants. The state at instant t
	 * is built from the value at t-1 and the state at t-1, so estimate[t] is a one-step-ahead fit
	 * for observed instants and a forecast beyond them. Every coefficient and both starters are
	 * unboxed, so each must be non-null; only the seasonal starters may be null.
	 */
	protected double[] forecastByETS(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
		int frequency = parameters.getFrequency();

		int seriesLength = series.length;
		int totalLength = seriesLength + forecastPoints;

		double levelSmoothingCoefficient = parameters.getLevelSmoothingCoefficient();
		double trendSmoothingCoefficient = parameters.getTrendSmoothingCoefficient();
		double seasonalSmoothingCoefficient = parameters.getSeasonalSmoothingCoefficient();
		double dampeningCoefficient = parameters.getDampeningCoefficient();

		Double levelStarter = parameters.getLevelStarter();
		Double trendStarter = parameters.getTrendStarter();
		double[] seasonStarters = parameters.getSeasonalStarters();

		ETSParameters.ComponentType trendType = parameters.getTrendType();
		ETSParameters.ComponentType seasonType = parameters.getSeasonType();

		// A frequency of -1 is treated as 0, so the starter copy below gets a non-negative length
		// and no season slots are reserved.
		if (frequency == -1) {
			frequency = 0;
		}

		double[] level = new double[totalLength];
		double[] trend = new double[totalLength];
		double[] seasonality = new double[totalLength];
		double[] estimate = new double[totalLength];
		// extendedSeries starts as a copy of the series. From series.length on, the loop writes
		// each estimate into it, so later forecast steps treat earlier forecasts as observations.
		double[] extendedSeries = new double[totalLength];

		System.arraycopy(series, 0, extendedSeries, 0, seriesLength);

		// initialize
		level[0] = levelStarter;
		trend[0] = trendStarter;
		// Slot k holds the seasonal value of instant k. The first `frequency` slots hold the
		// starters and are never updated, because the seasonal update only writes the slot of an
		// observation made after a full season. seasonStarters must have at least `frequency`
		// elements.
		if (seasonStarters != null)
			System.arraycopy(seasonStarters, 0, seasonality, 0, frequency);

		// A zero seasonal starter counts as 1 in this instant-0 value, which is replaced by the
		// level starter before returning.
		if (seasonType.equals(ETSParameters.ComponentType.MULTIPLICATIVE)) {
			double multiplicativeSeasonality = seasonality[0] == 0d ? 1d : seasonality[0];
			if (trendType.equals(ETSParameters.ComponentType.MULTIPLICATIVE))
				estimate[0] = level[0] * trend[0] * multiplicativeSeasonality;
			else
				estimate[0] = (level[0] + trend[0]) * multiplicativeSeasonality;
		} else {
			if (trendType.equals(ETSParameters.ComponentType.MULTIPLICATIVE))
				estimate[0] = (level[0] * trend[0]) + seasonality[0];
			else
				estimate[0] = level[0] + trend[0] + seasonality[0];
		}

		// Holds the seasonal value one season before the observation at instant-1:
		// seasonality[instant - 1 - frequency]. Before a full season has passed, it is neutral: 1
		// for multiplicative seasons and 0 for additive ones.
		double previousSeasonComponent = 1d;
		// Worked case with frequency 4 at instant 6: seasonSlot is 2, and previousSeasonComponent
		// is seasonality[1], the starter for the position of y[5]. The level is updated from y[5]
		// with that component removed, seasonality[5] is then written from y[5] and the new level,
		// and the estimate uses seasonality[2].
		for (int instant = 1; instant < totalLength; instant++) {
			// The estimate takes the latest seasonal value of its own season position: the
			// starter in the first season, else the value one season back.
			int seasonSlot = instant >= frequency ? instant - frequency : instant;
			if (seasonType.equals(ETSParameters.ComponentType.MULTIPLICATIVE)) {
				// A stored seasonal value of 0 is read as 1, so the level update never divides by
				// zero here.
				previousSeasonComponent = instant > frequency ? seasonality[instant - 1 - frequency] == 0d ? 1d : seasonality[instant - 1 - frequency] : 1d;
				if (trendType.equals(ETSParameters.ComponentType.MULTIPLICATIVE)) {
					// Multiplicative trend: the previous trend ratio raised to the dampening
					// coefficient scales the previous level. With dampening 1, level 100 and trend
					// 1.02, the prior part is 102.
					level[instant] = (levelSmoothingCoefficient * extendedSeries[instant - 1] / previousSeasonComponent)
							+ ((1 - levelSmoothingCoefficient) * level[instant - 1] * Math.pow(trend[instant - 1], dampeningCoefficient));
					// The new trend blends the level ratio level[t]/level[t-1] with the damped
					// previous ratio. A previous level of 0 makes that ratio non-finite.
					trend[instant] = (trendSmoothingCoefficient * level[instant] / level[instant - 1])
							+ ((1 - trendSmoothingCoefficient) * (Math.pow(trend[instant - 1], dampeningCoefficient)));
					// The seasonal value of the observation at t-1 is written only once a full
					// season of slots exists. It is written after level[t] because it divides by
					// that new level.
					if (instant > frequency)
						seasonality[instant - 1] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant]
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;

					estimate[instant] = level[instant] * trend[instant] * seasonality[seasonSlot];
					// Past the observed data, the estimate stands in for the missing observation
					// that the next instant reads.
					if (instant >= seriesLength)
						extendedSeries[instant] = estimate[instant];
				} else {
					// Additive trend: the damped step trend*phi is added to the previous level.
					// For example, level 100, trend 2 and phi 0.9 give 101.8 before blending.
					level[instant] = (levelSmoothingCoefficient * extendedSeries[instant - 1] / previousSeasonComponent)
							+ (1 - levelSmoothingCoefficient) * (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);
					trend[instant] = (trendSmoothingCoefficient * (level[instant] - level[instant - 1]))
							+ (1 - trendSmoothingCoefficient) * trend[instant - 1] * dampeningCoefficient;
					if (instant > frequency)
						seasonality[instant - 1] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant]
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;

					estimate[instant] = (level[instant] + trend[instant]) * seasonality[seasonSlot];
					if (instant >= seriesLength)
						extendedSeries[instant] = estimate[instant];
				}
			} else {
				// Before a full season, the additive neutral value 0 is used. The non-seasonal
				// models run with an additive season, seasonal coefficient 0 and frequency 0, so
				// each seasonal write below is 0·(...) + 1·0 and every seasonal term stays 0.
				previousSeasonComponent = instant > frequency ? seasonality[instant - 1 - frequency] : 0d;
				if (trendType.equals(ETSParameters.ComponentType.MULTIPLICATIVE)) {
					level[instant] = (levelSmoothingCoefficient * (extendedSeries[instant - 1] - previousSeasonComponent))
							+ ((1 - levelSmoothingCoefficient) * level[instant - 1] * Math.pow(trend[instant - 1], dampeningCoefficient));
					trend[instant] = (trendSmoothingCoefficient * level[instant] / level[instant - 1])
							+ (1 - trendSmoothingCoefficient) * (Math.pow(trend[instant - 1], dampeningCoefficient));
					if (instant > frequency)
						seasonality[instant - 1] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant])
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;

					estimate[instant] = level[instant] * trend[instant] + seasonality[seasonSlot];
					if (instant >= seriesLength)
						extendedSeries[instant] = estimate[instant];
				} else {
					level[instant] = (levelSmoothingCoefficient * (extendedSeries[instant - 1] - previousSeasonComponent))
							+ (1 - levelSmoothingCoefficient) * (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);
					trend[instant] = (trendSmoothingCoefficient * (level[instant] - level[instant - 1]))
							+ (1 - trendSmoothingCoefficient) * trend[instant - 1] * dampeningCoefficient;
					// Additive seasonality stores the difference between the observation and the
					// new level, not a ratio.
					if (instant > frequency)
						seasonality[instant - 1] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant])
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;

					estimate[instant] = level[instant] + trend[instant] + seasonality[seasonSlot];
					if (instant >= seriesLength)
						extendedSeries[instant] = estimate[instant];
				}
			}
		}
		// The first returned value is always the level starter, whatever was computed for instant
		// 0 above.
		estimate[0] = levelStarter;
		return estimate;
	}

	/**
	 * Fills the missing level, trend and seasonal starters on parameters in one pass.
	 * fitUsingESModel only refuses a starter array shorter than the frequency, but this method
	 * requires exactly frequency seasonal starters. With a frequency of at least 2, it takes the
	 * trend starter from season-to-season differences instead of a regression.
	 */
	private void initializeStarters(double[] series, ETSParameters parameters) throws MLException {
		int frequency = parameters.getFrequency();
		if (frequency == -1)
			frequency = 0; // Just to avoid the java.base/java.lang.
		// ArrayIndexOutOfBoundsException: arraycopy: length -1 is negative

		if (parameters.getLevelStarter() == null)
			parameters.setLevelStarter(estimateLevelStarter(series));

		if (parameters.getTrendStarter() == null)
			parameters.setTrendStarter(frequency < 2 ? estimateTrendStarter(series) : estimateTrendStarter(series, frequency));

		double[] seasonStarters = parameters.getSeasonalStarters();
		if (seasonStarters != null) {
			if (seasonStarters.length != frequency) {
				throw new MLException(StatusCode.BAD_REQUEST, "4089, seasonStarters incompatible with given frequency !", null);
			}
		}

		// estimateSeasonalStarters returns null for a frequency below 2, so the starters stay null
		// in that case.
		if (seasonStarters == null) {
			parameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));
		}
	}

	/**
	 * Uses MathUtils.mean over the whole observed series.
	 */
	private double estimateLevelStarter(double[] series) {
		return MathUtils.mean(series);
	}

	/**
	 * Takes element 1 of the array that TimeSeriesUtils.simpleRegression returns; the
	 * additive-trend models add this value to the level at each step.
	 */
	private double estimateTrendStarter(double[] series) throws MLException {
		return TimeSeriesUtils.simpleRegression(series)[1];
	}

	/**
	 * A multiplicative trend is a growth ratio: one plus the regression's step over the level
	 * starter. A ratio of 0 would make every later level collapse.
	 */
	private double estimateMultiplicativeTrendStarter(double[] series, double levelStarter) throws MLException {
		return 1 + estimateTrendStarter(series) / levelStarter;
	}

	/**
	 * Averages the change from the first season to the second over every position, then divides by
	 * frequency again to get a per-instant step. For frequency 4 and series
	 * 10,12,14,16,18,20,22,24, each of the four differences is 8, and the sum 32 over 16 gives 2,
	 * the per-instant rise.
	 */
	private double estimateTrendStarter(double[] series, int frequency) throws MLException {
		if (frequency < 2)
			throw new MLException("Frequency should be atleast 3", null);

		// The loop reads indices up to 2*frequency - 1, so two full seasons are required; any
		// later data is ignored.
		if (series.length < frequency * 2)
			throw new MLException("Atleast 2 seasons required to smoothen", null);

		double trendStarter = 0d;
		for (int eachIndex = 0; eachIndex < frequency; eachIndex++) {
			trendStarter += series[frequency + eachIndex] - series[eachIndex];
		}

		return trendStarter / (frequency * frequency);
	}

	/**
	 * Builds one row per full season, dividing each value by its season's mean, and returns the
	 * column means as one starter per season position. For frequency 2 and series 2,6,4,12, the
	 * season means are 4 and 8, both rows are [0.5, 1.5], and the starters are [0.5, 1.5]. The
	 * same ratio starters are returned for additive-season and multiplicative-season models.
	 */
	private double[] estimateSeasonalStarters(double[] series, int frequency) throws MLException {
		if (frequency < 2)
			return null;

		// Integer division drops any trailing partial season. A series shorter than one season
		// gives 0 rows, and is refused.
		final int seasons = series.length / frequency;
		if (seasons == 0)
			throw new MLException("Atleast 1 season required to smoothen", null);

		RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);
		RealVector eachSeason = null;
		List<Double> seasonAverages = new ArrayList<>();
		for (int season = 0; season < seasons; season++) {
			eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(series, season * frequency, (season * frequency) + frequency));
			seasonAverages.add(MathUtils.mean(eachSeason.toArray()));
		}

		// If any season mean is exactly 0, the division is skipped for every season. The
		// zero-filled matrix is left as created, and every starter comes out 0.
		if (!seasonAverages.contains(0d)) {
			double seasonAverage = 0;
			for (int season = 0; season < seasons; season++) {
				eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(series, season * frequency, (season * frequency) + frequency));
				seasonAverage = seasonAverages.get(season);
				trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonAverage));
			}
		}

		// Column k collects position k of every season, so its mean is the starter for season
		// position k.
		double[] seasonStarters = new double[frequency];
		for (int eachSeasonStarter = 0; eachSeasonStarter < frequency; eachSeasonStarter++) {
			seasonStarters[eachSeasonStarter] = MathUtils.mean(trajectory.getColumnVector(eachSeasonStarter).toArray());
		}
		return seasonStarters;
	}

}
