package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.stream.DoubleStream;

/**
 * Captures the min and max of a fitting series so other series can be scaled and restored with the
 * same bounds.
 */
public class MinMaxScaler {

	private double min = 0.0;
	private double max = 0.0;
	
	public MinMaxScaler(double[] timeSeries) {
		
		int timeSeriesLength = timeSeries.length;
		double[] sortedEvents = new double[timeSeriesLength];
		
		// Sorting a copy keeps the caller's array order unchanged; an empty array fails at index
		// 0.
		System.arraycopy(timeSeries, 0, sortedEvents, 0, timeSeriesLength);
		Arrays.sort(sortedEvents);
		
		this.min = sortedEvents[0];
		this.max = sortedEvents[timeSeriesLength-1];
	}
	
	public double[] transform(double[] timeSeries) {

		double range = (max - min);
		if(range == 0.0) {
			// With a constant fitted series every value scales to zero, in a new array as otherwise.
			return new double[timeSeries.length];
		}

		return DoubleStream.of(timeSeries).map((double rawValue) -> {
			return ((rawValue - min) / range);
		}).toArray();
	}
	
	
	public double[] inverseTransform(double[] scaledTimeSeries) {

		double range = (this.max - this.min);
		if(range == 0.0) {
			// A zero range restores every value to the single fitted value, in a new array.
			return DoubleStream.of(scaledTimeSeries).map(scaledValue -> this.max).toArray();
		}

		return DoubleStream.of(scaledTimeSeries).map((double scaledValue) -> {
			return ((scaledValue * range) + min);
		}).toArray();
	}
		
	/**
	 * Rescales a time series between 0 and 1 based on its min and max value (min-max scaling method). 
	 * 0 is mapped to the minimum value and 1 to the maximum.
	 * @param timeSeries
	 * @return the scaled events
	 */
	public final static double[] minMaxScaling(double[] timeSeries) throws MLException {
		
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);

		int timeSeriesLength = timeSeries.length;
		double[] sortedEvents = new double[timeSeriesLength];
		
		System.arraycopy(timeSeries, 0, sortedEvents, 0, timeSeriesLength);
		Arrays.sort(sortedEvents);
		
		double min = sortedEvents[0];
		double max = sortedEvents[timeSeriesLength-1];
		double range = (max - min);
		double[] scaledEvents = new double[timeSeriesLength];
		
		// Working on a copy leaves the caller's series untouched in both the constant and scaled
		// cases.
		System.arraycopy(timeSeries, 0, scaledEvents, 0, timeSeriesLength);
		if(range == 0.0) {
			Arrays.fill(scaledEvents, 0.0);
			return scaledEvents;
		}

		return DoubleStream.of(scaledEvents).map((double rawValue) -> {
			return ((rawValue - min) / range);
		}).toArray();
	}
}
