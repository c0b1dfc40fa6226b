/*
 * Splits a series into trend, seasonal and residual parts with the STL library and forecasts by
 * extending each part on its own and then recombining them. The static components method picks an
 * STL period from the spectrum and returns the raw decomposition as JSON. The instance path
 * decomposes with the period given to the two-argument constructor, and bestSTLModel runs the
 * additive and multiplicative fits and keeps the one with the lower RMSE. The hyperparameters
 * field is shared state: the trend forecast resets it and the residual forecast adds to it, so the
 * trend must be forecast before the residual.
 */
package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.timeseries.arima.ARIMA;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.ModelSeries;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.trendline.TrendLineBestFit;
import com.norvatia.ml.timeseries.trendline.TrendLineParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.json.JSONObject;

/**
 * Performs STL decomposition and forecasting.
 */
public class STLDecomposition
{
	/**
	 * Set only by the two-argument constructor; after the no-arg constructor it stays null, so
	 * decompose throws and the model methods report their MLException.
	 */
	private StlDecomposition stl = null;
	/**
	 * Number of estimated parameters of the last trend fit plus its residual ARIMA, handed to
	 * PerformanceIndicators when a model's forecast is built.
	 */
	private int hyperparameters = 0;
	
	public STLDecomposition()
	{
	
	}
	
	/**
	 * Only frequency is used; it becomes the STL seasonal period for every decomposition done by
	 * this instance.
	 */
	public STLDecomposition(int instants, int frequency)
	{
		this.stl = new StlDecomposition(frequency);
	}
	
	/**
	 * The spectrum is taken from the detrended series when a trend is detected and from the raw
	 * series otherwise, but the decomposition itself always runs on the raw series.
	 */
	public static JSONObject components(TimeSeriesData timeSeriesData)
		throws MLException 
	{
		RefineTimeSeries refine = new RefineTimeSeries(timeSeriesData.getList());
		double[] dummyTime = refine.getDummyTime();
		double[] series = refine.getSeries();
		TrendHandler trendHandler = new TrendHandler(refine);
		FrequencyDomainOperations fDomain = trendHandler.isTrendDetected() ? 
							new FrequencyDomainOperations(trendHandler.detrend(refine.getSeries()), false) : new FrequencyDomainOperations(series, false);
		int frequency = fDomain.getFundamentalFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED);
		// A period that does not fit twice into the series is replaced by the next persistent
		// frequency searched below length/2 - 1; with 100 points a period of 50 gives 100 >= 100
		// and is replaced, while a period of 30 gives 60 < 100 and is kept.
		int stlFrequency = (frequency * 2) >= series.length ? fDomain.getNextPersistentFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED, (series.length/2) - 1) : frequency;
		StlDecomposition stl = new StlDecomposition(stlFrequency);
		// The decomposition uses the refined integer-like dummy index as time, not the real
		// timestamps, which are only echoed in the JSON.
		StlResult stlComponents = stl.decompose(dummyTime, series);
		return new JSONObject().put("frequency", stlFrequency).put("timestamps", refine.getTime()).put("series", series).put("trendComponent", stlComponents.getTrend())
				.put("seasonalComponent", stlComponents.getSeasonal()).put("residualComponent", stlComponents.getRemainder());
	}
	
	/**
	 * Determines the best STL model (Additive or multiplicative) and returns the forecasts.
	 * 
	 * @param time Time in numerical index
	 * @param series Time series
	 * @param frequency Frequency
	 * @param forecastPoints Forecast points
	 * @param lastTimestamp Last time stamp of the series
	 * @param interval Interval
	 * @param holidays Holidays
	 * @param zoneId Zone ID
	 * @param businessMinutes Business minutes
	 * @return Forecast
	 * @throws MLException, if an error occurs
	 */
	public Forecast bestSTLModel(double[] time, double[] series, int frequency, int forecastPoints,
				long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) 
			throws MLException	
	{
		// Both RMSE values start at 0 and are compared only after both models have succeeded.
		double additiveRMSE = 0, multiplicativeRMSE = 0;
		Forecast additiveStlForecast = null, multiplicativeStlForecast = null;
		
		try
		{
			// The additive model runs first; if it fails, the multiplicative result is returned
			// without any comparison.
			additiveStlForecast = additiveModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
			additiveRMSE = additiveStlForecast.getPerformanceIndicators().getRMSE();
		}
		catch (MLException aE1)
		{
			try
			{
				multiplicativeStlForecast = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
				return multiplicativeStlForecast;
			}
			catch (MLException mE1)
			{
				// Only the message of the multiplicative failure is carried on; the additive
				// failure is dropped.
				throw new MLException(mE1.getLocalizedMessage(), null);
			}
		}
		
		try
		{
			// A multiplicative failure here is rethrown, so an additive forecast that already
			// succeeded is not returned.
			multiplicativeStlForecast = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
			multiplicativeRMSE = multiplicativeStlForecast.getPerformanceIndicators().getRMSE();
		}
		catch (MLException mE1)
		{
			throw new MLException(mE1.getLocalizedMessage(), null);
		}
		
		// A tie goes to the multiplicative model: RMSEs of 2.5 and 2.5 return the multiplicative
		// forecast.
		if (additiveRMSE < multiplicativeRMSE)
		{
			return additiveStlForecast;
		}
		else
		{
			return multiplicativeStlForecast;
		}
	}
	
	/**
	 * Performs an additive STL decomposition and forecasts the series.
	 * 
	 * @param time Time in numerical index
	 * @param series Time series
	 * @param frequency Frequency
	 * @param forecastPoints Forecast points
	 * @param lastTimestamp Last time stamp of the series
	 * @param interval Interval
	 * @param holidays Holidays
	 * @param zoneId Zone ID
	 * @param businessMinutes Business minutes
	 * @return Forecast
	 * @throws MLException, if an error occurs
	 */
	public Forecast additiveModel(double[] time, double[] series, int frequency, int forecastPoints, 
				long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) 
			throws MLException	
	{
		try
		{
			StlResult stlDecomposition = stl.decompose(time, series);
			// The trend is forecast before the residual because forecastTrendComponent resets
			// hyperparameters and forecastResidualComponent adds to it. The loop below reads all
			// three arrays up to instants + forecastPoints, so each helper must return fitted
			// values followed by the forecasts.
			double[] forecastedTrendComponent = forecastTrendComponent(time, stlDecomposition.getTrend(), forecastPoints);
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), forecastPoints, frequency);
			double[] forecastedResidualComponent = forecastResidualComponent(time, stlDecomposition.getRemainder(), forecastPoints);
			int instants = time.length;
			double[] additiveModelEstimate = new double[instants + forecastPoints]; 
			int totalInstants = instants + forecastPoints;
			for (int eachInstant = 0; eachInstant < totalInstants; ++eachInstant)
			{
				// Each estimate is the plain sum of the three components, rounded to two decimals.
				additiveModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant]
								+ forecastedSeasonalComponent[eachInstant] + forecastedResidualComponent[eachInstant]);
			}
			JSONObject forecast = null;
			// With a zone, timestamps and values are laid out by the business-hour and holiday
			// utility; without one, forecasts are spaced evenly by interval.
			if (zoneId != null)
			{
				forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, additiveModelEstimate);
			}
			else
			{
				forecast = new JSONObject();
				for (int eachForecast = 0; eachForecast < forecastPoints; ++eachForecast)
				{
					// The key for forecast k is lastTimestamp + (k+1)*interval, computed in long
					// because interval is long; with 1000 and 60 the keys are 1060 and 1120,
					// taking values from index instants and instants+1.
					forecast.put(String.valueOf(lastTimestamp + ((eachForecast+1) * interval)), additiveModelEstimate[instants + eachForecast]);
				}
			}
			// The performance indicators compare the input series with the full estimate, using
			// the parameter count left by the two helper calls above.
			return new Forecast(frequency, ForecastModel.STL_MODELS, new PerformanceIndicators(series, additiveModelEstimate, true, hyperparameters),
					forecast, additiveModelEstimate)
					.setSTLForecastFitDetails(new STLForecastFitDetails(forecastedTrendComponent, forecastedSeasonalComponent, forecastedResidualComponent, STLModel.ADDITIVE));
		}
		catch (Exception aE)
		{
			// Any failure, including an MLException from a helper, is replaced by this
			// INTERNAL_SERVER_ERROR; the multiplicative path reports the same message as
			// BAD_REQUEST.
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5011, Could not decompose using STL !", null);
		}
	}
	
	/**
	 * Performs an multiplicative STL decomposition and forecasts the series.
	 * 
	 * @param time Time in numerical index
	 * @param series Time series
	 * @param frequency Frequency
	 * @param forecastPoints Forecast points
	 * @param lastTimestamp Last time stamp of the series
	 * @param interval Interval
	 * @param holidays Holidays
	 * @param zoneId Zone ID
	 * @param businessMinutes Business minutes
	 * @return Forecast
	 * @throws MLException, if an error occurs
	 */
	public Forecast multiplicativeModel(double[] time, double[] series, int frequency, int forecastPoints, 
			long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) 
			throws MLException	
	{
		try
		{
			// Decomposing the log of the series makes the components add in log space, so the
			// exponent below turns their sum into a product of factors.
			double[] logSeries = TimeSeriesUtils.findLog(series);
			StlResult stlDecomposition = stl.decompose(time, logSeries);
			double[] forecastedTrendComponent = forecastTrendComponent(time, stlDecomposition.getTrend(), forecastPoints);
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), forecastPoints, frequency);
			double[] forecastedResidualComponent = forecastResidualComponent(time, stlDecomposition.getRemainder(), forecastPoints);
			int instants = time.length;
			int totalInstants = instants + forecastPoints;
			double[] multiplicativeModelEstimate = new double[instants + forecastPoints]; 
			for (int eachInstant = 0; eachInstant < totalInstants; ++eachInstant)
			{
				// exp(t + s + r) equals e^t * e^s * e^r; with t = 2, s = 0.1 and r = 0 the
				// estimate is exp(2.1), about 8.17.
				multiplicativeModelEstimate[eachInstant] = 
									MathUtils.twoDecimalFormat(Math.exp(forecastedTrendComponent[eachInstant] + forecastedSeasonalComponent[eachInstant]
																		+ forecastedResidualComponent[eachInstant]));
			}
			JSONObject forecast = null;
			if (zoneId != null)
			{
				forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, multiplicativeModelEstimate);
			}
			else
			{
				forecast = new JSONObject();
				for (int eachForecast = 0; eachForecast < forecastPoints; ++eachForecast)
				{
					forecast.put(String.valueOf(lastTimestamp + ((eachForecast+1) * interval)), multiplicativeModelEstimate[instants + eachForecast]);
				}
			}
			// The fit details keep the components in log space and attach the log series they came
			// from.
			return new Forecast(frequency, ForecastModel.STL_MODELS, new PerformanceIndicators(series, multiplicativeModelEstimate, true, hyperparameters), 
					forecast, multiplicativeModelEstimate)
						.setSTLForecastFitDetails(new STLForecastFitDetails(forecastedTrendComponent, forecastedSeasonalComponent, forecastedResidualComponent, 
								STLModel.MULTIPLICATIVE).setLogTransformedSeries(logSeries));
		}
		catch (Exception mE)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "5011, Could not decompose using STL !", null);
		}
	}
	
	private double[] forecastTrendComponent(double[] time, double[] trendComponent, int forecastPoints) 
				throws MLException
	{
		// The trend is fitted with the regular trend-line models, excluding the best-fit option.
		// This assignment overwrites the parameter count from the previous model run instead of
		// adding to it.
		ModelSeries regressionFitModel = new TrendLineBestFit().bestFitModel(time, trendComponent, TrendLineParameters.getTrendLineModelsWithOutBestFit());
		hyperparameters = regressionFitModel.getEstimatedParametersCount();
		return regressionFitModel.predict(forecastPoints);
	}
	
	private double[] forecastSeasonalComponent(double[] seasonalComponent, int forecastPoints, int frequency) 
			throws MLException
	{
		// The fitted seasonal values are copied first, so the returned array holds the fit
		// followed by the forecasts.
		int learningSize = seasonalComponent.length;
		double[] forecast = new double[learningSize + forecastPoints];
		System.arraycopy(seasonalComponent, 0, forecast, 0, learningSize);
		for (int eachForecastPoint = 0; eachForecastPoint < forecastPoints; ++eachForecastPoint)
		{
			// Each new point repeats the value at the same phase in the first cycle; with 10
			// fitted points and a period of 4, index 10 copies index 2 and index 11 copies index
			// 3. A period of 0 throws an ArithmeticException, which the caller reports as its
			// MLException.
			forecast[learningSize + eachForecastPoint] = forecast[(learningSize + eachForecastPoint) % frequency];
		}
		// Every value, including the copied fitted part, is rounded to two decimals.
		return DoubleStream.of(forecast).map(value -> MathUtils.twoDecimalFormat(value)).toArray();
	}
	
	private double[] forecastResidualComponent(double[] time, double[] residualComponent, int forecastPoints) 
		throws MLException	
	{
		// The residual's own spectrum decides whether the ARIMA gets a seasonal control. Its lag
		// is the residual's fundamental period, which can differ from the STL period.
		FrequencyDomainOperations fDomain = new FrequencyDomainOperations(residualComponent);
		boolean isSeasonal = fDomain.isSeasonal();
		int frequency = fDomain.getFundamentalFrequency();
		ARIMAParameters arimaParameters = new ARIMAParameters();
		if (isSeasonal)
		{
			arimaParameters.setSeasonalARIMAControls(new ARIMAControls[] {new ARIMAControls().setLag(frequency)});
		}
		ARIMAFitDetails arimaFit = new ARIMA().fitARIMA(residualComponent, arimaParameters, forecastPoints);
		// The ARIMA's parameter count is added to the trend count set just before.
		hyperparameters += arimaFit.getPerformanceIndicators().getHyperparameterCount();
		return arimaFit.getForecasts();
	}
}
