package com.norvatia.ml.timeseries.ets.optimization;

/**
 * Nelder-Mead optimizer for the case when the level and seasonal factors have to be identified.
 * 
 * Two parameters are involved: alpha (level) and gamma (seasonal).
 */
public class OptimizeLevelAndSeasonalFactors extends NelderMeadOptimizer{

}
