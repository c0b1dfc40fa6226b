package com.norvatia.ml.timeseries.ets.optimization;

/**
 * Nelder-Mead optimizer for the case when only the level factor has to be identified.
 * 
 * Only a single parameter is involved: alpha (Level).
 */
public class OptimizeLevelFactor extends NelderMeadOptimizer{

}
