/*
 * Fits a series against its own past values by ordinary least squares from Apache Commons Math. An
 * instance checks its input in the constructor, builds the lagged design once and loads it into
 * its own regression object; the coefficient, residual and standard-error getters then read from
 * that object and give an empty array when the design is singular. The static autoRegression
 * builds the same design without those checks, always fits an intercept, and returns zeros for
 * every coefficient when the fit throws.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Class for Auto-regression
 * 
 *
 */
public class AutoRegression {
    
    /**
     * One regression per instance, loaded with data by the constructor, so the getters have data
     * to work on only after construction succeeds.
     */
    private OLSMultipleLinearRegression autoRegression = new OLSMultipleLinearRegression();
    
    protected AutoRegression (double[] series, int order, boolean isNoIntercept)
            throws MLException {
        
        // Runs before any array is sized, so a null series or too few observations for the order
        // raises a BAD_REQUEST MLException at once.
        preCheck (series, order);
        
        int observations = series.length;
        int pairs = observations - order;
        
        double[] dependent = new double[pairs];
        double[][] independent = new double[pairs][order];
        
        // Row i pairs series[i + order] with the order values just before it, nearest lag first.
        // For series a0..a5 and order 2 there are 4 rows: row 0 is a2 against (a1, a0), and row 3
        // is a5 against (a4, a3).
        for (int eachObservation = 0; eachObservation < pairs; ++ eachObservation) {
            
            dependent[eachObservation] = series[eachObservation + order];
            
            for (int eachIndependent = 0; eachIndependent < order; ++ eachIndependent) {
                independent[eachObservation][eachIndependent] = series[eachObservation + order - eachIndependent - 1];
            }
        }
       
        // Must come before newSampleData, because the library decides whether to add an intercept
        // column when the sample data is loaded.
        autoRegression.setNoIntercept(isNoIntercept);
        autoRegression.newSampleData(dependent, independent);
        
        return;
    }
    
    /**
     * Calculates the coefficients (regressors) for AutoRegression for ARIMA model
     * 
     * @return double[] - Coefficients for Auto-regression
     */
    protected double[] getCoefficients() {
        
        try {
            // With an intercept the first value is the intercept and the rest follow the lag
            // columns, lag 1 first; with no intercept only the lag coefficients come back.
            return autoRegression.estimateRegressionParameters();
        } catch (SingularMatrixException sMException) {
            // An empty array, not zeros, marks a singular design, so callers must check the length
            // before indexing.
            return new double[0];
        }
    }
    
    /**
     * Calculates the estimated residuals
     * @return double[] - Residuals
     */
    protected double[] getResiduals() {
        
        try {
            return autoRegression.estimateResiduals();
        } catch (SingularMatrixException sMException) {
            return new double[0];
        }
    }
    
    /**
     * Calculates standard-errors of AutoRegression coefficients
     * @return double[] - Standard-errors of regression coefficients
     */
    protected double[] getCoeffStdErrors() {
        
        try {
            return autoRegression.estimateRegressionParametersStandardErrors();
        } catch (SingularMatrixException sMException) {
            return new double[0];
        }
    }
    
    /**
     *
     * Calculates Auto Regression coefficients for a signal
     * 
     * @param double[] series - Signal
     * @param int order - Order for Auto Regression
     * @return double[] - Regression coefficients, intercept first; all zero if the regression fails
     * @throws MLException
     */
    protected static double[] autoRegression (double[] series, int order) 
            throws MLException {
          
        // No preCheck here, so an order greater than the series length makes pairs negative, and
        // the allocation below throws NegativeArraySizeException, which the catch does not handle.
        int observations = series.length;
        int pairs = observations - order;
        
        double[] dependent = new double[pairs];
        double[][] independent = new double[pairs][order];
        
        for (int eachObservation = 0; eachObservation < pairs; ++ eachObservation) {
            
            dependent[eachObservation] = series[eachObservation + order];
            
            for (int eachIndependent = 0; eachIndependent < order; ++ eachIndependent) {
                independent[eachObservation][eachIndependent] = series[eachObservation + order - eachIndependent - 1];
            }
        }
        
        OLSMultipleLinearRegression regression = null;
        double[] coefficients = null;
        
        try {
            
            // A fresh regression keeps the library default of fitting an intercept, so index order
            // of the result is the coefficient of the farthest lag; AutoCorrelationAnalysis reads
            // that entry as the partial autocorrelation.
            regression = new OLSMultipleLinearRegression();
            
            regression.newSampleData(dependent, independent);
            
            coefficients = regression.estimateRegressionParameters();
        
        } catch (MathIllegalArgumentException mIAException) {
            
            // SingularMatrixException is a MathIllegalArgumentException, so a singular design ends
            // here too, with order + 1 zeros, the same length a successful fit returns.
            coefficients = new double[order + 1];
            
            Arrays.fill(coefficients, 0.00);
        }
        
        return coefficients;
    }
    
    /**
     * Pre-checks for auto-regression
     * 
     * @param double[] series - series
     * @param int order - order for auto-regression
     * @throws MLException
     */
    private static void preCheck (double[] series, int order) 
            throws MLException {
        
        if( series == null  ) {
            throw new MLException(StatusCode.BAD_REQUEST, 
                    "4071, Series is null !", null);
        }
        
        int observations = series.length;
        int pairs = observations - order;
        
        // Together the two checks need observations >= order + 3 and observations > 2 * order.
        // Order 2 needs 5 observations, while order 4 needs 9 because the second check is the
        // stricter one.
        if( observations < order + ARIMAParameters.MINIMUM_PAIRS  ) {
            throw new MLException(StatusCode.BAD_REQUEST, 
                    "4073, Observations insufficient w.r.t. the order specified for AutoRegression !", null);
        }
        
        if( pairs <= order  ) {
            throw new MLException(StatusCode.BAD_REQUEST, 
                    "4073, Observations insufficient w.r.t. the order specified for AutoRegression !", null);
        }
          
        return;    
    }
    
}
