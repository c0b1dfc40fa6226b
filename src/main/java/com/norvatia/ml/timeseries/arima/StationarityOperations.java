package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

/**
 * Implements integration and seasonal differentiation to make a series
 * stationary
 * 
 * Note: Make sure you use BasicStatistics class to handle number crunching on
 * double[]
 */

public class StationarityOperations {

  /**
   * Order 0 means no differencing; lag 1 is ordinary first differencing.
   */
  private int order = 0;
  private int lag = 1;

  private ArrayList<double[]> lags = null;
  private BasicStatistics signalStatistics = null;

  /**
   * Differencing to make a series stationary
   * 
   * 
   * @param series Input double[]
   * @return double[]
   * @throws MLException
   */
  public double[] specificOrderDifferencing(double[] series) throws MLException {
    // With order 0 the input itself is returned and stored, so callers' changes to it, such as
    // mean centering, also affect the stored lag.
    if (order == 0) {
      signalStatistics = new BasicStatistics(series);

      lags = new ArrayList<>();

      lags.add(series);

      return series;
    }

    int observations = series.length;

    double[] signal = new double[observations];

    System.arraycopy(series, 0, signal, 0, observations);

    lags = new ArrayList<>();

    // Each level's input is kept before differencing, so integrate can rebuild the series by
    // walking lags from the last level back to the first.
    for (int eachDifferencing = 0; eachDifferencing < order; ++eachDifferencing) {
      lags.add(signal);
      signal = differentiate(signal, lag);
    }

    signalStatistics = new BasicStatistics(signal);

    return signal;
  }

  /**
   * Obtains the best order of differencing to make a series stationary
   * 
   * @param series                  Input double[]
   * @param maxOrderForDifferencing Maximum order of differencing to be permitted
   * @return double[]
   * @throws MLException
   */
  protected double[] optimizeOrderForDifferencing(double[] series, int maxOrderForDifferencing) throws MLException {
    int observations = series.length;

    signalStatistics = new BasicStatistics(series);

    double minStdev = signalStatistics.getStandardDeviation();
    double currentStdev = 0;
    double[] signal = new double[observations];
    double[] trendStationarySignal = new double[observations];

    System.arraycopy(series, 0, trendStationarySignal, 0, observations);
    BasicStatistics currentSignalStatistics = null;

    lags = new ArrayList<double[]>();

    for (int eachIteration = 1; eachIteration <= maxOrderForDifferencing; ++eachIteration) {
      lags.add(trendStationarySignal);

      signal = differentiate(trendStationarySignal, lag);

      currentSignalStatistics = new BasicStatistics(signal);
      currentStdev = currentSignalStatistics.getStandardDeviation();

      // Stops at the first order that does not lower the standard deviation and returns the
      // previous signal; order stays at the last improving level.
      if (currentStdev >= minStdev) {
        return trendStationarySignal;
      }

      minStdev = currentStdev;

      signalStatistics = currentSignalStatistics;

      order = eachIteration;

      // Each level is lag values shorter than the one before it.
      trendStationarySignal = new double[signal.length];

      System.arraycopy(signal, 0, trendStationarySignal, 0, signal.length);
    }

    // After a full loop with no early stop, lags holds one extra entry beyond order, and it is
    // dropped here. When the loop stops early the extra entry stays in place.
    if (lags.size() > order) {
      lags.remove(order);
    }

    return trendStationarySignal;

  }

  /**
   * Seasonal differencing to make a seasonal lag series stationary
   * 
   * @param series Seasonal lag series
   * @return double[]
   * @throws MLException
   */
  protected double[] seasonalStationarization(double[] series) throws MLException {

    lags = new ArrayList<double[]>();

    lags.add(series);

    // The seasonal path stores only one level, so the instance integrate works with it only when
    // order is 1.
    return differentiate(series, lag);

  }

  /**
   * Seasonal differencing internal implementation
   * 
   * 
   * @param series Input series
   * @param lag    Lag used for differencing
   * @return differenced series
   * @throws MLException
   */
  private double[] differentiate(double[] series, int lag) throws MLException {

    preCheck(series, lag);

    int observations = series.length;
    int signalDimension = observations - lag;

    double[] signal = new double[signalDimension];

    for (int eachObservation = 0; eachObservation < signalDimension; ++eachObservation) {
      // Output is lag shorter than the input; e.g. [1, 4, 9] with lag 1 gives [3, 5].
      signal[eachObservation] = series[eachObservation + lag] - series[eachObservation];
    }

    return signal;
  }

  /**
   * Reverses the seasonal differencing
   * 
   * @param signal                     Input stationary series
   * @param lag                        Lag introduced for differencing
   * @param originalPriorObservations  Un-differenced series having "lag" number
   *                                   of prior observations
   * @return double[]
   * @throws MLException
   */
  protected static double[] integrate(double[] signal, int lag, double[] originalPriorObservations)
      throws MLException {

    preCheck(signal, lag);

    int originalDimension = originalPriorObservations.length;
    int signalDimension = signal.length;
    int finalDimension = signalDimension + lag;

    int eachObservation = 0;
    double[] reconstructedSeries = new double[finalDimension];

    for (; eachObservation < lag; ++eachObservation) {
      reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation];
    }

    // Rebuilds the known range from the stored prior observations, then continues past it. A
    // forecast builds on the observation lag steps back while one exists, and on earlier rebuilt
    // forecasts after that; e.g. priors [1, 4] and signal [3, 5] give [1, 4, 9].
    for (; eachObservation < originalDimension; ++eachObservation) {
      reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation - lag]
          + signal[eachObservation - lag];
    }

    for (; eachObservation < finalDimension; ++eachObservation) {
      reconstructedSeries[eachObservation] = (eachObservation - lag < originalDimension ? originalPriorObservations[eachObservation - lag]
          : reconstructedSeries[eachObservation - lag]) + signal[eachObservation - lag];
    }

    return reconstructedSeries;

  }

  /**
   * Reverses differencing to obtain the forecasted values in the original scale
   * 
   * 
   * @param signal Differenced signal
   * @return series in the original scale
   * @throws MLException
   */
  protected double[] integrate(double[] signal) throws MLException {
    int signalDimension = signal.length;
    double[] reconstructedSeries = new double[signalDimension];

    System.arraycopy(signal, 0, reconstructedSeries, 0, signalDimension);

    for (int eachOrder = order - 1; eachOrder >= 0; --eachOrder) {
      reconstructedSeries = integrate(reconstructedSeries, lag, lags.get(eachOrder));
    }

    return reconstructedSeries;
  }

  /**
   * Mean centers the signal
   * 
   * 
   * @param signal Input signal
   */
  public void meanCenteringSignal(double[] signal) {
    int signalDimension = signal.length;
    // Uses statistics of the last differenced signal, so one of the differencing methods must run
    // first or this throws NullPointerException.
    double mean = signalStatistics.getMean();

    for (int eachIndex = 0; eachIndex < signalDimension; ++eachIndex) {
      signal[eachIndex] -= mean;
    }
  }

  protected double getMean() {
    return signalStatistics.getMean();
  }

  /**
   * Sets the order of differencing to make the series stationary
   * 
   * 
   * @param order Order of differencing
   * @return this instance
   */
  public StationarityOperations setOrder(int order) {
    this.order = order;
    return this;
  }

  /**
   * Gets the order of differencing to make the series stationary
   * 
   * @return order of differencing
   */
  protected int getOrder() {
    return order;
  }

  /**
   * Sets the number of observations to pass
   * 
   * 
   * @param lag Number of observations to pass
   * @return this instance
   */
  public StationarityOperations setLag(int lag) {
    this.lag = lag;
    return this;
  }

  /**
   * Checks the validity of series versus lag combination
   * 
   * 
   * @param series Input series
   * @param lag    Lag used for differencing
   * @throws MLException
   */
  private static void preCheck(double[] series, int lag) throws MLException {
    if (series == null) {
      throw new MLException(StatusCode.BAD_REQUEST, "4071, Series is null !", null);
    }

    int observations = series.length;

    // Fewer than two values, or lag ≥ length, would leave nothing to difference.
    if (observations < 2) {
      throw new MLException(StatusCode.BAD_REQUEST, "4071, Series must have atleast 2 observations to operate !", null);
    }

    if (lag >= observations) {
      throw new MLException(StatusCode.BAD_REQUEST,
          "4071, lag must be less than available observations to apply stationarity operations !", null);
    }

  }
}
