package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;

/**
 * This class provides some utility methods related to Time series.
 */
public class TimeSeriesUtils {

	/**
	 * Utility to check whether time series consists of at least 5 values
	 */
	public static final boolean preCheckTimeSeries(double[] timeSeries) throws MLException {

		if (timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given time series cannot be null ! ", null);

		if (timeSeries.length == 0)
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given time series does not have any instants recorded ! ", null);

		// Five instants is the fixed lower bound shared by embedding, scaling and regression
		// below.
		if (timeSeries.length < 5)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, A time series must have atleast 5 instants recorded ! ", null);

		return true;
	}

	/**
	 * Utility to check whether time series consists of at least 5 values
	 */
	public static final boolean preCheckTimeSeries(List<Double> timeSeries) throws MLException {

		if (timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given time series cannot be null ! ", null);

		if (timeSeries.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given time series does not have any instants recorded ! ", null);

		if (timeSeries.size() < 5)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, A time series must have atleast 5 instants recorded ! ", null);

		return true;
	}

	/**
	 * Utility to check whether given inputs to algorithm is in appropriate format.
	 */
	public static final boolean preCheckTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int minimumSampleSize) throws MLException {
		if (timestamps == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given timestamps cannot be null ! ", null);

		if (timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given timeSeries cannot be null ! ", null);

		if (timestamps.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given timestamps does not have any instants recorded ! ", null);

		if (timeSeries.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given timeSeries does not have any samples recorded ! ", null);

		// Only the series length is checked against minimumSampleSize; timestamps may differ in
		// length.
		if (timeSeries.size() < minimumSampleSize)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, Given timeSeries must have atleast " + minimumSampleSize + " instants recorded ! ", null);

		return true;
	}

	/**
	 * This method checks whether two time series have similar number of values.
	 * 
	 * @param series1
	 * @param series2
	 * @throws MLException
	 */
	public static final void checkTotalInstants(double[] series1, double[] series2) throws MLException {
		if (series1.length != series2.length)
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Incompatible series pair ! ", null);
	}

	/**
	 * This method skips the forecast instants which fall on holidays or outside the
	 * business minutes, shifting the following instants forward so that the
	 * forecast resumes on the next allowed instant.
	 * 
	 * @param holidays
	 * @param zoneId
	 * @param businessMinutes
	 * @param forecastPoints
	 * @param lastTimestamp
	 * @param interval
	 * @param estimate
	 * @return
	 */
	public static JSONObject businessHourHolidayOperations(Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes, int forecastPoints,
			long lastTimestamp, long interval, double[] estimate) {
		// estimate holds the training fit followed by forecastPoints forecasts; the forecast for
		// point k is at index trainLength + k - 1.
		int trainLength = estimate.length - forecastPoints, pointsSkipped = 0, minutes = 0;
		long timestamp = 0, lastAllowedTimestamp = lastTimestamp;
		LocalDateTime date = null;
		JSONObject forecast = new JSONObject();

		for (int eachForecastPoint = 1; eachForecastPoint <= forecastPoints; eachForecastPoint++) {
			// Skipped instants push the stamp forward without consuming an estimate, so forecasts
			// keep their order but land on later allowed instants. Example: interval 1h, two
			// holiday instants skipped means point 1 is placed 3h after lastTimestamp. When a
			// whole week, and at least seven instants, pass with no allowed instant, none will
			// come, and the result holds fewer than forecastPoints entries.
			timestamp = lastTimestamp + (eachForecastPoint + pointsSkipped) * interval;
			if (timestamp - lastAllowedTimestamp > Math.max(Duration.ofDays(7).toMillis(), 7 * interval))
				break;
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);

			if (holidays != null) {
				DayOfWeek day = date.getDayOfWeek();
				if (holidays.contains(day)) {
					pointsSkipped++;
					eachForecastPoint--;
					continue;
				}
			}

			if (businessMinutes != null) {
				minutes = (date.getHour() * 60) + date.getMinute();
				// businessMinutes is minutes past midnight in zoneId, both bounds inclusive; for
				// example {540, 1020} keeps 09:00 to 17:00.
				if (minutes < businessMinutes[0] || minutes > businessMinutes[1]) {
					pointsSkipped++;
					eachForecastPoint--;
					continue;
				}
			}

			// Keys are epoch milliseconds as strings, so the result has no guaranteed order.
			forecast.put(String.valueOf(timestamp), estimate[trainLength + eachForecastPoint - 1]);
			lastAllowedTimestamp = timestamp;
		}

		return forecast;
	}

	/**
	 * This Method generates the Embedding Matrix of a Time Series with given Embedding Dimension.
	 * 
	 * @param timeSeries
	 * @param embeddingDimension
	 * @return
	 * @throws MLException
	 */
	public static final RealMatrix embedding(double[] timeSeries, int embeddingDimension) throws MLException {

		TimeSeriesUtils.preCheckTimeSeries(timeSeries);

		// A series shorter than the dimension comes back as a single row instead of an error.
		if (timeSeries.length < embeddingDimension)
			return MatrixUtils.createRowRealMatrix(timeSeries);

		// Example: length 7 and dimension 3 gives 5 rows of overlapping windows starting at 0
		// through 4.
		int dimensionCounterPart = timeSeries.length - embeddingDimension + 1;

		// one row per delay vector of length embeddingDimension
		RealMatrix embedding = MatrixUtils.createRealMatrix(dimensionCounterPart, embeddingDimension);

		for (int eachDimension = 0; eachDimension < dimensionCounterPart; eachDimension++)
			embedding.setRowVector(eachDimension, MatrixUtils.createRealVector(Arrays.copyOfRange(timeSeries, eachDimension, eachDimension + embeddingDimension)));

		return embedding;
	}

	/**
	 * This method scales the values linearly to range(0,1) using the minimum and
	 * maximum of the series. A series with no range is scaled to zeros.
	 * 
	 * @param timeSeries
	 * @return
	 * @throws MLException
	 */
	public static final double[] minMaxScaling(double[] timeSeries) throws MLException {
		TimeSeriesUtils.preCheckTimeSeries(timeSeries);

		int timeSeriesLength = timeSeries.length;
		double[] sortedEvents = new double[timeSeriesLength];
		System.arraycopy(timeSeries, 0, sortedEvents, 0, timeSeriesLength);
		// A sorted copy is used to find min and max; the input array is not modified.
		Arrays.sort(sortedEvents);

		double min = sortedEvents[0], max = sortedEvents[timeSeriesLength - 1], range = max - min;
		double[] scaledEvents = new double[timeSeriesLength];
		System.arraycopy(timeSeries, 0, scaledEvents, 0, timeSeriesLength);

		if (range == 0) {
			// With a constant series, dividing by a zero range would give NaN, so zeros are
			// returned instead.
			Arrays.fill(scaledEvents, 0d);
			return scaledEvents;
		}

		return DoubleStream.of(scaledEvents).map(rawValue -> (rawValue - min) / range).toArray();
	}

	/**
	 * This method returns the intercept and slope of the given time series.
	 * 
	 * @param series
	 * @return
	 * @throws MLException
	 */
	public static final double[] simpleRegression(double[] series) throws MLException {

		preCheckTimeSeries(series);
		int instants = series.length;
		SimpleRegression simpleRegression = new SimpleRegression(true);
		// The x values are 1-based positions, matching the indexing used in detrend and retrend.
		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
			simpleRegression.addData(eachInstant + 1, series[eachInstant]);
		return new double[] { simpleRegression.getIntercept(), simpleRegression.getSlope() };
	}

	/**
	 * This method returns the coefficient of the given time series excluding its
	 * standalone intercept.
	 * 
	 * @param series
	 * @return
	 * @throws MLException
	 */
	public static final double simpleRegressionWithoutIntercept(double[] series) throws MLException {

		preCheckTimeSeries(series);
		int instants = series.length;
		// Without an intercept the line is forced through the origin, so the slope alone describes
		// it.
		SimpleRegression simpleRegression = new SimpleRegression(false);
		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
			simpleRegression.addData(eachInstant + 1, series[eachInstant]);
		return simpleRegression.getSlope();
	}

	/**
	 * This method does the de-trending of the given time series with the slope
	 * supplied as arguments.
	 * 
	 * @param timeSeries
	 * @param slope
	 * @return
	 */
	public static final double[] detrend(double[] timeSeries, double slope) {
		// Position is 1-based, so detrend followed by retrend with the same slope restores the
		// input exactly apart from rounding.
		return IntStream.rangeClosed(1, timeSeries.length).mapToDouble(eachInstant -> timeSeries[eachInstant - 1] - (slope * eachInstant)).toArray();
	}

	/**
	 * This method reconstructs the detrended series using the supplied slope.
	 * 
	 * @param detrendedSeries
	 * @param slope
	 * @return
	 */
	public static final double[] retrend(double[] detrendedSeries, double slope) {
		return IntStream.rangeClosed(1, detrendedSeries.length).mapToDouble(eachInstant -> detrendedSeries[eachInstant - 1] + (slope * eachInstant)).toArray();
	}

	/**
	 * This method returns the natural logarithm for a positive value. For a negative
	 * value it returns the ratio of the logarithm of its absolute to the logarithm of
	 * twice its absolute, and for zero the logarithm of a very small constant.
	 * 
	 * @param value
	 * @return
	 */
	public static final double ln(double value) {
		// Non-positive inputs are mapped so the result stays finite instead of NaN or negative
		// infinity; the negative branch is not a logarithm of the value and does not invert with
		// exp. Values at or below -0.5 make the denominator zero or negative.
		if (value > 0d)
			return Math.log(value);
		else if (value < 0d)
			return Math.log(-1d * value) / Math.log(-2d * value);
		else
			return Math.log(1.0e-102);
	}
	
	/**
	 * This method applies {@link #ln(double)} to each element in the time series.
	 * 
	 * @param data
	 * @return
	 */
	public static final double[] findLog(double[] data) {

		double[] logData = new double[data.length];

		for (int i = 0; i < data.length; i++)
			logData[i] = ln(data[i]);

		return logData;
	}

}
