package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Class for Analyzing AutoCorrelation for Different Lags in a Time Series 
 * 
 * 
 */
public class AutoCorrelationAnalysis {
    
    private static final int MIN_OBSERVATIONS = 6;
    
    private static final double CONFIDENCE_LEVEL = 0.95;
    
    private int optimalOrderForAutoRegression = 0;
    
    private int optimalOrderForMovingAverage = 0;
    
    private double[] lagVsACF = null;
    
    private double[] lagVsPACF = null;
    
    private double[] lagVsACVF = null;
   
    /**
     * Optimizes orders for AutoRegression and Moving Average for ARIMA model 
     * 
     * @param double[] signal - Time series
     * @throws MLException
     */
    public void optimizeOrdersForARandMA(double[] signal) 
            throws MLException {
        
        // Throws before lagVsACF is read if the series is null or shorter than six values. Call
        // populateAutoCorrelationAndCovariancePlots on the same series first, otherwise lagVsACF
        // is still null here.
        double confidenceMargin = confidenceMargin (signal, CONFIDENCE_LEVEL);
        
        // The sign of the lag-one autocorrelation picks the branch: positive for an
        // autoregressive signature, negative for a moving-average one.
        if( lagVsACF[1] > 0 ) {
            optimalOrderForAutoRegression = cutOff(lagVsPACF, confidenceMargin);
            optimalOrderForMovingAverage = 0;
        }
        
        // If lagVsACF[1] is exactly zero or NaN, neither branch runs and the orders from any
        // earlier call stay in place. Both branches count significant lags from lag one.
        if( lagVsACF[1] < 0 ) {
            optimalOrderForAutoRegression = 0;
            optimalOrderForMovingAverage = cutOff(Arrays.copyOfRange(lagVsACF, 1, lagVsACF.length), confidenceMargin);
        }
        
        return;
    }
    
    /**
     * Determines the cutoff in CorrelationFactor
     * 
     * @param double[] correlationFactors - Lags vs Auto-correlation factors
     * @param double confidenceMargin - Confidence margin
     * @return int - order 
     */
    private int cutOff (double[] correlationFactors, double confidenceMargin) {
        
        // Counts leading lags whose magnitude exceeds the margin and stops at the first one inside
        // it. For example, factors 0.5, 0.4, 0.1, 0.6 with margin 0.3 give 2.
        int lag = 0;
        
        for (double eachFactor : correlationFactors) {
            if( Math.abs(eachFactor) > confidenceMargin ) {
                lag = lag + 1;
            } else {
                break;
            }
        }
        
        return lag;
    }
    
    /**
     * Calculates the margin of confidence for Auto Correlation Factors
     * 
     * @param double[] series - Time series
     * @param double confidenceLevel - Confidence-level
     * @return double - Margin of confidence
     * @throws MLException
     */
    public static double confidenceMargin (double[] series, double confidenceLevel) 
            throws MLException {
        
        preCheck (series);
        
        // The margin is the two-sided normal quantile divided by the square root of the length. At
        // 0.95 the quantile of 0.025 is about -1.96, and with 100 values the margin is about
        // 0.196.
        return Math.abs( new NormalDistribution().inverseCumulativeProbability( (1.00 - confidenceLevel)/2.00 ) ) 
                / Math.sqrt(series.length);
    }
    
    /**
     * Populates auto-correlation and co-variance for lags in the time series
     * 
     * @param double[] series - Time series
     * @throws MLException
     */
    public void populateAutoCorrelationAndCovariancePlots (double[] series) 
            throws MLException {
        
        preCheck (series);
               
        int observations = series.length;
        // Gives maxLag + 1 entries, covering lag zero up to maxLag.
        int maxLag = maxLag(observations);
        
        BasicStatistics stats = new BasicStatistics(series);
        double mean = stats.getMean();
        double stdev = stats.getStandardDeviation();
        
        lagVsACF = new double[maxLag + 1];
        lagVsPACF = new double[maxLag + 1];
        lagVsACVF = new double[maxLag + 1];
        
        double acf = 0.00; 
        double lagStdev = 0.00;
        
        for (int eachLag = 0; eachLag <= maxLag; eachLag++) {
        
            acf = 0.00; 
            // Taken over the values from eachLag onward, so at lag zero it equals stdev and
            // lagVsACF[0] is the lag-zero sum over observations times stdev squared.
            lagStdev = 
                    new BasicStatistics( Arrays.copyOfRange(series, eachLag, observations) ).getStandardDeviation();
            
            for (int eachObservation = eachLag; eachObservation < observations; eachObservation++) {
                // Pairs each value with the one eachLag steps earlier. Both are centred on the
                // mean of the whole series, and the sum has observations minus eachLag terms.
                acf = acf + ( series[eachObservation] - mean ) * ( series[eachObservation - eachLag] - mean );
            }
                       
            // Divides by the full length rather than the number of pairs, so the ACVF shrinks
            // towards zero as the lag grows.
            lagVsACVF[eachLag] = acf / observations;
            lagVsACF[eachLag] = acf / ( stdev * lagStdev * observations );
            
            try {
                // The element at index eachLag is the last lag coefficient, because index zero
                // holds the intercept. At lag zero this is just the intercept, which the copy
                // below removes.
                lagVsPACF[eachLag] = AutoRegression.autoRegression(series, eachLag)[eachLag];
            } catch (MLException exception) {
                // A failure at one lag records zero for that lag instead of stopping the whole
                // plot.
                lagVsPACF[eachLag] = 0.0;
            }
            
        }
                 
        // Drops lag zero, so index i of lagVsPACF holds lag i + 1 while lagVsACF and lagVsACVF
        // keep index i as lag i.
        lagVsPACF = Arrays.copyOfRange(lagVsPACF, 1, maxLag + 1);
        
        return;
    }
    
    /**
     * Calculates auto-correlation factors for different lags in the time series
     * 
     * @param double[] series - Time series
     * @param int maxLag - Maximum acceptable lag
     * @return double[] - Auto-correlation factors for different lags 
     * @throws MLException
     */
    public static double[] lagsVsACFs (double[] series, int maxLag) 
            throws MLException {
        
        // A maxLag of zero or less falls back to the default for the series length. The result
        // array holds lags 1 to maxLag at index lag - 1.
        if( maxLag <= 0 ) {
            maxLag = maxLag(series.length);
        }
        
        double[] acfs = new double[maxLag];
        
        for (int eachLag = 1; eachLag <= maxLag; eachLag++) {
            acfs[eachLag - 1] = acf(series, eachLag);
        }
        
        return acfs;
    }
    
    /**
     * Calculates partial auto-correlation factors for different lags in the time series
     * 
     * @param double[] series - Time series
     * @param int maxLag - Maximum acceptable lag
     * @return double[] - Partial auto-correlation factors for different lags
     * @throws MLException
     */
    public static double[] lagsVsPACFs (double[] series, int maxLag) 
            throws MLException {
        
        if( maxLag <= 0 ) {
            maxLag = maxLag(series.length);
        }
        
        double[] pacfs = new double[maxLag];
        
        for (int eachLag = 1; eachLag <= maxLag; eachLag++) {
            pacfs[eachLag - 1] = pacf(series, eachLag);
        }
        
        return pacfs;
    }
    
    /**
     * Calculates auto-correlation factor for a lag in the time series
     * 
     * @param double[] series - Time series
     * @param int lag - Lag
     * @return double - Auto-correlation factor
     * @throws MLException
     */
    private static double acf (double[] series, int lag) 
            throws MLException {
        
        // Unlike the other methods here, this does not run preCheck, so length checks rely on
        // BasicStatistics and the caller.
        BasicStatistics stats = new BasicStatistics(series);
        
        int observations = series.length;
        
        double mean = stats.getMean();
        double stdev = stats.getStandardDeviation();
        double lagStdev = 
                new BasicStatistics( Arrays.copyOfRange(series, lag, observations) ).getStandardDeviation();
        
        double acf = 0.00;
        
        for (int eachObservation = lag; eachObservation < observations; eachObservation++) {
            acf = acf + ( series[eachObservation] - mean ) * ( series[eachObservation - lag] - mean );
        }
        
        // Same normalisation as populateAutoCorrelationAndCovariancePlots, so the results match
        // its lagVsACF at the same lag.
        return acf / ( stdev * lagStdev * observations );
    }
    
    /**
     * Calculates partial auto-correlation factor for a lag in the time series
     * 
     * @param double[] series - Time series
     * @param int lag - Lag
     * @return double - Partial auto-correlation factor
     * @throws MLException
     */
    private static double pacf (double[] series, int lag) 
            throws MLException {
        // Index lag skips the intercept at index zero, so this is the coefficient on the value lag
        // steps back.
        return AutoRegression.autoRegression(series, lag)[lag];
    }
    
    /**
     * Calculates the maximum acceptable lag for a given length of the series
     * 
     * @param int observations - Number of observations in the series
     * @return int - Maximum acceptable lag
     */
    public static int maxLag (int observations) {
        
        // Below 30 values the limit is half the length; 20 values give 10.
        if( observations < 30 ) {
            return observations / 2;
        }
        
        // From 30 values on, the limit is ten times log10, truncated. For example, 30 gives 14 and
        // 1000 gives 30.
        return (int) (10 * ( Math.log10(observations) ) );
    }
    
    /**
     * Pre-checks before autocorrelation-analysis
     * 
     * @param double[] series - Time series
     * @throws MLException
     */
    private static void preCheck (double[] series) 
            throws MLException {
        
        // Six values is the minimum; a null or shorter series is rejected with BAD_REQUEST.
        if( (series == null) || (series.length < MIN_OBSERVATIONS) ) {
            throw new MLException(StatusCode.BAD_REQUEST, 
                    "4069, Insuffient observations for AutoCorrelation analysis !", null);
        }
        
        return;
    }
    
    /**
     * Getter for Optimal order for auto-regression
     * @return int - Optimal order for auto-regression
     */
    public int getOptimalOrderForAutoRegression() {
        return optimalOrderForAutoRegression;
    }

    /**
     * Getter for Optimal order for moving average
     * @return int - Optimal order for moving average
     */
    public int getOptimalOrderForMovingAverage() {
        return optimalOrderForMovingAverage;
    }
    
    /**
     * Getter for lags vs ACFs
     * @return double[] - Lags vs ACFs
     */
    public double[] getLagsVsACFs() {
        return lagVsACF;
    }

    /**
     * Getter for the lags vs PACFs
     * @return double[] - Lags vs PACFs
     */
    public double[] getLagsVsPACFs() {
        return lagVsPACF;
    }
     
    /**
     * Getter for lags vs ACVFs
     * @return double[] - Lags vs ACVFs
     */
    public double[] getLagsVsACVFs() {
        return lagVsACVF;
    }
   
}
