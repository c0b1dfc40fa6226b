package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This class refines an input time series to a fixed interval stream by filling
 * the time gaps in it. When no interval is given, it uses the most recurrent
 * least interval of the input time series as the refinement interval. Missing
 * samples are expected as null values in the series.
 */
public class RefineTimeSeries {
	private double[] dummyTime = null;
	private double[] series = null;
	private long[] time = null;
	public static final double SIGMA_TOLERANCE_FACTOR = 2;

	/**
	 * This constructor filters all the unwanted and disoriented data points and
	 * fills the gaps if possible.
	 * 
	 * @param time
	 * @param series
	 * @param interval
	 * @throws MLException
	 */
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {
		refine(time, series, interval);
	}

	/**
	 * This constructor accepts an arraylist of comma separated string pairs ( key
	 * - time , value - data ) which needs to be refined.
	 */
	public RefineTimeSeries(ArrayList<String> timeseries) throws MLException {
		int instants = timeseries.size();
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> time = new ArrayList<Long>();
		ArrayList<Double> series = new ArrayList<Double>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = timeseries.get(eachInstant).split(",");
			if (eachDataPoint.length != 2)
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Invalid Format ! ", null);
			time.add(Long.parseLong(eachDataPoint[0]));
			series.add(Double.parseDouble(eachDataPoint[1]));
			if (eachInstant != 0) {
				currentInterval = time.get(eachInstant) - time.get(eachInstant - 1);
				if (intervals.containsKey(currentInterval))
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				else
					intervals.put(currentInterval, 1);
			}
		}

		// Zero gaps come from repeated timestamps and must not be chosen as the interval, since
		// refine divides by it.
		intervals.remove((long) 0);
		TreeMap<Integer, Long> recurrentIntervals = new TreeMap<Integer, Long>();
		for (Long eachInterval : intervals.keySet())
			recurrentIntervals.put(intervals.get(eachInterval), eachInterval);

		// The interval that occurs most often wins; on a tie in counts the later key overwrites
		// the earlier in the TreeMap, so which interval is chosen is decided by HashMap iteration
		// order. With fewer than two distinct timestamps lastKey throws NoSuchElementException.
		refine(time, series, recurrentIntervals.get(recurrentIntervals.lastKey()));
	}

	/**
	 * This method internally calls all other refinement methods .
	 */
	private void refine(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {

		int instants = time.size();
		int fills = 0, nullReplacements = 0, manipulations = 0, eachFill = 0;
		long currentInterval = interval, currentStamp = 0;
		double filledFraction = 0.0d, fillWith = 0;
		ArrayList<Double> dummyTime = new ArrayList<Double>();
		dummyTime.add(1.0d);

		/**
		 * The first instant in the series is taken as the reference and is not
		 * refined.
		 */
		for (int eachInstant = 1; eachInstant < instants; eachInstant++) {
			// A null run is bridged by averaging the left neighbour with the first non-null to the
			// right; a run reaching the end copies the left value. The first instant is never
			// checked, so it must not be null.
			if (series.get(eachInstant) == null) { // Replace Null values with the mean of left and right values.
				if (eachInstant == instants - 1)
					series.set(eachInstant, series.get(instants - 2));
				else {
					manipulations = 1;
					while (eachInstant + manipulations < instants && series.get(eachInstant + manipulations) == null)
						manipulations++;
					if (eachInstant + manipulations == instants)
						series.set(eachInstant, series.get(eachInstant - 1));
					else
						series.set(eachInstant,
								(series.get(eachInstant - 1) + series.get(eachInstant + manipulations)) / 2);
				}
				nullReplacements++;
			}
			currentInterval = time.get(eachInstant) - time.get(eachInstant - 1);

			if (currentInterval < interval) {
				// Fills data series for unusual time stamps which are just lesser than the given
				// interval by averaging them.

				manipulations = 0;
				fillWith = 0;

				if (eachInstant == instants - 1) {
					time.set(eachInstant, time.get(eachInstant - 1) + interval); /*
														 * if its the last instant , then just replace its timestamp with appropriate
														 * value; the average below keeps its value
														 */
				}

				currentStamp = time.get(eachInstant); // fix reference stamp for comparison
				// Samples closer than one interval to the current stamp are merged into one
				// averaged point; removing from the lists shifts later elements left, so
				// eachInstant keeps pointing at the next candidate. Example: interval 10 with
				// stamps 0,4,7,12 averages the values at 4 and 7 into one point placed at stamp
				// 10.
				while (eachInstant < time.size() - 1 && time.get(eachInstant + 1) - currentStamp < interval) {
					fillWith += series.get(eachInstant); // take total value
					if (series.get(eachInstant + 1) == null) { // a missing sample merged in takes the value before it
						series.set(eachInstant + 1, series.get(eachInstant));
						nullReplacements++;
					}
					time.remove(eachInstant); // remove timestamp
					series.remove(eachInstant); // remove data
					manipulations++;
				}
				time.set(eachInstant, time.get(eachInstant - 1) + interval);
				// adjust current timestamp to be compatible with the given interval
				series.set(eachInstant, (fillWith + series.get(eachInstant)) / (manipulations + 1)); // get the average
																										// and dump in the
																										// current data
																										// point
				instants -= manipulations;
			}

			if (currentInterval > interval) {
				// Fills data series for unusual time stamps which are greater
				// than the defined interval by interpolating them.

				manipulations = (int) (Math.round((double) currentInterval / interval) - 1);
				for (eachFill = 0; eachFill < manipulations; eachFill++) {
					// Each inserted value is the mean of the previous point and the original right
					// neighbour, which has shifted to eachInstant + eachFill.
					time.add(eachInstant + eachFill, time.get(eachInstant - 1) + ((eachFill + 1) * interval));
					series.add(eachInstant + eachFill, (series.get(eachInstant + eachFill - 1)
							+ series.get(eachInstant + eachFill)) / 2);
					dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1);
				}
				fills += manipulations;
				// Skip past the inserted points so they are not examined again as gaps.
				eachInstant += manipulations;
				instants += manipulations;
			}

			// dummyTime is a plain 1-based counter kept in step with the lists; the size check
			// below relies on it growing exactly once per retained or inserted point.
			dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1);

			// Refinement is abandoned once inserted plus replaced values exceed 40% of the current
			// length; this is checked on every step, so an early burst of gaps can fail even if
			// later data is dense.
			filledFraction = (double) (fills + nullReplacements) / instants;
			if (filledFraction > 0.4d)
				throw new MLException(StatusCode.BAD_REQUEST,
						" Too many values missing to fill and hence inappropriate to forecast ! ", null);
		}

		if (dummyTime.size() != time.size() || dummyTime.size() != series.size())
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					" Ambiguity while refining given time series ! ", null);

		smoothenAnomalies(series);

		this.time = time.stream().mapToLong(Long::longValue).toArray();
		this.dummyTime = dummyTime.stream().mapToDouble(Double::doubleValue).toArray();
		this.series = series.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * This method identifies spikes in the series and fills them with the mean of
	 * neighbouring values.
	 */
	private void smoothenAnomalies(ArrayList<Double> series) throws MLException {
		// Smoothing runs in place from left to right, so a replaced value feeds the check of the
		// next index. A single-element series has index 0 equal to lastIndex and reads index 1.
		int lastIndex = series.size() - 1; // needed to avoid array out of bounds exception
		BasicStatistics basicStatistics = new BasicStatistics(series.stream().mapToDouble(Double::doubleValue).toArray());
		double lowerThreshold = basicStatistics.getLowerThreshold(SIGMA_TOLERANCE_FACTOR);
		double upperThreshold = basicStatistics.getUpperThreshold(SIGMA_TOLERANCE_FACTOR);
		double eachSample = 0D;
		for (int eachIndex = 0; eachIndex <= lastIndex; eachIndex++) {
			eachSample = series.get(eachIndex);
			if (eachSample < lowerThreshold || eachSample > upperThreshold) { // check if anomalous
				if (eachIndex == 0 || eachIndex == lastIndex) { // if its the first or the last instant
					if (eachIndex == 0) // if its the first instant
						series.set(eachIndex, series.get(eachIndex + 1));
					else
						series.set(eachIndex, series.get(eachIndex - 1));
				} else // anomaly is in between
					series.set(eachIndex, (series.get(eachIndex - 1) + series.get(eachIndex + 1)) / 2);
			}
		}
	}

	/**
	 * This method returns the most recurrent least interval in the given time
	 * series.
	 * 
	 * @param timestamps
	 * @return
	 */
	public static long mostRecurrentLeastInterval(ArrayList<Long> timestamps) {
		int instants = timestamps.size();
		long currentInterval = 0;
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
				if (intervals.containsKey(currentInterval))
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				else
					intervals.put(currentInterval, 1);
			}
		}
		intervals.remove((long) 0);
		TreeMap<Integer, Long> recurrentIntervals = new TreeMap<Integer, Long>();
		for (Long eachInterval : intervals.keySet())
			recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
		// Same selection rule as the string constructor: most frequent non-zero gap, ties resolved
		// by HashMap order, and fewer than two distinct stamps throws.
		return recurrentIntervals.get(recurrentIntervals.lastKey());
	}

	/**
	 * This method returns the refined real timestamps of the series
	 * 
	 * @return
	 */
	public long[] getTime() {
		return time;
	}

	/**
	 * This method returns the refined time stamps of the series
	 * 
	 * @return
	 */
	public double[] getDummyTime() {
		return dummyTime;
	}

	/**
	 * This method returns the refined series
	 * 
	 * @return
	 */
	public double[] getSeries() {
		return series;
	}

	/**
	 * This method returns the last time stamp of the refined time series
	 * 
	 * @return
	 */
	public long getLastTimestamp() {
		// Throws on an empty series; refine always keeps at least the first instant.
		return time[time.length - 1];
	}

}
