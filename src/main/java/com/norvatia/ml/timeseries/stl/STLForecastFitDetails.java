package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;

import java.util.Arrays;

/**
 * Contains the STL forecast fit details.
 */
public class STLForecastFitDetails
{
	/**
	 * For decompositions these arrays are the ones passed to the constructor, not copies.
	 */
	private double[] trend = null, season = null, residual = null, logTransformedSeries = null;
	/**
	 * This default is replaced by both constructors.
	 */
	private STLModel stlModel = STLModel.COMPETE; 
	
	/**
	 * Constructor to set the instance variables with trend, season, residual and model type.
	 * 
	 * @param trend Trend component
	 * @param season Seasonal component
	 * @param residual Residual component
	 * @param stlModel Model type
	 */
	public STLForecastFitDetails(double[] trend, double[] season, double[] residual, STLModel stlModel)
	{
		this.trend = trend;
		this.season = season;
		this.residual = residual;
		this.stlModel = stlModel;
	}
	
	/**
	 * Constructor that assimilates the learning components to the mean of the series.
	 * 
	 * @param mean Mean of the series
	 * @param dimension Dimension of components
	 * @param stlModel STL model
	 */
	public STLForecastFitDetails(double mean, int dimension, STLModel stlModel)
	{
		trend = new double[dimension];
		season = new double[dimension];
		residual = new double[dimension];
		// For MULTIPLICATIVE, the residual holds log(mean) in every slot, so exp of the component
		// sum gives back the mean. residual is the same array as logTransformedSeries, so a change
		// to one shows in the other. A mean of zero or less gives -Infinity or NaN here.
		if (stlModel.equals(STLModel.MULTIPLICATIVE))
		{
			logTransformedSeries = new double[dimension];
			Arrays.fill(logTransformedSeries, Math.log(mean));
			residual = logTransformedSeries;
			this.stlModel = stlModel;
		}
		else
		{
			Arrays.fill(residual, mean);
			// Every model other than MULTIPLICATIVE, including COMPETE, is stored as ADDITIVE.
			this.stlModel = STLModel.ADDITIVE; 
		}
	}
	
	/**
	 * Sets the log transformed series.
	 * 
	 * @param logTransformedSeries Log transformed series
	 * @return STL fit details
	 */
	public STLForecastFitDetails setLogTransformedSeries(double[] logTransformedSeries)
	{
		this.logTransformedSeries = logTransformedSeries;
		return this;
	}
	
	/**
	 * Returns the log transformed series.
	 * 
	 * @return Log fit series
	 */
	public double[] getLogTransformedSeries()
	{
		return logTransformedSeries;
	}
	
	/**
	 * Returns the trend component.
	 * 
	 * @return Trend component
	 */
	public double[] getTrend()
	{
		return trend;
	}
	
	/**
	 * Returns the seasonal component.
	 * 
	 * @return Seasonal component
	 */
	public double[] getSeason()
	{
		return season;
	}
	
	/**
	 * Returns the residual component.
	 * 
	 * @return Residual component
	 */
	public double[] getResidual()
	{
		return residual;
	}
	
	/**
	 * Returns the STL model.
	 * 
	 * @return STL model
	 */
	public STLModel getSTLModel()
	{
		return stlModel;
	}
}
