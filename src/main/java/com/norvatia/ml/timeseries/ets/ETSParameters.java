package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel.*;

/**
 * Parameters of exponential smoothing: the candidate models, the frequency, and the coefficients
 * and starters. A coefficient or starter left null is estimated or optimised during the fit.
 */
public class ETSParameters extends AlgorithmParameters
{
	/**
	 * In the order of the switch in ExponentialSmoothing.fitUsingESModel.
	 */
	public static enum ETSModel
	{
		/**
		 * EnumSet.range below depends on this order. Seasonal models run from
		 * SIMPLE_ADDITIVE_SEASON_ES to the end, Holt-Winters from
		 * HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, and pure trend from BROWNS_LINEAR_ES to
		 * HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES. Reordering changes those sets and the counts.
		 */
		SIMPLE_ES,
		BROWNS_LINEAR_ES,
		HOLTS_ADDITIVE_DOUBLE_ES,
		HOLTS_MULTIPLICATIVE_DOUBLE_ES,
		HOLTS_ADDITIVE_DAMPED_TREND_ES,
		HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES,
		SIMPLE_ADDITIVE_SEASON_ES,
		SIMPLE_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
	}
	
	public static enum ComponentType
	{
		ADDITIVE, MULTIPLICATIVE
	}
	
	/**
	 * The coefficients that ParameterOptimizer fits: alpha, beta, gamma and phi.
	 */
	public static enum MODEL_PARAMETER
	{
		LEVEL_SMOOTHING_COEFFICIENT, TREND_SMOOTHING_COEFFICIENT, SEASONAL_SMOOTHING_COEFFICIENT, DAMPENING_COEFFICIENT
	}
	
	/**
	 * Models with a trend component, Brown's included (its trend shares the level coefficient).
	 */
	public static final Set<ETSModel> TREND_MODELS = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(
			SIMPLE_ES, SIMPLE_ADDITIVE_SEASON_ES, SIMPLE_MULTIPLICATIVE_SEASON_ES)));
	
	/**
	 * Models with a seasonal component.
	 */
	public static final Set<ETSModel> SEASONAL_MODELS = Collections.unmodifiableSet(EnumSet.range(
			SIMPLE_ADDITIVE_SEASON_ES, HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES));
	
	/**
	 * Models whose trend is damped by phi.
	 */
	public static final Set<ETSModel> DAMPED_TREND_MODELS = Collections.unmodifiableSet(EnumSet.of(
			HOLTS_ADDITIVE_DAMPED_TREND_ES, HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES,
			HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
			HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES));
	
	/**
	 * Per model, the count of coefficients that the fit optimises (one for the level, and one
	 * each for a trend, a season and a damped trend), handed to PerformanceIndicators for AICc
	 * and BIC. Brown's model has one, since its trend takes the level coefficient.
	 */
	public static final Map<ETSModel, Integer> HYPERPARAMETER_COUNTS;
	
	/**
	 * Static initialisers run in text order, so this block must follow the three sets it reads.
	 */
	static
	{
		// EnumMap iterates in declaration order and rejects null keys.
		Map<ETSModel, Integer> counts = new EnumMap<>(ETSModel.class);
		for (ETSModel eachModel : ETSModel.values())
		{
			// Examples: SIMPLE_ES 1, BROWNS_LINEAR_ES 1, SIMPLE_ADDITIVE_SEASON_ES 1 + 1 = 2,
			// HOLTS_ADDITIVE_DAMPED_TREND_ES 1 + 1 + 1 = 3,
			// HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES 1 + 1 + 1 + 1 = 4.
			counts.put(eachModel, 1
					+ (TREND_MODELS.contains(eachModel) && eachModel != BROWNS_LINEAR_ES ? 1 : 0)
					+ (SEASONAL_MODELS.contains(eachModel) ? 1 : 0)
					+ (DAMPED_TREND_MODELS.contains(eachModel) ? 1 : 0));
		}
		// Read-only, so callers cannot change the counts that AICc and BIC rely on.
		HYPERPARAMETER_COUNTS = Collections.unmodifiableMap(counts);
	}
	
	/**
	 * By default every model is a candidate. values() returns a new array on each call, so each
	 * instance starts with its own.
	 */
	private ETSModel[]		models							= ETSModel.values();
	/**
	 * -1 means no season.
	 */
	private int				frequency						= -1;
	
	/**
	 * Both components default to additive when nothing is set.
	 */
	private ComponentType	trendType						= ComponentType.ADDITIVE;
	private ComponentType	seasonType						= ComponentType.ADDITIVE;
	
	/**
	 * Null means the fit estimates or optimises this value. A number fixes it.
	 */
	private Double			levelSmoothingCoefficient		= null;
	private Double			trendSmoothingCoefficient		= null;
	private Double			seasonalSmoothingCoefficient	= null;
	private Double			dampeningCoefficient			= null;
	
	private Double			levelStarter					= null;
	private Double			trendStarter					= null;
	private double[]		seasonalStarters				= null;
	
	public ETSParameters()
	{
	}
	
	/**
	 * Copies every setting, so that fitting the copy leaves the original as it was.
	 */
	public ETSParameters(ETSParameters parameters)
	{
		// The models array is shared with the original, not copied. Replacing an element through
		// one instance shows in the other.
		this.models = parameters.models;
		this.frequency = parameters.frequency;
		this.trendType = parameters.trendType;
		this.seasonType = parameters.seasonType;
		this.levelSmoothingCoefficient = parameters.levelSmoothingCoefficient;
		this.trendSmoothingCoefficient = parameters.trendSmoothingCoefficient;
		this.seasonalSmoothingCoefficient = parameters.seasonalSmoothingCoefficient;
		this.dampeningCoefficient = parameters.dampeningCoefficient;
		this.levelStarter = parameters.levelStarter;
		this.trendStarter = parameters.trendStarter;
		// The seasonal starters alone are cloned, so changing the copy's array leaves the
		// original's intact. Null stays null.
		this.seasonalStarters = parameters.seasonalStarters == null ? null : parameters.seasonalStarters.clone();
	}
	
	/**
	 * Models with both a trend and a season: the Holt-Winters family.
	 */
	public static ETSModel[] getCombinedModels()
	{
		// The last eight constants, through to the end of the enum.
		return EnumSet.range(HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES)
				.toArray(new ETSModel[0]);
	}
	
	/**
	 * Models with a trend and no season: Brown's and Holt's.
	 */
	public static ETSModel[] getPureTrendModels()
	{
		// Five models: Brown's and the four Holt's variants.
		return EnumSet.range(BROWNS_LINEAR_ES, HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES).toArray(new ETSModel[0]);
	}
	
	/**
	 * Models with no trend: simple smoothing and the two simple seasonal models.
	 */
	public static ETSModel[] getPureSeasonalModels()
	{
		// A new array on each call, so a caller may change it freely.
		return new ETSModel[] { SIMPLE_ES, SIMPLE_ADDITIVE_SEASON_ES, SIMPLE_MULTIPLICATIVE_SEASON_ES };
	}
	
	/**
	 * The two simple seasonal models, which need a season.
	 */
	public static ETSModel[] getPureSeasonalModelsWithoutSimpleES()
	{
		return new ETSModel[] { SIMPLE_ADDITIVE_SEASON_ES, SIMPLE_MULTIPLICATIVE_SEASON_ES };
	}
	
	public ETSModel[] getModels()
	{
		return models;
	}
	
	public ETSParameters setModels(ETSModel[] models)
	{
		this.models = models;
		return this;
	}
	
	public int getFrequency()
	{
		return frequency;
	}
	
	public ETSParameters setFrequency(int frequency)
	{
		// No check is made here. -1 keeps the models without a season.
		this.frequency = frequency;
		return this;
	}
	
	/**
	 * Sets the frequency that one candidate model is fitted with.
	 */
	protected void setFrequencyInternally(int frequency)
	{
		// Unlike setFrequency, returns nothing, so it cannot be chained.
		this.frequency = frequency;
	}
	
	public ComponentType getTrendType()
	{
		return trendType;
	}
	
	public ETSParameters setTrendType(ComponentType trendType)
	{
		this.trendType = trendType;
		return this;
	}
	
	public ComponentType getSeasonType()
	{
		return seasonType;
	}
	
	public ETSParameters setSeasonType(ComponentType seasonType)
	{
		this.seasonType = seasonType;
		return this;
	}
	
	public Double getLevelSmoothingCoefficient()
	{
		return levelSmoothingCoefficient;
	}
	
	public ETSParameters setLevelSmoothingCoefficient(Double levelSmoothingCoefficient)
	{
		this.levelSmoothingCoefficient = levelSmoothingCoefficient;
		return this;
	}
	
	public Double getTrendSmoothingCoefficient()
	{
		return trendSmoothingCoefficient;
	}
	
	public ETSParameters setTrendSmoothingCoefficient(Double trendSmoothingCoefficient)
	{
		this.trendSmoothingCoefficient = trendSmoothingCoefficient;
		return this;
	}
	
	public Double getSeasonalSmoothingCoefficient()
	{
		return seasonalSmoothingCoefficient;
	}
	
	public ETSParameters setSeasonalSmoothingCoefficient(Double seasonalSmoothingCoefficient)
	{
		this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
		return this;
	}
	
	public Double getDampeningCoefficient()
	{
		return dampeningCoefficient;
	}
	
	public ETSParameters setDampeningCoefficient(Double dampeningCoefficient)
	{
		this.dampeningCoefficient = dampeningCoefficient;
		return this;
	}
	
	public Double getLevelStarter()
	{
		return levelStarter;
	}
	
	public ETSParameters setLevelStarter(Double levelStarter)
	{
		this.levelStarter = levelStarter;
		return this;
	}
	
	public Double getTrendStarter()
	{
		return trendStarter;
	}
	
	public ETSParameters setTrendStarter(Double trendStarter)
	{
		this.trendStarter = trendStarter;
		return this;
	}
	
	public double[] getSeasonalStarters()
	{
		return seasonalStarters;
	}
	
	public ETSParameters setSeasonalStarters(double[] seasonalStarters)
	{
		this.seasonalStarters = seasonalStarters;
		return this;
	}
	
	public JSONObject toJSON()
	{
		// Every value is written as text. Unset values become "null", and frequency with no season
		// becomes "-1".
		return new JSONObject()
				.put("models", Arrays.toString(models))
				.put("frequency", String.valueOf(frequency))
				.put("trendType", String.valueOf(trendType))
				.put("seasonType", String.valueOf(seasonType))
				.put("levelSmoothingCoefficient", String.valueOf(levelSmoothingCoefficient))
				.put("trendSmoothingCoefficient", String.valueOf(trendSmoothingCoefficient))
				.put("seasonalSmoothingCoefficient", String.valueOf(seasonalSmoothingCoefficient))
				.put("dampeningCoefficient", String.valueOf(dampeningCoefficient))
				.put("levelStarter", String.valueOf(levelStarter))
				.put("trendStarter", String.valueOf(trendStarter))
				.put("seasonalStarters", Arrays.toString(seasonalStarters));
	}
}
