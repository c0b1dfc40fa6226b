/*
 * Produces forecasts for one or more numeric time series, given either as "timestamp,value,..."
 * rows or as parallel timestamp and value lists. The public forecast overloads validate or default
 * the per-series settings and then call singleSeriesForecast for each series. singleSeriesForecast
 * refines the series, detects trend, and confirms or searches for a seasonal frequency. It then
 * hands off to model(), which runs STL, ETS, ARIMA, frequency-domain, regression or an ensemble
 * that keeps whichever of two candidates has the lower RMSE. Each model helper keys its future
 * values by lastTimestamp + k*interval, or passes them to business-hour/holiday handling when a
 * zone is given. The class holds no fields, but it changes the ETS, ARIMA and regression parameter
 * objects passed to it, and postProcess rewrites forecast JSON in place.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMA;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forecast a time series
 *
 */
public class ForecastHandler {
	/**
	 * Get Forecast for series
	 * @param data - Series data, each element separated by comma
	 * @param parameters - ForecastParameters
	 * @return QueryResult - Result from forecast analysis
	 * @throws MLException
	 */
	public QueryResult forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException {
		// Copies the wrapped list into an ArrayList so the row-based overload can parse it; each
		// element is expected to be a timestamp followed by one comma-separated value per series.
		return forecast(new ArrayList<String>(data.getList()), parameters);
	}
	
	/**
	 * Splits rows into one value list per column and checks or defaults every per-column setting
	 * array against the column count. Each column is then forecast independently; an MLException
	 * in one column becomes that column's result entry instead of aborting the others.
	 */
	public QueryResult forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException {
		int instants = data.size();
		// Rejects short inputs before any parsing, so later indexing of data.get(0) and the
		// interval search always have rows to work with.
		if( instants < ForecastParameters.MIN_LEARNING_SIZE ) {
			throw new MLException(StatusCode.BAD_REQUEST, " Atleast 5 past instants are required to forecast ! ", null);
		}
		
		// The column count comes from the first row alone; for example "1000,3.2,7" gives 2
		// series. Later rows with a different field count are treated as missing for every column.
		int columnsToForecast = data.get(0).split(",").length - 1; // Skipping first timestamp column
		if (columnsToForecast < 1) {
			throw new MLException(StatusCode.BAD_REQUEST, " Invalid format ! Timestamp followed by series is accepted !", null);
		}
		
		boolean[] validateFrequencies = parameters.getValidateFrequencies();
		int[] frequencies = parameters.getFrequencies();
		ForecastModel[] forecastModels = parameters.getForecastModels();
		STLModel[] stlModels = parameters.getSTLModels();
		ETSParameters[] etsParameters = parameters.getETSParameters();
		ARIMAParameters[] arimaParameters = parameters.getARIMAParameters();
		
		// Validate permissions and assign defaults
		if (validateFrequencies == null) {
			validateFrequencies = new boolean[columnsToForecast];
			Arrays.fill(validateFrequencies, true);
		} else if (validateFrequencies.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Frequency validation permissions and columns to be forecasted ! ", null);
		} else if (frequencies == null) {
			throw new MLException(StatusCode.BAD_REQUEST, " Specify frequencies to grant validation permissions ! ", null);
		}
		
		// Assign default frequencies
		if (frequencies == null) {
			frequencies = new int[columnsToForecast];
			Arrays.fill(frequencies, -1);
		} else if (frequencies.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Frequencies and columns to be forecasted ! ", null);
		}
		
		// Assign default forecast model
		if (forecastModels == null) {
			forecastModels = new ForecastModel[columnsToForecast];
			Arrays.fill(forecastModels, ForecastModel.ENSEMBLE_MODEL);
		} else if (forecastModels.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Forecast models and columns to be forecasted ! ", null);
		}
		
		// Assign default STL models
		if (stlModels == null) {
			stlModels = new STLModel[columnsToForecast];
			Arrays.fill(stlModels, STLModel.COMPETE);
		} else if (stlModels.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - STL models and columns to be forecasted ! ", null);
		}
		
		// Assign default ETS parameters
		if (etsParameters == null) {
			etsParameters = new ETSParameters[columnsToForecast];
			for(int eachColumnToForecast=0;eachColumnToForecast<columnsToForecast;eachColumnToForecast++) {
				etsParameters[eachColumnToForecast] = new ETSParameters();
			}
		} else if (etsParameters.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - ETS parameters and columns to be forecasted ! ", null);
		}
		
		// Assign default ARIMA parameters
		if (arimaParameters == null) {
			arimaParameters = new ARIMAParameters[columnsToForecast];
			for(int eachColumnToForecast=0;eachColumnToForecast<columnsToForecast;eachColumnToForecast++) {
				arimaParameters[eachColumnToForecast] = new ARIMAParameters();
			}
		} else if (arimaParameters.length != columnsToForecast) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - ARIMA parameters and columns to be forecasted ! ", null);
		}
		
		// Temporary variables
		long currentInterval = 0l;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();
		// Counts how often each gap between consecutive timestamps occurs, so the dominant
		// sampling interval can be chosen after parsing.
		HashMap<Long, Integer> intervals = new HashMap<>();
		
		// Assigning columnar series separately
		for(int eachColumn=0;eachColumn<columnsToForecast;eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}
		
		for(int eachInstant=0;eachInstant<instants;eachInstant++) {
			// A non-numeric timestamp makes Long.parseLong throw NumberFormatException, which is
			// not an MLException and is not caught per column.
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			
			// Gaps start from the second row. For example, timestamps 0, 60, 120, 240 give counts
			// {60: 2, 120: 1}.
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
            	if (intervals.containsKey(currentInterval)) {
            		intervals.put(currentInterval, intervals.get(currentInterval) + 1);
            	} else {
            		intervals.put(currentInterval, 1);
            	}
			}
			
			// A field is parsed only when the row has exactly the expected field count and the
			// field has a value; otherwise null is stored, so every column list keeps one entry
			// per timestamp.
			for(int eachColumn=1;eachColumn<=columnsToForecast;eachColumn++) {
				if (eachDataPoint.length == columnsToForecast+1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}
		
		// Removes the zero gap produced by duplicate timestamps so it can never be picked as the
		// interval.
		intervals.remove(0l);
		// Inverts the map to count -> interval so the TreeMap orders by frequency of occurrence.
		// When two intervals have the same count, the one visited later in HashMap order
		// overwrites the other.
		TreeMap<Integer, Long> recurrentIntervals = new TreeMap<>();
		for(long eachInterval: intervals.keySet()) {
			recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
		}
		
        // lastKey is the highest count, so with the example above the interval is 60. If every
        // timestamp is equal the map is empty, and lastKey throws NoSuchElementException.
        long interval = recurrentIntervals.get(recurrentIntervals.lastKey());
		
		// Horizon, holidays, zone and business hours apply to every column alike.
		int forecast = parameters.getForecast();
		String holidays = parameters.getHolidays();
		ZoneId zoneId = parameters.getZoneId();
		String businessHours = parameters.getBusinessHours();
		
		JSONArray forecastResults = new JSONArray();
		Forecast predictions = null;
		
		// Running algorithm for all columnar series separately and aggregating results 
		for(int eachColumn=0;eachColumn<columnsToForecast;eachColumn++) {
			try {
				// Passes fresh copies of the timestamps and the column, and a new
				// OLSRegressionParameters, so nothing one column's run changes can reach the next
				// column.
				predictions = singleSeriesForecast(
						new ArrayList<Long>(timestamps),
						new ArrayList<Double>(separateColumns.get(eachColumn)),
						interval,
						validateFrequencies[eachColumn],
						forecast,
						frequencies[eachColumn],
						forecastModels[eachColumn],
						stlModels[eachColumn],
						new OLSRegressionParameters(),
						etsParameters[eachColumn],
						arimaParameters[eachColumn],
						holidays,
						zoneId,
						businessHours
				);
				
				// Clamps and rounds the forecast JSON in place before it is serialised into the
				// result.
				postProcess(predictions.getForecast(), parameters);
				
				// Results are keyed by the 1-based column number as a string, for example "1" for
				// the first value column.
				forecastResults.put(new JSONObject().put(String.valueOf(eachColumn+1), predictions.toJSON()));
			} catch(MLException exception) {
				forecastResults.put(new JSONObject().put(String.valueOf(eachColumn+1), exception.getLocalizedMessage()));
			}
		}
		
		
		return new QueryResult().setForecasts(forecastResults);
	}
	
	/**
	 * Walks forecast steps 1..n, rebuilding each key as lastTimestamp + k*interval. It clamps and
	 * rounds the point forecast and builds lower/upper bounds per confidence level from the margin
	 * at index k-1. getDouble throws JSONException if a forecast key is not of that form.
	 */
	protected void frameAdaptiveThresholds(Forecast forecastResult, ForecastParameters parameters) throws MLException {
		boolean suppressNegatives = parameters.isSuppressNegatives();
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		
		long lastTimestamp = forecastResult.getLastTimestamp();
		long interval = forecastResult.getInterval();
		
		// Count and percentage imply conflicting clamping rules, so both flags together are
		// rejected.
		if (isCount && isPercentage) {
			throw new MLException(StatusCode.BAD_REQUEST, " Metric can either be a count or a percentage, but not both !", null);
		}
		
		// Gathering required parameters
		JSONObject forecasts = forecastResult.getForecast();
		JSONObject predictionMargins = forecastResult.getPerformanceIndicators().getFlatPredictionMargins();
		
		// Temporary variables
		JSONObject adaptiveThresholds = new JSONObject();
		JSONObject eachInstantThresholds = null;
		// The number of steps is taken from the number of forecast entries, so the margin arrays
		// must hold at least that many values per confidence level.
		int forecastDimension = forecasts.length();
		String eachResultantTimestamp = null;
		double eachPrediction = 0.0;
		double eachInterval = 0.0;
		double processedPrediction = 0.0;
		double lower = 0.0;
		double upper = 0.0;
		for(int eachPoint=1;eachPoint<=forecastDimension;eachPoint++) {
			// For example, lastTimestamp 1000, interval 60 and step 2 give the key "1120".
			eachResultantTimestamp = String.valueOf(lastTimestamp + interval*eachPoint);
			eachPrediction = forecasts.getDouble(eachResultantTimestamp);
			processedPrediction = eachPrediction;
			
			// Suppressing negatives
			if(suppressNegatives) {
				processedPrediction = eachPrediction<0?0:eachPrediction;
			}
			
			// Suppressing negatives if count
			if (isCount) {
				processedPrediction = eachPrediction<0?0:eachPrediction;
			}
			
			// Suppressing % higher than 100 when given as percentage
			if(isPercentage) {
				processedPrediction = eachPrediction>100?100:((eachPrediction<-100)?-100:eachPrediction);
			}
			
			// Math.round returns a long that is widened back to double, so integer output is still
			// stored as a JSON number like 4.0.
			processedPrediction = reportAsInteger?(Math.round(processedPrediction)):MathUtils.twoDecimalFormat(processedPrediction);
			forecasts.put(eachResultantTimestamp, processedPrediction);
			
			eachInstantThresholds = new JSONObject();
			// predictionMargins maps each confidence level to an array of half-widths, one per
			// forecast step; the band is centred on the unclamped eachPrediction.
			for(String eachConfidenceLevel: predictionMargins.keySet()) {
				eachInterval = predictionMargins.getJSONArray(eachConfidenceLevel).getDouble(eachPoint-1);
				lower = eachPrediction - eachInterval;
				upper = eachPrediction + eachInterval;
				
				// Suppressing negatives
				if (suppressNegatives) {
					lower=(lower<0?0:lower);
					upper=(upper<0?0:upper);
				}
				
				// Suppressing negatives if count
				if (isCount) {
					lower=lower<0?0:lower;
				}
				
				// Suppressing % higher than 100 when given as percentage
				if(isPercentage) {
					lower = lower>100?100:(lower<0?0:lower);
					upper = upper>100?100:upper;
				}
				
				// Flooring the lower bound and ceiling the upper bound widens the band outward;
				// for example 3.2..7.6 becomes 3..8.
				if (reportAsInteger) {
					lower = Math.floor(lower);
					upper = Math.ceil(upper);
				} else {
					lower = MathUtils.twoDecimalFormat(lower);
					upper = MathUtils.twoDecimalFormat(upper);
				}
					
				// Each confidence level maps to an object with "l" for the lower and "u" for the
				// upper bound.
				eachInstantThresholds.put(eachConfidenceLevel, 
					new JSONObject()
						.put("l", lower)
						.put("u", upper)
				);
			}
			adaptiveThresholds.put(eachResultantTimestamp, eachInstantThresholds);
		}
		
		forecastResult.setForecast(forecasts).setAdaptiveThresholds(adaptiveThresholds);
		
		// Marks the thresholds as worth using only when the refined history's standard deviation
		// is above the configured cut-off; a flat series therefore leaves the flag false.
		forecastResult.setConsiderAdaptiveThresholds(new BasicStatistics(forecastResult.getRefinedSeries()).getStandardDeviation() > parameters.getStdevCutOff());
	}
	
	/**
	 * Get forecast for time series
	 * @param timestamps - ArrayList of timestamps in unix
	 * @param timeSeries - ArrayList of series
	 * @param forecastPoints - Forecast points
	 * @return Forecast - Result from forecasting
	 * @throws MLException
	 */
	public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int forecastPoints) throws MLException {
		// Uses the most recurrent smallest gap as the interval and runs the ensemble with
		// frequency search enabled. The ensemble path never reads arimaParameters, and a null zone
		// keeps plain timestamp keys.
		return singleSeriesForecast(
				timestamps,
				timeSeries,
				RefineTimeSeries.mostRecurrentLeastInterval(timestamps),
				true,
				forecastPoints,
				-1,
				ForecastModel.ENSEMBLE_MODEL,
				STLModel.COMPETE,
				new OLSRegressionParameters(),
				new ETSParameters(),
				null,
				null,
				null,
				null
		);
	}
	
	/**
	 * Get forecast for time series
	 * @param timestamps - ArrayList of timestamps in unix
	 * @param timeSeries - ArrayList of series
	 * @param interval - Interval between timestamps
	 * @param forecastPoints - Forecast points
	 * @return Forecast - Result from forecasting
	 * @throws MLException
	 */
	public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, int forecastPoints) throws MLException {
		// Same defaults as the overload above, but the caller supplies the interval instead of
		// having it inferred from the timestamps.
		return singleSeriesForecast(
				timestamps,
				timeSeries,
				interval,
				true,
				forecastPoints,
				-1,
				ForecastModel.ENSEMBLE_MODEL,
				STLModel.COMPETE,
				new OLSRegressionParameters(),
				new ETSParameters(),
				null,
				null,
				null,
				null
		);
	}
	
	/**
	 * Get forecast for time series
	 * @param timestamps - ArrayList of timestamps in unix
	 * @param timeSeries - ArrayList of series
	 * @param parameters - ForecastParameters
	 * @return Forecast - Result from forecasting
	 * @throws MLException
	 */
	public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters) throws MLException {
		// Single-series entry with strict cross-checks: every parameter array may hold at most one
		// entry, and settings that belong to a model other than the chosen one are rejected.
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);
		
		boolean[] validateFrequency = parameters.getValidateFrequencies();
		int[] frequency = parameters.getFrequencies();
		
		// A validation permission needs exactly one explicit frequency to validate against.
		if(frequency != null && frequency.length > 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "4030, Only one major frequency is accepted !", null);
		}
		
		if (validateFrequency != null) {
			if (validateFrequency.length > 1) {
				throw new MLException(StatusCode.BAD_REQUEST, "4031, Only one permission is accepted !", null);
			} else if (frequency == null || frequency.length != 1) {
				throw new MLException(StatusCode.BAD_REQUEST, "4032, Validate permission cannot be given when frequency is not specified !", null);
			}
		}
		
		ForecastModel[] forecastModel = parameters.getForecastModels();
		STLModel[] stlModel = parameters.getSTLModels();
		OLSRegressionParameters[] regressionParameters = parameters.getRegressionParameters();
		ETSParameters[] etsParameters = parameters.getETSParameters();
		ARIMAParameters[] arimaParameters = parameters.getARIMAParameters();
		
		// Each case allows only the parameters of its own model. Any other model's parameters, as
		// a single non-null entry, or any STL model for non-STL choices, cause a 4xxx error.
		if (forecastModel != null) {
			if(forecastModel.length > 1) {
				throw new MLException(StatusCode.BAD_REQUEST, "4033, Only one forecast model can be specified !", null);
			} else if (forecastModel.length == 1) {
				// ENSEMBLE_MODEL has no case here, so it passes with no cross-checks.
				switch(forecastModel[0]) {
					case STL_MODELS:
						if(stlModel != null && stlModel.length > 1){ 
							throw new MLException(StatusCode.BAD_REQUEST, "4034, Only one STL model can be specified !", null);
						} else if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4035, Regression parameters specified for STL model !", null);
						} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4036, ETS parameters specified for STL model !", null);
						} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4037, ARIMA parameters specified for STL model !", null);
						}
						break;
					case ETS_MODELS:
						if(etsParameters != null && etsParameters.length > 1) {
							throw new MLException(StatusCode.BAD_REQUEST, "4038, Only one set of ETS parameters can be specified !", null);
						} else if (stlModel != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4039, STL model specified for ETS model !", null);
						} else if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4040, Regression parameters specified for ETS model !", null);
						} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4041, ARIMA parameters specified for ETS model !", null);
						}
						break;
					case ARIMA_MODELS:
						if (arimaParameters != null && arimaParameters.length > 1) {
							throw new MLException(StatusCode.BAD_REQUEST, "4042, Only one set of ARIMA parameters can be specified !", null);
						} else if (stlModel != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4043, STL model specified for ARIMA model !", null);
						} else if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4044, Regression parameters specified for ARIMA model !", null);
						} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4045, ETS parameters specified for ETS model !", null);
						}
						break;
					case FREQUENCY_DOMAIN_MODEL:
						if (stlModel != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4046, STL model specified for Frequency domain model !", null);
						} else if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4047, Regression parameters specified for Frequency domain model !", null);
						} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4048, ETS parameters specified Frequency domain model !", null);
						} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4049, ARIMA parameters specified for Frequency domain model !", null);
						}
						break;
					// Regression also refuses a frequency because regressionForecast is not
					// seasonal.
					case REGRESSION_MODELS:
						if (regressionParameters != null && regressionParameters.length > 1) {
							throw new MLException(StatusCode.BAD_REQUEST, "4050, Only one set of regression parameters can be specified !", null);
						} else if (frequency != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4051, Cannot specify frequency for Regression model !", null);
						} else if (stlModel != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4052, STL model specified for Regression model !", null);
						} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4053, ETS parameters specified for Regression model !", null);
						} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
							throw new MLException(StatusCode.BAD_REQUEST, "4054, ARIMA parameters specified for Regression model !", null);
						}
						break;
				}
			}
		} else {
			// Without an explicit forecast model, any model-specific setting is refused so the
			// caller has to name the model it belongs to.
			if (stlModel != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4055, Confirm forecast model as STL_MODELS !", null);
			} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4056, Confirm forecast model as ETS_MODELS !", null);
			} else if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4057, Confirm forecast model as REGRESSION_MODELS !", null);
			} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4058, Confirm forecast model as ARIMA_MODELS !", null);
			}
		}
		
		// Unwraps the single entries, falling back to the same defaults as the simple overloads;
		// validation defaults to true when no permission is given.
		Forecast predictions = singleSeriesForecast(
				timestamps,
				timeSeries,
				parameters.getInterval()==null?RefineTimeSeries.mostRecurrentLeastInterval(timestamps):parameters.getInterval(),
				validateFrequency!=null&&validateFrequency.length==1?validateFrequency[0]:true,
				parameters.getForecast(),
				frequency!=null&&frequency.length!=0?frequency[0]:-1,
				forecastModel!=null&&forecastModel.length!=0?forecastModel[0]:ForecastModel.ENSEMBLE_MODEL,
				stlModel!=null&&stlModel.length!=0?stlModel[0]:STLModel.COMPETE,
				regressionParameters!=null&&regressionParameters.length!=0&&regressionParameters[0] != null?regressionParameters[0]:new OLSRegressionParameters(),
				etsParameters!=null&&etsParameters.length!=0&&etsParameters[0] != null?etsParameters[0]:new ETSParameters(),
				arimaParameters!=null&&arimaParameters.length!=0&&arimaParameters[0]!= null?arimaParameters[0]:new ARIMAParameters(),
				parameters.getHolidays(),
				parameters.getZoneId(),
				parameters.getBusinessHours()
		);
		
		// Only the point forecasts are post-processed here; no adaptive thresholds are built on
		// this path.
		postProcess(predictions.getForecast(), parameters);
		
		return predictions;
	}
	
	/**
	 * Prepares one series for modelling. It parses holiday and business-hour settings, refines the
	 * series onto the interval grid, detects trend, and builds frequency-domain operations on the
	 * series or its detrended form. It then settles the frequency and seasonality flags before
	 * delegating to model(). Throws 4016 when a user frequency is rejected and no seasonality is
	 * found, and 4059 when an unvalidated frequency leaves two seasons or fewer.
	 */
	public Forecast singleSeriesForecast(
			ArrayList<Long> timestamps,
			ArrayList<Double> timeSeries,
			long interval,
			boolean validateFrequency,
			int forecastPoints,
			int frequency,
			ForecastModel forecastModel,
			STLModel stlModel,
			OLSRegressionParameters regressionParameters,
			ETSParameters etsParameters,
			ARIMAParameters arimaParameters,
			String holiday,
			ZoneId zoneId,
			String businessHour
	) throws MLException {
		
		// Setting basic business hours and holiday details
		HashSet<DayOfWeek> holidays = new HashSet<>();
		// Business hours are "HHMM-HHMM"; for example "0930-1800" becomes minutes [570, 1080].
		// They and the holidays are parsed only when a zone is given, and every model helper uses
		// them only when zoneId is non-null.
		int[] businessMinutes = businessHour != null ? new int[2] : null;
		if (zoneId != null) {
			if (holiday != null) {
				String[] days = holiday.split(",");
				// Holidays are comma-separated day names matched case-insensitively, such as
				// "saturday,Sunday"; an unknown name makes DayOfWeek.valueOf throw
				// IllegalArgumentException.
				IntStream.range(0, days.length).forEach(n -> holidays.add(DayOfWeek.valueOf(days[n].toUpperCase())));
			}
			
			if (businessHour != null) {
				String[] hours = businessHour.split("-");
				int hour = 0;
				int minutes = 0;
				for(int eachHour=0;eachHour<2;eachHour++) {
					hour = Integer.parseInt(hours[eachHour].substring(0, 2));
					minutes = Integer.parseInt(hours[eachHour].substring(2, 4));
					businessMinutes[eachHour] = hour*60 + minutes;
				}
			}
		}
		
		// Refining timestamped data
		RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval);
		long[] time = refinedTimeSeries.getTime();
		double[] dummyTime = refinedTimeSeries.getDummyTime();
		double[] series = refinedTimeSeries.getSeries(); // Refined series
		long lastTimestamp = time[time.length-1]; // Last known timestamp
		int instants = series.length; // Length of the series
		
		// Trend handler for the series
		TrendHandler trendHandler = new TrendHandler(series);
		boolean hasTrend = trendHandler.isTrendDetected();
		
		// Frequency domain operations
		FrequencyDomainOperations fDomain = hasTrend?
				new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false):
				new FrequencyDomainOperations(series, false);
		
		// Setting flags for seasonality and user predefined frequency
		boolean isSeasonal = frequency!=-1;
		boolean externalFrequency = isSeasonal;
		boolean findFrequency = false;
		int configuredFrequency = frequency; // if user predefined frequency, holds it, else finds ideal frequency
		
		// Validating user predefined frequency or finding next persistent frequency
		if (validateFrequency) {
			if (frequency == -1) {
				findFrequency = true;
			} else if (frequency*2 >= instants) {
				findFrequency = true;
			} else if (!FrequencyValidation.isFrequencyValid(series, frequency)) {
				findFrequency = true;
			} else { 
				isSeasonal = true;
			}
			
			// Find the next possible frequency
			if (findFrequency) {
				isSeasonal = fDomain.isSeasonal();
				frequency = fDomain.getFundamentalFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED);
				// A detected period that spans half the series or more is replaced by the next
				// persistent frequency below instants/2 - 1; for example 30 points cap the search
				// at 14.
				if (frequency*2 >= instants) {	// If frequency is at least half of series
					frequency = fDomain.getNextPersistentFrequency(ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED, instants/2 - 1);
					isSeasonal = true;
				}
				
				// If series is non-seasonal - Throw exception if user has predefined frequency
				// else set the frequency to default "-1" for setting series to non-seasonal
				if (frequency == 0) {
					if (externalFrequency) {
						throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
					} else {
						frequency = -1;
						isSeasonal = false;
					}
				}
				
				configuredFrequency = frequency;
			}
		} else if (frequency*2 >= instants) {	// If frequency is at least half of series
			throw new MLException(StatusCode.BAD_REQUEST, "4059, Incompatible frequency - more than 2 seasons must be available !", null);
		}
		
		// Zero variance check
		boolean isZeroVariance = new BasicStatistics(series).isZeroVariance();
		if (isZeroVariance) {
			if (!externalFrequency) {
				configuredFrequency = 1;
				frequency = 1;
			}
			hasTrend = false;
		}
		
		// Begin modelling
		Forecast forecastResult = model(
				dummyTime,
				series,
				hasTrend,
				isSeasonal,
				forecastPoints,
				externalFrequency,
				frequency,
				lastTimestamp,
				interval,
				forecastModel,
				stlModel,
				regressionParameters,
				etsParameters,
				arimaParameters,
				fDomain,
				holidays,
				zoneId,
				businessMinutes
		).setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(series));
		
		// The configured frequency is reported only when the chosen model is itself seasonal;
		// otherwise -1.
		forecastResult.setFrequencyConfigured(forecastResult.isSeasonalGivenModel()?configuredFrequency:-1);
		
		return forecastResult;
	}
	
	/**
	 * Dispatches to the requested model. Errors raised by a specific model are rewrapped as
	 * INTERNAL_SERVER_ERROR with the original message. ENSEMBLE_MODEL, or any unmatched model,
	 * runs two candidates and keeps the one with the lower RMSE.
	 */
	protected Forecast model(
			double[] dummyTime,
			double[] series,
			boolean hasTrend,
			boolean isSeasonal,
			int forecastPoints,
			boolean externalFrequency,
			int frequency,
			long lastTimestamp,
			long interval,
			ForecastModel forecastModel,
			STLModel stlModel,
			OLSRegressionParameters regressionParameters,
			ETSParameters etsParameters,
			ARIMAParameters arimaParameters,
			FrequencyDomainOperations fDomain,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		Forecast bestModel;
		int instants = series.length;
		
		switch(forecastModel) {
			case STL_MODELS:
				BasicStatistics basicStatisticsSTL = new BasicStatistics(series);
				// A flat series skips STL and returns a constant mean forecast. A non-positive
				// frequency, or one above half the length, cannot be decomposed and is rejected.
				if (basicStatisticsSTL.isZeroVariance()) {
					return naiveForecast(basicStatisticsSTL.getMean(), series.length, forecastPoints, externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters, holidays, zoneId, businessMinutes);
				} else if (frequency <= 0 || frequency*2 > instants) {
					throw new MLException(StatusCode.BAD_REQUEST, "4060, STL model inappropriate when series is non-seasonal ! ", null);
				} else {
					STLDecomposition stl = new STLDecomposition(instants, frequency);
					switch(stlModel) {
						case ADDITIVE:
							try {
								return stl.additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(MLException aE) {
								throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, aE.getLocalizedMessage(), aE);
							}
						case MULTIPLICATIVE:
							try {
								return stl.multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(MLException mE) {
								throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, mE.getLocalizedMessage(), mE);
							}
						case COMPETE:
						default:
							try {
								return stl.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(MLException cE) {
								throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, cE.getLocalizedMessage(), cE);
							}
					}
				}
			case ETS_MODELS:
				try {
					// Flat series get the naive mean forecast before any ETS fit is attempted.
					BasicStatistics basicStatisticsETS = new BasicStatistics(series);
					if (basicStatisticsETS.isZeroVariance()) {
						return naiveForecast(basicStatisticsETS.getMean(), series.length, forecastPoints, externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters, holidays, zoneId, businessMinutes);
					} else {
						return etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters, holidays, zoneId, businessMinutes);
					}
				} catch(MLException etsE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, etsE.getLocalizedMessage(), etsE);
				}
			case ARIMA_MODELS:
				try {
					// ARIMA has no flat-series shortcut; the series goes to the ARIMA fit
					// unchanged.
					return arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters, holidays, zoneId, businessMinutes);
				} catch(MLException arimaE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, arimaE.getLocalizedMessage(), arimaE);
				}
			case FREQUENCY_DOMAIN_MODEL:
				try {
					return fDomainForecast(series, fDomain, hasTrend, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
				} catch(MLException fE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, fE.getLocalizedMessage(), fE);
				}
			case REGRESSION_MODELS:
				try {
					// For a flat series with no chosen regression model, LINEAR is set directly on
					// the caller's parameters before fitting.
					LinkedHashSet<RegressionModel> regressionModels = regressionParameters.getRegressionModels();
					if(new BasicStatistics(series).isZeroVariance() && (regressionModels == null || regressionModels.isEmpty())) {
						regressionParameters.setRegressionModel(RegressionModel.LINEAR);
					}
					return regressionForecast(dummyTime, series, regressionParameters, false, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
				} catch(MLException nE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, nE.getLocalizedMessage(), nE);
				}
			// Candidate one is always ETS, with a model set chosen from the flags: combined models
			// for trend plus season, pure trend models for trend only, pure seasonal models for
			// season only, and SIMPLE_ES for neither. Candidate two is STL for seasonal series,
			// falling back to regression, and regression otherwise. Candidate two is built inside
			// the ETS catch when ETS fails and by the following null check otherwise, so it is
			// computed once either way. Regression failures here are not caught and propagate.
			case ENSEMBLE_MODEL:
			default:
				Forecast modelForecast1 = null;
				Forecast modelForecast2 = null;
				
				if (hasTrend) {
					if (isSeasonal) {
						try {
							// setFrequency and setModels change the caller's ETSParameters, so the
							// chosen model set remains on that object after the call.
							modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getCombinedModels()), holidays, zoneId, businessMinutes);
						} catch(Exception etsE1) {
							try {
								modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(Exception stlE1) {
								modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							}
						}
						
						if (modelForecast2 == null) {
							try {
								modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(Exception stlE2) {
								modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							}
						}
					} else {
						try {
							modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(ETSParameters.getPureTrendModels()), holidays, zoneId, businessMinutes);
						} catch(Exception etsE2) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
						}
						
						if (modelForecast2 == null) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
						}
					}
				} else {
					if (isSeasonal) {
						try {
							modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getPureSeasonalModels()), holidays, zoneId, businessMinutes);
						} catch(Exception etsE3) {
							try {
								modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(Exception stlE3) {
								modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							}
						}
						
						if (modelForecast2 == null) {
							try {
								modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							} catch(Exception stlE4) {
								modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
							}
						}
					} else {
						try {
							modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(new ETSModel[] {ETSModel.SIMPLE_ES}), holidays, zoneId, businessMinutes);
						} catch (Exception etsE4) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
						}
						
						if (modelForecast2 == null) {
							modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
						}
					}
				}
				
				if (modelForecast1 != null) {
					if (modelForecast2 != null) {
						// Lower in-sample RMSE wins; on a tie the second candidate is chosen.
						if (modelForecast1.getPerformanceIndicators().getRMSE() < modelForecast2.getPerformanceIndicators().getRMSE()) {
							bestModel = modelForecast1;
						} else {
							bestModel = modelForecast2;
						}
					} else {
						bestModel = modelForecast1;
					}
				} else if (modelForecast2 != null) {
					bestModel = modelForecast2;
				} else {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
				}
		}
		
		return bestModel;
	}

	/**
	 * Builds a constant forecast equal to the mean for both history and horizon, with frequency 1.
	 * Its performance indicators compare the flat history with itself, and an ensemble request is
	 * reported as REGRESSION_MODELS. The ETS case adds fit details from a SIMPLE_ES fit on that
	 * flat history, labelled with the first configured ETS model.
	 */
	private Forecast naiveForecast(
			double mean,
			int historicalPoints,
			int forecastPoints,
			boolean externalFrequency,
			long lastTimestamp,
			long interval,
			ForecastModel forecastModel,
			STLModel stlModel,
			ETSParameters etsParameters,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		int totalDimension = historicalPoints + forecastPoints;
		double[] naiveForecast = new double[totalDimension];
		Arrays.fill(naiveForecast, mean);
		
		JSONObject forecast = null;
		if (zoneId != null) {
			// The full array, history plus horizon, is passed so the helper can pick the forecast
			// tail itself.
			forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, naiveForecast);
		} else {
			forecast = new JSONObject();
			for(int eachForecast=0;eachForecast<forecastPoints;eachForecast++) {
				forecast.put(String.valueOf(lastTimestamp + (eachForecast+1) * interval), mean);
			}
		}
		
		if(forecastModel.equals(ForecastModel.ENSEMBLE_MODEL)) {
			forecastModel = ForecastModel.REGRESSION_MODELS;
		}
		
		Forecast forecastResult = new Forecast(1, forecastModel, new PerformanceIndicators(Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, false, 0), forecast, naiveForecast);
		
		switch(forecastModel) {
			case STL_MODELS:
				return forecastResult.setSTLForecastFitDetails(new STLForecastFitDetails(mean, historicalPoints, stlModel));
			case ETS_MODELS:
				ETSModel[] etsConfiguredModels = etsParameters.getModels();
				ETSModel etsModelConfigured = ETSModel.SIMPLE_ES;
				if (etsConfiguredModels != null && etsConfiguredModels.length > 0) {
					etsModelConfigured = etsConfiguredModels[0];
				}
				// A user frequency is only meaningful if the configured ETS model is seasonal, so
				// a non-seasonal choice is rejected with 4115.
				if(externalFrequency && !ETSParameters.SEASONAL_MODELS.contains(etsModelConfigured)) {
					throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
				}
				
				// setModels replaces the caller's model list with SIMPLE_ES on the same
				// ETSParameters object.
				return forecastResult.setETSFitDetails(
						new ExponentialSmoothing().bestFitETS(
								Arrays.copyOf(naiveForecast, historicalPoints),
								etsParameters.setModels(new ETSModel[] {ETSModel.SIMPLE_ES}),
								forecastPoints
						).setETSModel(etsModelConfigured)
				);
			case REGRESSION_MODELS:
			default:
				return forecastResult;
		}
	}

	/**
	 * Fits OLS on a single regressor (the dummy time) and predicts the next forecastPoints
	 * positions. Fitted values for retained points are followed by the forecasts in one array. The
	 * indicators compare that array with the series after the fit's removals, using the
	 * coefficient count as the number of parameters.
	 */
	private Forecast regressionForecast(
			double[] time,
			double[] series,
			OLSRegressionParameters regressionParameters,
			boolean isEnsembleModel,
			int frequency,
			int forecastPoints,
			long lastTimestamp,
			long interval,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		LinkedHashSet<RegressionModel> regressionModels = regressionParameters.getRegressionModels();
		// A polynomial degree without an explicit regression model is rejected, because the degree
		// could not be tied to a model.
		if (regressionParameters.getDegree() != null && (regressionModels == null || regressionModels.isEmpty())) {
			throw new MLException(StatusCode.BAD_REQUEST, "4061, Confirm regressionModel as Polynomial - degree is specified !", null);
		}
		
		int instants = time.length;
		// Ensemble runs on series shorter than LOW_DATA_DIMENSION restrict the caller's parameters
		// to non-polynomial models.
		if (isEnsembleModel && instants < ForecastParameters.LOW_DATA_DIMENSION) {
			regressionParameters.setRegressionModels(OLSRegressionParameters.NON_POLYNOMIAL_MODELS);
		} // Short series in ensemble runs skip polynomial models
		
		double[][] independentVariables = new double[instants][1];
		for(int eachInstant=0;eachInstant<instants;eachInstant++) {
			independentVariables[eachInstant][0] = time[eachInstant];
		}
		
		com.norvatia.ml.algo.regression.ols.QueryResult regressionFit = new FitRegressionModel().fit(series, independentVariables, regressionParameters);
		// Future positions continue after the history; for example 10 points and 3 steps give 11,
		// 12, 13.
		double[] predictFor = new double[forecastPoints];
		for(int eachForecastPoint=0;eachForecastPoint<forecastPoints;eachForecastPoint++) {
			predictFor[eachForecastPoint] = instants + eachForecastPoint + 1;
		}
		double[] regressionForecast = MathUtils.fourDecimalFormat(new ComputePredictions().predict(predictFor, regressionFit));
		double[] pastPredictions = regressionFit.getPredictions();
		
		// removals lists indices the fit dropped, in ascending order, since the loop below matches
		// them in sequence. For example, length 6 with removals {1, 4} keeps indices 0, 2, 3, 5.
		int[] removals = regressionFit.getRemovals();
		int removalsDimension = removals.length;
		
		int workingDimension = instants - removalsDimension;
		double[] seriesAfterRemovals = new double[workingDimension];
		double[] finalPredictions = new double[workingDimension + forecastPoints];
		
		if(workingDimension == instants) {
		    System.arraycopy(series, 0, seriesAfterRemovals, 0, instants);
		} else {
			int eachRemoval = 0;
			int afterRemovalIndex = 0;
			for(int eachInstant=0;eachInstant<instants && afterRemovalIndex < workingDimension;eachInstant++) {
				if (eachRemoval < removalsDimension && removals[eachRemoval] == eachInstant) {
					eachRemoval++;
				} else {
					seriesAfterRemovals[afterRemovalIndex] = series[eachInstant];
					afterRemovalIndex++;
				}
			}
		}
		
		// pastPredictions must hold at least workingDimension values, one per retained point, to
		// line up with seriesAfterRemovals.
		for(int eachInstant=0;eachInstant<workingDimension;eachInstant++) {
			finalPredictions[eachInstant] = MathUtils.fourDecimalFormat(pastPredictions[eachInstant]);
		}
		System.arraycopy(regressionForecast, 0, finalPredictions, workingDimension, forecastPoints);
		
		JSONObject forecast = null;
		if (zoneId != null) {
			forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, finalPredictions);
		} else {
			forecast = new JSONObject();
			for(int eachForecast=0;eachForecast<forecastPoints;eachForecast++) {
				// Forecast values sit after the fitted values, so step k reads index
				// workingDimension + k.
				forecast.put(String.valueOf(lastTimestamp + (eachForecast+1) * interval), finalPredictions[workingDimension + eachForecast]);
			}
		}
		
		return new Forecast(
				frequency,
				ForecastModel.REGRESSION_MODELS,
				new PerformanceIndicators(seriesAfterRemovals, finalPredictions, false, regressionFit.getCoefficients().length),
				forecast,
				finalPredictions
		).setRegressionFitDetails(regressionFit);
	}

	/**
	 * Reconstructs fit and forecast from the stored spectrum, restores the trend when one was
	 * removed, and rounds every value to two decimals. trainLength locates where the forecast tail
	 * begins in the combined array.
	 */
	private Forecast fDomainForecast(
			double[] series,
			FrequencyDomainOperations fDomain,
			boolean hasTrend,
			int frequency,
			int forecastPoints,
			long lastTimestamp,
			long interval,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		// With a trend, fDomain was built on the scaled and detrended series, which is undone here.
		double[] signal = fDomain.ifftForecast(forecastPoints);
		double[] ifftForecast = DoubleStream.of(hasTrend ? new TrendHandler(series).retrend(signal) : signal)
				.map(value -> MathUtils.twoDecimalFormat(value))
				.toArray();
		int trainLength = ifftForecast.length - forecastPoints;
		
		JSONObject forecast = null;
		if (zoneId != null) {
			forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, ifftForecast);
		} else {
			forecast = new JSONObject();
			for(int eachForecast=0;eachForecast<forecastPoints;eachForecast++) {
				forecast.put(String.valueOf(lastTimestamp + (eachForecast+1) * interval), ifftForecast[trainLength + eachForecast]);
			}
		}
		
		return new Forecast(
				frequency,
				ForecastModel.FREQUENCY_DOMAIN_MODEL,
				new PerformanceIndicators(series, ifftForecast, true, fDomain.getEstimatedParametersCount()),
				forecast,
				ifftForecast
		);
	}

	/**
	 * Reconciles the ETS model list with the frequency, fits the best ETS model and keys the
	 * forecast tail by timestamp. The model list is read before any replacement, so the checks see
	 * the caller's choice.
	 */
	private Forecast etsForecast(
			double[] series,
			int forecastPoints,
			long lastTimestamp,
			long interval,
			boolean externalFrequency,
			int frequency,
			ETSParameters etsParameters,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		ETSModel[] etsModels = etsParameters.getModels();
		boolean multipleModels = etsParameters.getModels().length > 1;
		
		// Without seasonality, a single seasonal model gives 4016 and exactly the pure seasonal
		// set without SIMPLE_ES gives 4017. The full list of every model is narrowed to pure trend
		// models.
		if (frequency == -1) {	// Model without seasonality
			if(etsModels.length == 1 && ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
				throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
			} else if (Arrays.equals(etsModels, ETSParameters.getPureSeasonalModelsWithoutSimpleES())) {
				throw new MLException(StatusCode.BAD_REQUEST, "4017, Series validated as non-seasonal, pure seasonal models not applicable !", null);
			} else if(Arrays.equals(etsModels, ETSModel.values())) {
				etsParameters.setModels(ETSParameters.getPureTrendModels());
			}
		} else {
			// With several models and a user frequency, at least one model must be seasonal,
			// otherwise 4115. A single model gets the frequency when the caller fixed it or the
			// model is seasonal, and otherwise keeps whatever frequency the parameters already
			// hold.
			if(multipleModels) { // Multiple model Combination
				boolean applicable = false;
				for(ETSModel eachModel: etsModels) {
					if(ETSParameters.SEASONAL_MODELS.contains(eachModel)) {
						applicable = true;
					}
				}
				if(!applicable && externalFrequency) {
					throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
				}
				etsParameters.setFrequency(frequency);
			} else if (etsModels.length == 1 && externalFrequency) {
				etsParameters.setFrequency(frequency);
			} else if(ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
				etsParameters.setFrequency(frequency);
			}
		} 
	
		ETSFitDetails etsFitDetails = new ExponentialSmoothing().bestFitETS(series, etsParameters, forecastPoints);
		// The estimate holds fitted history followed by forecasts; trainLength marks where the
		// forecasts start.
		double[] etsEstimate = etsFitDetails.getEstimate();
		int trainLength = etsEstimate.length - forecastPoints;
		
		JSONObject forecast = null;
		if (zoneId != null) {
			forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, etsEstimate);
		} else {
			forecast = new JSONObject();
			for(int eachForecast=0;eachForecast<forecastPoints;eachForecast++) {
				forecast.put(String.valueOf(lastTimestamp + (eachForecast+1) * interval), etsEstimate[trainLength + eachForecast]);
			}
		}
		
		return new Forecast(frequency, ForecastModel.ETS_MODELS, etsFitDetails.getPerformanceIndicators(), forecast, etsEstimate).setETSFitDetails(etsFitDetails);
	}

	/**
	 * Prepares seasonal ARIMA controls from the detected or given frequency, fits ARIMA, and keys
	 * the forecast tail by timestamp. A user frequency is refused (4115) when seasonal ARIMA is
	 * off.
	 */
	private Forecast arimaForecast(
			double[] series,
			int forecastPoints,
			long lastTimestamp,
			long interval,
			boolean externalFrequency,
			boolean isSeasonal,
			int frequency,
			ARIMAParameters arimaParameters,
			Set<DayOfWeek> holidays,
			ZoneId zoneId,
			int[] businessMinutes
	) throws MLException {
		if (!arimaParameters.isDoSeasonalARIMA() && externalFrequency && frequency > 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
		}
		
		ARIMAControls[] seasonalARIMAControls = arimaParameters.getSeasonalARIMAControls();
		ARIMAControls[] maxSeasonalARIMAControls = arimaParameters.getMaxSeasonalARIMAControls();
		// A single control with lag 1 serves as a placeholder to be replaced by the series
		// frequency, which needs a seasonal series; otherwise 4129 or 4130 asks for an explicit
		// lag. The controls are changed in place.
		if(arimaParameters.isDoSeasonalARIMA()) {
			if (seasonalARIMAControls != null && seasonalARIMAControls.length == 1 && seasonalARIMAControls[0].getLag() == 1) {
				if (!isSeasonal) {
					throw new MLException(StatusCode.BAD_REQUEST, "4129, Series does not exhibit any proper frequency. Set intended lag in seasonalARIMAControls !", null);
				} else {
					seasonalARIMAControls[0].setLag(frequency);
				}
			}
			
			if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length == 1 && maxSeasonalARIMAControls[0].getLag() == 1) {
				if (!isSeasonal) {
					throw new MLException(StatusCode.BAD_REQUEST, "4130, Series does not exhibit any proper freqeuncy. Set intended lag in maxSeasonalARIMAControls !", null);
				} else {
					maxSeasonalARIMAControls[0].setLag(frequency);
				}
			}
			
			// With no seasonal controls at all and a known period other than 1, a default seasonal
			// control with lag = frequency is added. Frequency 1 comes from the flat-series path
			// and would be no real season.
			if (null == arimaParameters.getSeasonalARIMAControls() && null == arimaParameters.getMaxSeasonalARIMAControls() && (externalFrequency || isSeasonal) && frequency != 1) {
				arimaParameters.setSeasonalARIMAControls(new ARIMAControls[] { new ARIMAControls().setLag(frequency) });
			}
		}
		
		// The ARIMA result holds fitted values followed by forecasts, so trainLength is the array
		// length minus the horizon.
		ARIMAFitDetails arimaFitDetails = new ARIMA().fitARIMA(series, arimaParameters, forecastPoints);
		double[] arimaEstimate = arimaFitDetails.getForecasts();
		int trainLength = arimaEstimate.length - forecastPoints;
		
		JSONObject forecast = null;
		if (zoneId != null) {
			forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, arimaEstimate);
		} else {
			forecast = new JSONObject();
			for(int eachForecast=0;eachForecast<forecastPoints;eachForecast++) {
				forecast.put(String.valueOf(lastTimestamp + (eachForecast+1) * interval), arimaEstimate[trainLength + eachForecast]);
			}
		}
		
		return new Forecast(frequency, ForecastModel.ARIMA_MODELS, arimaFitDetails.getPerformanceIndicators(), forecast, arimaEstimate).setArimaFitDetails(arimaFitDetails);
	}

	// Perform post processing operations on forecasted values
	private void postProcess(JSONObject predictions, ForecastParameters parameters) throws MLException {
		boolean suppressNegatives = parameters.isSuppressNegatives();
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		
		if (isCount && isPercentage) {
			throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
		}		
		
		double eachEstimate = 0;
		
		for(String eachForecastPoint: predictions.keySet()) {
			eachEstimate = predictions.getDouble(eachForecastPoint);
			
			// Suppressing negatives
			if(suppressNegatives && eachEstimate < 0) {
				eachEstimate = 0;
			}
			
			// Suppressing negatives if count
			if (isCount) {
				eachEstimate = eachEstimate<0?0:Math.round(eachEstimate);
			}
			
			// Suppressing % higher than 100 when given as percentage
			if (isPercentage) {
				eachEstimate = eachEstimate>100?100:((eachEstimate<-100)?-100:eachEstimate);
			}
			
			if (reportAsInteger) {
				eachEstimate = Math.round(eachEstimate);
			}
			
			predictions.put(eachForecastPoint, eachEstimate);
		}
	}
	
}
