/*
 * Fits a moving-average model to a signal. The innovations recursion over the autocovariances
 * fills a triangle of theta coefficients and one-step prediction variances, and the first
 * orderForMovingAverage entries of its last row become the starting coefficients. The signal's
 * one-step innovations are then computed, and a bounded Nelder-Mead search refines the
 * coefficients by maximizing a log-likelihood, after which standard errors are derived. The cost
 * function reads innovations, coefficientsAR and the bounds from fields, so estimateMAProcess must
 * set them before optimizing, and the getters return null until it has run.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Implements the innovations algorithm
 * 
 * @implNote : 1, implements the innovation algorithm to estimate the
 *           coefficients of Moving Average (MA) process and their standard
 *           errors
 * 
 *           2, implements the coefficient optimizer to maximize the
 *           loglikelihood of the Moving Average (MA) process
 */
public class InnovationsAlgorithm {

  protected static final double SIMPLEX_RELATIVE_THRESHOLD = 1.0e-3;
  protected static final double SIMPLEX_ABSOLUTE_THRESHOLD = 1.0e-3;
  /**
   * Exceeding either cap makes the optimizer throw, which optimizeMACoefficients swallows.
   */
  protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000;
  protected static final int MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;

  /**
   * Holds the innovations estimate first, then the optimizer's result when the search finishes.
   */
  private double[] coefficientsMA = null;
  private double[] stdErrorsMA = null;

  private double[] innovations = null;
  private double[] coefficientsAR = null;

  /**
   * Per-coefficient bounds for the mapping adapter, filled by estimateMAProcess before
   * getCostFunction reads them.
   */
  private double[] minValues = null;
  private double[] maxValues = null;

  /**
   * Needs maxLag of at least 1, acvf with at least maxLag + 1 entries (kappa reaches eachLag + 1),
   * orderForMovingAverage between 1 and maxLag, and a non-empty signal; forecastPoints only
   * lengthens the arrays, whose tail stays zero.
   */
  protected void estimateMAProcess(double[] signal, double[] acvf, int orderForMovingAverage, int maxLag,
      int forecastPoints, double[] coefficientsAR)
      throws MLException {
    double[][] coeffMatrix = new double[maxLag][maxLag];
    double[] covarianceIntermediate = new double[maxLag + 1];

    // Entry 1 is also rewritten by the first pass below; entry k + 1 is set at the end of pass k
    // and serves as the divisor for instant k.
    covarianceIntermediate[0] = covarianceIntermediate[1] = acvf[0];

    double sum = 0.0;

    double[] thetaComponent1 = null;
    double[] thetaComponent2 = null;
    double[] covarianceComponent = null;

    int eachInstant = 0;

    // Calculate the matrix of thetas
    for (int eachLag = 0; eachLag < maxLag; eachLag++) {
      // Instant -1 only resets sum; real updates run for instants 0 to eachLag - 1.
      for (eachInstant = -1; eachInstant < eachLag; eachInstant++) {
        if (eachInstant == -1) {
          sum = 0.0;
        } else {
          thetaComponent1 = Arrays.copyOfRange(coeffMatrix[eachInstant], 0, eachInstant + 1);
          // Takes the slice of equal length eachInstant + 1 ending at this row's diagonal, so
          // evaluateSum can pair it with row eachInstant.
          thetaComponent2 = Arrays.copyOfRange(coeffMatrix[eachLag], eachLag - eachInstant, eachLag + 1);
          covarianceComponent = Arrays.copyOfRange(covarianceIntermediate, 0, eachInstant + 1);
          sum = evaluateSum(thetaComponent1, thetaComponent2, covarianceComponent);

          // Example: at eachLag 1, eachInstant 0, row 0 is all zero, so sum is 0 and column 0
          // becomes acvf[1] / acvf[0]. A zero divisor yields NaN or infinity.
          coeffMatrix[eachLag][eachLag - eachInstant - 1] = (acvf[kappa(eachLag, eachInstant)] - sum)
              / covarianceIntermediate[eachInstant + 1];
        }
      }

      thetaComponent1 = Arrays.copyOfRange(coeffMatrix[eachLag], 0, eachLag + 1);
      covarianceComponent = Arrays.copyOfRange(covarianceIntermediate, 0, eachLag + 1);
      sum = evaluateSum(thetaComponent1, covarianceComponent);

      // Prediction variance after eachLag + 1 steps: the lag-0 autocovariance minus the
      // theta-squared weighted variances.
      covarianceIntermediate[eachLag + 1] = acvf[0] - sum;
    }

    coefficientsMA = Arrays.copyOfRange(coeffMatrix[maxLag - 1], 0, orderForMovingAverage);

    for (int eachCoefficient = 0; eachCoefficient < orderForMovingAverage; eachCoefficient++) {
      // Only NaN is reset; infinite values pass through.
      if (Double.isNaN(coefficientsMA[eachCoefficient])) {
        // SET DEFAULT VALUE 0.0 FOR THETA IF IT IS NaN
        coefficientsMA[eachCoefficient] = 0;
      }
    }

    // Estimate Innovations

    int sampleSize = signal.length;
    int totalDimension = sampleSize + forecastPoints;
    int eachPrediction = 1;
    int previousIndex = 0;
    double thetaWeightedSum = 0.0;
    double[] predictions = new double[totalDimension];
    // The whole last row weights past innovations, not just the first orderForMovingAverage
    // entries.
    double[] thetaTillMaxLag = coeffMatrix[maxLag - 1];
    innovations = new double[totalDimension];
    // The first prediction is 0, so the first innovation is the first observation.
    innovations[0] = signal[0];

    // predictions with fewer than maxLag prior observations; theta 0 weighs the latest one
    while (eachPrediction < maxLag) {
      for (int eachTheta = 0; eachTheta < eachPrediction; eachTheta++) {
        previousIndex = eachPrediction - eachTheta - 1;
        thetaWeightedSum += thetaTillMaxLag[eachTheta] * (signal[previousIndex] - predictions[previousIndex]);
      }

      predictions[eachPrediction] = thetaWeightedSum;

      innovations[eachPrediction] = signal[eachPrediction] - thetaWeightedSum;

      thetaWeightedSum = 0.0;
      eachPrediction++;
    }

    // From here on, exactly the maxLag most recent innovations are used.
    while (eachPrediction < sampleSize) {
      for (int eachTheta = 0; eachTheta < maxLag; eachTheta++) {
        previousIndex = eachPrediction - eachTheta - 1;
        thetaWeightedSum += thetaTillMaxLag[eachTheta] * (signal[previousIndex] - predictions[previousIndex]);
      }

      predictions[eachPrediction] = thetaWeightedSum;

      innovations[eachPrediction] = signal[eachPrediction] - thetaWeightedSum;

      thetaWeightedSum = 0.0;
      eachPrediction++;
    }

    // Stored because the cost function reads it on every evaluation.
    this.coefficientsAR = coefficientsAR;

    minValues = new double[orderForMovingAverage];
    maxValues = new double[orderForMovingAverage];

    // Each coefficient is searched within [0, 1]; minValues keeps its default zeros.
    Arrays.fill(maxValues, 1.0);

    optimizeMACoefficients(signal);

    stdErrorsMA = new double[orderForMovingAverage];

    // With 100 observations this is 0.1.
    stdErrorsMA[0] = Math.sqrt(1.0 / sampleSize);

    // Error of theta j is sqrt((1 + sum of squares of the first j coefficients) / n); e.g. first
    // coefficient 0.5 and n 100 give sqrt(0.0125), about 0.112.
    for (int eachTheta = 1; eachTheta < orderForMovingAverage; eachTheta++) {
      sum = 1;
      for (int eachCoefficient = 0; eachCoefficient < eachTheta; eachCoefficient++) {
        sum += (coefficientsMA[eachCoefficient] * coefficientsMA[eachCoefficient]);
      }

      stdErrorsMA[eachTheta] = Math.sqrt(sum / sampleSize);
    }

    // The optimized coefficients and the derived errors can be NaN, so both are reset here.
    for (int eachCoefficient = 0; eachCoefficient < orderForMovingAverage; ++eachCoefficient) {

      if (Double.isNaN(coefficientsMA[eachCoefficient])) {
        // SET DEFAULT VALUE 0.0 FOR THETA IF IT IS NaN
        coefficientsMA[eachCoefficient] = 0;
      }

      if (Double.isNaN(stdErrorsMA[eachCoefficient])) {
        // SET DEFAULT VALUE 0.0 FOR STANDARD ERROR IF IT IS NaN
        stdErrorsMA[eachCoefficient] = 0;
      }

    }
  }

  /**
   * If the optimizer throws, the assignment is skipped and coefficientsMA keeps the innovations
   * estimate.
   */
  private void optimizeMACoefficients(double[] dataPoints) throws MLException {
    try {
      MultivariateFunctionMappingAdapter costFunc = getCostFunction(dataPoints);
      coefficientsMA = optimize(coefficientsMA, costFunc);
    } catch (TooManyEvaluationsException | TooManyIterationsException e) {
      // keep the innovations estimates when the optimizer does not converge
    }
  }

  /**
   * The simplex works in the adapter's unbounded space, and the best point is mapped back into
   * [minValues, maxValues] before returning.
   */
  protected double[] optimize(double[] initialGuess, MultivariateFunctionMappingAdapter costFunction)
      throws TooManyEvaluationsException, TooManyIterationsException {
    SimplexOptimizer optimizer = new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);
    // maximize the loglikelihood
    PointValuePair unBoundedResult = optimizer.optimize(new OptimizationData[] { GoalType.MAXIMIZE,
        new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION), new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION),
        new InitialGuess(initialGuess), new ObjectiveFunction(costFunction),
        new NelderMeadSimplex(initialGuess.length) });
    return costFunction.unboundedToBounded(unBoundedResult.getPoint());
  }

  /**
   * Each evaluation rebuilds a fitted series via ARIMA.arma from the stored innovations, AR
   * coefficients and the trial MA point, then scores it with the log-likelihood of the data.
   */
  protected MultivariateFunctionMappingAdapter getCostFunction(double[] dataPoints) throws MLException {
    MultivariateFunction multivariateFunction = new MultivariateFunction() {
      @Override
      public double value(double[] point) {
        try {
          return PerformanceIndicators.computeLogLikelihood(dataPoints,
              ARIMA.arma(dataPoints, innovations, coefficientsAR, point, 0));
        } catch (MLException mLException) {
          // A failed model evaluation gives negative infinity, the worst value while maximizing.
          return Double.NEGATIVE_INFINITY;
        }
      }
    };
    return new MultivariateFunctionMappingAdapter(multivariateFunction, minValues, maxValues);
  }

  /**
   * Absolute distance between two instants, used as the autocovariance index.
   */
  private int kappa(int instant1, int instant2) {
    return Math.abs(instant1 - instant2);
  }

  /**
   * Pairs the two theta slices from their ends with covariances from the start; for length 2 it is
   * t1[1]*t2[1]*cov[0] + t1[0]*t2[0]*cov[1].
   */
  private double evaluateSum(double[] thetaComponent1, double[] thetaComponent2, double[] covarianceComponent) {
    int dimension = thetaComponent1.length;
    double sum = 0.0;

    for (int eachComponent = 0; eachComponent < dimension; eachComponent++) {
      sum += thetaComponent1[dimension - eachComponent - 1] * thetaComponent2[dimension - eachComponent - 1]
          * covarianceComponent[eachComponent];
    }

    return sum;
  }

  /**
   * Same reversed pairing as above, with the single theta slice squared.
   */
  private double evaluateSum(double[] thetaComponent, double[] covarianceComponent) {
    int dimension = thetaComponent.length;
    double sum = 0.0;
    double thetaValue = 0.0;

    for (int eachComponent = 0; eachComponent < dimension; eachComponent++) {
      thetaValue = thetaComponent[dimension - eachComponent - 1];
      sum += thetaValue * thetaValue * covarianceComponent[eachComponent];
    }

    return sum;
  }

  /**
   * Returns the field array itself, so changes by callers alter this instance's state.
   */
  protected double[] getCoefficientsMA() {
    return coefficientsMA;
  }

  protected double[] getStdErrorsMA() {
    return stdErrorsMA;
  }

  protected double[] getInnovations() {
    return innovations;
  }

}
