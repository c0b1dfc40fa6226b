/*
 * Holds the settings for a forecast run: output flags, forecast length, history window, remodel
 * cadence, known seasonal frequencies, the sampling interval, model choices and calendar settings.
 * Values are set either through chained public setters, each returning this, or from a JSON object
 * whose text values the constructor routes through PARAMS_SETTER_MAP to the matching setter. The
 * public numeric setters reject out-of-range input with a BAD_REQUEST MLException before storing
 * anything. The private JSON overloads parse text into arrays and enums. toJSON writes most
 * settings back out as strings.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter class for Forecast algorithm
 */
public class ForecastParameters extends AlgorithmParameters
{
	
	/**
	 * Lower bound used when detecting a fundamental frequency in a series; frequencies supplied by
	 * callers only need to reach MIN_FREQUENCY_ACCEPTED.
	 */
	public static final int		MIN_FREQUENCY_TO_BE_DETECTED	= 4;
	/**
	 * Smallest frequency that either frequency setter accepts: negatives fail first with 4012, and
	 * 0 or 1 fail with 4013. The 4013 messages spell the bound out as 2, so they need editing if
	 * this value changes.
	 */
	public static final int		MIN_FREQUENCY_ACCEPTED			= 2;
	
	public static final int		MIN_LEARNING_SIZE				= 5;
	public static final int		LOW_DATA_DIMENSION				= 18;
	
	/**
	 * These flags all default to false except retain. The JSON route sets each one with
	 * Boolean.parseBoolean, so any text other than "true" (in any case) gives false.
	 */
	private boolean				interdependent					= false;
	private boolean				isCount							= false;
	private boolean				isPercentage					= false;
	private boolean				reportAsInteger					= false;
	private boolean				suppressNegatives				= false;
	/**
	 * Defaults to true, so ForecastQuery.query saves an updated cache after each call unless a
	 * caller turns this off.
	 */
	private boolean				retain							= true;
	
	private boolean[]			validateFrequencies				= null;
	
	/**
	 * Number of future points to produce; setForecast keeps it at 1 or more.
	 */
	private int					forecast						= 10;
	/**
	 * Largest count of refined history values a retained cache keeps; ForecastQuery.query cuts the
	 * stored series down to its newest window values.
	 */
	private int					window							= 1000;
	/**
	 * Number of queries between automatic remodels in ForecastQuery.query; its setter accepts
	 * zero, unlike forecast and window.
	 */
	private int					modelCheck						= 7;
	
	/**
	 * Caller-supplied seasonal frequencies, each at least MIN_FREQUENCY_ACCEPTED once set; null
	 * means none were given.
	 */
	private int[]				frequencies						= null;
	
	/**
	 * Accepts any non-negative value, zero included.
	 */
	private double				stdevCutOff						= 1;
	
	/**
	 * Boxed so that null can mean not set; the setter only stores values of 1 or more.
	 */
	private Long				interval						= null;
	
	/**
	 * Both model arrays can also be filled from comma-separated enum names through the JSON route.
	 */
	private ForecastModel[]		forecastModels					= null;
	private STLModel[]			stlModels						= null;
	
	/**
	 * The ETS, ARIMA and regression arrays have no PARAMS_SETTER_MAP entry and are not written by
	 * toJSON, so only the public setters reach them.
	 */
	private ETSParameters[]		etsParameters					= null;
	private ARIMAParameters[]	arimaParameters					= null;
	private OLSRegressionParameters[] regressionParameters 		= null; 
	
	/**
	 * Stored as raw text, with no parsing or checks here.
	 */
	private String				holidays						= null;
	private String				businessHours					= null;
	
	private ZoneId				zoneId							= null;
	
	public ForecastParameters()
	{
	}
	
	/**
	 * The static map is filled during class initialisation, before any constructor runs, so it is
	 * ready here. Each entry takes a parameter's text value and calls one setter, which is how
	 * JSON input reaches the private array and enum overloads.
	 */
	public ForecastParameters(JSONObject algorithmParamsJson) throws MLException
	{
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}
	
	/**
	 * The JSON route looks these up by exact, case-sensitive name, so renaming a constant changes
	 * which input is accepted.
	 */
	public static enum ForecastModel
	{
		ARIMA_MODELS, REGRESSION_MODELS, FREQUENCY_DOMAIN_MODEL, STL_MODELS, ETS_MODELS, ENSEMBLE_MODEL
	}
	
	/**
	 * ForecastQuery passes COMPETE on every incremental query.
	 */
	public static enum STLModel
	{
		ADDITIVE, MULTIPLICATIVE, COMPETE
	}
	
	/**
	 * 
	 * @param interdependent boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setInterdependent(boolean interdependent)
	{
		this.interdependent = interdependent;
		return this;
	}
	
	public boolean isInterdependent()
	{
		return this.interdependent;
	}
	
	/**
	 * 
	 * @param isCount boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setAsCount(boolean isCount)
	{
		this.isCount = isCount;
		return this;
	}
	
	public boolean isCount()
	{
		return this.isCount;
	}
	
	/**
	 * 
	 * @param isPercentage boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setAsPercentage(boolean isPercentage)
	{
		this.isPercentage = isPercentage;
		return this;
	}
	
	public boolean isPercentage()
	{
		return this.isPercentage;
	}
	
	/**
	 * 
	 * @param reportAsInteger boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setReportAsInteger(boolean reportAsInteger)
	{
		this.reportAsInteger = reportAsInteger;
		return this;
	}
	
	public boolean reportAsInteger()
	{
		return this.reportAsInteger;
	}
	
	public boolean isSuppressNegatives()
	{
		return suppressNegatives;
	}
	
	/**
	 * 
	 * @param suppressNegatives boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setSuppressNegatives(boolean suppressNegatives)
	{
		this.suppressNegatives = suppressNegatives;
		return this;
	}
	
	public boolean isRetain()
	{
		return this.retain;
	}
	
	/**
	 * 
	 * @param retain boolean
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setRetain(boolean retain)
	{
		this.retain = retain;
		return this;
	}
	
	/**
	 * 
	 * @param validateFrequencies boolean array
	 * @return Forecast parameters instance
	 */
	public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies)
	{
		this.validateFrequencies = validateFrequencies;
		return this;
	}
	
	/**
	 * Sizes the array from the JSON array and parses each element's text with
	 * Boolean.parseBoolean, so ["true","no"] becomes {true, false}. An empty JSON array gives a
	 * zero-length array, not null.
	 */
	private void setValidateFrequencies(JSONArray validateFrequencies)
	{
		int validationsCount = validateFrequencies.length();
		
		this.validateFrequencies = new boolean[validationsCount];
		for (int eachValidation = 0; eachValidation < validationsCount; ++eachValidation)
		{
			this.validateFrequencies[eachValidation] = Boolean.parseBoolean(validateFrequencies.getString(eachValidation));
		}
	}
	
	public boolean[] getValidateFrequencies()
	{
		return this.validateFrequencies;
	}
	
	/**
	 * Number of forecast
	 * 
	 * @param forecast
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setForecast(int forecast) throws MLException
	{
		// Zero and negative counts are refused, and the field keeps its old value when this
		// throws.
		if (forecast <= 0)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "4010, Forecast points cannot be less than or equal to zero !", null);
		}
		
		this.forecast = forecast;
		return this;
	}
	
	public int getForecast()
	{
		return this.forecast;
	}
	
	/**
	 * 
	 * @param window
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setWindow(int window) throws MLException
	{
		if (window <= 0)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "4011, Window cannot be less than or equal to zero !", null);
		}
		
		this.window = window;
		return this;
	}
	
	public int getWindow()
	{
		return this.window;
	}
	
	/**
	 * 
	 * @param modelCheck
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setModelCheck(int modelCheck) throws MLException
	{
		if (modelCheck < 0)
		{
			throw new MLException(StatusCode.BAD_REQUEST, " modelCheck cannot be less than zero !", null);
		}
		
		this.modelCheck = modelCheck;
		return this;
	}
	
	public int getModelCheck()
	{
		return this.modelCheck;
	}
	
	/**
	 * Setting known frequencies
	 * 
	 * @param frequencies
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setFrequencies(int[] frequencies) throws MLException
	{
		// Checks every element before assigning, so a rejected array leaves the previous
		// frequencies in place. The array itself is stored, not copied, and a null array throws
		// NullPointerException in the loop.
		for (int eachFrequency : frequencies)
		{
			if (eachFrequency < 0)
			{
				throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
			}
			else if (eachFrequency < MIN_FREQUENCY_ACCEPTED)
			{
				throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast 2 !", null);
			}
		}
		
		this.frequencies = frequencies;
		return this;
	}
	
	private void setFrequencies(JSONArray frequencies) throws MLException
	{
		int frequenciesCount = frequencies.length();
		
		// The field is replaced before validation, so a failing element leaves a partly filled
		// array: [12, 1, 7] throws 4013 at index 1 and leaves {12, 0, 0}. Text that is not an
		// integer makes Integer.parseInt throw NumberFormatException.
		this.frequencies = new int[frequenciesCount];
		int eachFrequency = 0;
		for (int eachIndex = 0; eachIndex < frequenciesCount; ++eachIndex)
		{
			eachFrequency = Integer.parseInt(frequencies.getString(eachIndex));
			
			if (eachFrequency < 0)
			{
				throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
			}
			else if (eachFrequency < MIN_FREQUENCY_ACCEPTED)
			{
				throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast 2 !", null);
			}
			
			this.frequencies[eachIndex] = eachFrequency;
		}
	}
	
	public int[] getFrequencies()
	{
		return this.frequencies;
	}
	
	/**
	 * 
	 * @param stdevCutOff
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setStdevCutOff(double stdevCutOff) throws MLException
	{
		if (stdevCutOff < 0)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "4014, staticPercentageCutOff cannot be less than 0.0 !", null);
		}
		
		this.stdevCutOff = stdevCutOff;
		return this;
	}
	
	public double getStdevCutOff()
	{
		return this.stdevCutOff;
	}
	
	/**
	 * 
	 * @param intervalInMillis
	 * @return Forecast parameters instance
	 * @throws MLException
	 */
	public ForecastParameters setInterval(long intervalInMillis) throws MLException
	{
		// For a long, testing below 1 is the same as testing at or below zero.
		if (intervalInMillis < 1)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "4015, Interval cannot be less than or equal to zero !", null);
		}
		
		this.interval = intervalInMillis;
		return this;
	}
	
	public Long getInterval()
	{
		return this.interval;
	}
	
	public ForecastParameters setForecastModels(ForecastModel[] forecastModels)
	{
		this.forecastModels = forecastModels;
		return this;
	}
	
	// Accepts comma separated String
	private void setForecastModels(String forecastModels)
	{
		// Splits on bare commas without trimming, so "ARIMA_MODELS, ETS_MODELS" reaches valueOf as
		// " ETS_MODELS" and throws IllegalArgumentException. An empty string yields one empty name
		// and fails the same way.
		String[] modelStrings = forecastModels.split(",");
		int modelsSpecified = modelStrings.length;
		this.forecastModels = new ForecastModel[modelsSpecified];
		for (int eachModel = 0; eachModel < modelsSpecified; ++eachModel)
		{
			this.forecastModels[eachModel] = ForecastModel.valueOf(modelStrings[eachModel]);
		}
	}
	
	public ForecastModel[] getForecastModels()
	{
		return this.forecastModels;
	}
	
	public ForecastParameters setSTLModels(STLModel[] stlModels)
	{
		this.stlModels = stlModels;
		return this;
	}
	
	// Accepts comma separated String
	private void setSTLModels(String stlModels)
	{
		// Same parsing as setForecastModels(String), against the STLModel names.
		String[] modelStrings = stlModels.split(",");
		int modelsSpecified = modelStrings.length;
		this.stlModels = new STLModel[modelsSpecified];
		for (int eachModel = 0; eachModel < modelsSpecified; ++eachModel)
		{
			this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
		}
	}
	
	public STLModel[] getSTLModels()
	{
		return this.stlModels;
	}
	
	public ForecastParameters setETSParameters(ETSParameters[] etsParameters)
	{
		this.etsParameters = etsParameters;
		return this;
	}
	
	public ETSParameters[] getETSParameters()
	{
		return this.etsParameters;
	}
	
	public ForecastParameters setARIMAParameters(ARIMAParameters[] arimaParameters)
	{
		this.arimaParameters = arimaParameters;
		return this;
	}
	
	public ARIMAParameters[] getARIMAParameters()
	{
		return this.arimaParameters;
	}
	
	public OLSRegressionParameters[] getRegressionParameters() {
		return regressionParameters;
	}

	public ForecastParameters setRegressionParameters(OLSRegressionParameters[] regressionParameters) {
		this.regressionParameters = regressionParameters;
		return this;
	}

	/**
	 * Returns the key set of an unmodifiable map, so callers cannot add or remove names through
	 * it. Its 18 keys are the accepted JSON parameter names.
	 */
	public static Set<String> getParametersName()
	{
		return PARAMS_SETTER_MAP.keySet();
	}
	
	public String getHolidays()
	{
		return this.holidays;
	}
	
	public ForecastParameters setHolidays(String holidays)
	{
		this.holidays = holidays;
		return this;
	}
	
	public String getBusinessHours()
	{
		return businessHours;
	}

	public ForecastParameters setBusinessHours(String businessHours)
	{
		this.businessHours = businessHours;
		return this;
	}
	
	public ZoneId getZoneId()
	{
		return zoneId;
	}
	
	public ForecastParameters setZoneId(ZoneId zoneId)
	{
		this.zoneId = zoneId;
		return this;
	}

	public JSONObject toJSON() 
	{
		// Every value is written as a string. Arrays go through Arrays.toString, so {12, 7}
		// becomes "[12, 7]" and a null array becomes "null". An unset interval also becomes "null"
		// through String.valueOf. A null holidays, businessHours or zoneId makes JSONObject.put
		// leave that key out.
		return new JSONObject()
				.put("interdependent", String.valueOf(interdependent))
				.put("isCount", String.valueOf(isCount))
				.put("isPercentage", String.valueOf(isPercentage))
				.put("reportAsInteger", String.valueOf(reportAsInteger))
				.put("suppressNegatives", String.valueOf(suppressNegatives))
				.put("retain", String.valueOf(retain))
				.put("validateFrequencies", Arrays.toString(validateFrequencies))
				.put("forecast", String.valueOf(forecast))
				.put("window", String.valueOf(window))
				.put("modelCheck", String.valueOf(modelCheck))
				.put("frequencies", Arrays.toString(frequencies))
				.put("stdevCutOff", String.valueOf(stdevCutOff))
				.put("interval", String.valueOf(interval))
				.put("forecastModel", Arrays.toString(forecastModels))
				.put("stlModels", Arrays.toString(stlModels))
				.put("holidays", holidays)
				.put("businessHours", businessHours)
				.put("zoneId", zoneId != null ? zoneId.toString() : null);
	}
	
	/**
	 * Maps each JSON parameter name to a lambda that casts the target to ForecastParameters and
	 * calls one setter with the parsed text. A setter's MLException propagates out of the lambda,
	 * and any other AlgorithmParameters subtype fails the cast.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
	
	static
	{
		// HashMap rounds the requested capacity of 21 up to 32 buckets, which hold the 18 entries
		// without resizing.
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(21);
		
		tempReferenceMap.put("interdependent", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setInterdependent(Boolean.parseBoolean( paramValue )) );
		tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setAsCount(Boolean.parseBoolean( paramValue )) );
		tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setAsPercentage(( Boolean.parseBoolean( paramValue ))) );
		tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean( paramValue )) );
		tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean( paramValue )) );
		tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setRetain(Boolean.parseBoolean( paramValue )) );
		// Expects JSON array text such as ["true","false"]; malformed text makes the JSONArray
		// constructor throw.
		tempReferenceMap.put("validateFrequencies", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setValidateFrequencies(new JSONArray(paramValue)) );
		tempReferenceMap.put("forecast", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setForecast(Integer.parseInt( paramValue )) );
		tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setWindow(Integer.parseInt( paramValue )) );
		tempReferenceMap.put("modelCheck", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setModelCheck(Integer.parseInt( paramValue)) );
		// Expects JSON array text such as ["7","24"]; range checks then run inside the private
		// overload.
		tempReferenceMap.put("frequencies", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setFrequencies(new JSONArray(paramValue)) );
		tempReferenceMap.put("stdevCutOff", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setStdevCutOff(Double.parseDouble( paramValue )) );
		// Long.parseLong throws NumberFormatException on non-numeric text before the range check
		// in setInterval runs.
		tempReferenceMap.put("interval", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setInterval(Long.parseLong( paramValue )) );
		tempReferenceMap.put("forecastModels", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setForecastModels(paramValue) ); // Accepts comma separated String
		tempReferenceMap.put("stlModels", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setSTLModels(paramValue) ); // Accepts comma separated String
		tempReferenceMap.put("holidays", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setHolidays(paramValue));
		tempReferenceMap.put("businessHours", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setBusinessHours(paramValue));
		// ZoneId.of throws DateTimeException for an unknown or malformed zone id.
		tempReferenceMap.put("zoneId", (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj).setZoneId(ZoneId.of( paramValue )));
		
		// Wrapped as unmodifiable so the shared static map cannot change after class
		// initialisation.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}
}
