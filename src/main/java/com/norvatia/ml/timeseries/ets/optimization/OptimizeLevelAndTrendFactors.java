package com.norvatia.ml.timeseries.ets.optimization;

/**
 * Nelder-Mead optimizer for the case when the level and trend factors have to be identified.
 * 
 * Two parameters are involved: alpha (Level) and beta (trend).
 */
public class OptimizeLevelAndTrendFactors extends NelderMeadOptimizer{

}
