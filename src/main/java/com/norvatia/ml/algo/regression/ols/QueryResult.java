package com.norvatia.ml.algo.regression.ols;

import java.util.HashMap;

/**
 * [Synchronization requirements] This class is not thread-safe.
 *
 * <pre>
 * >>Properties:
 * 1) <u>Property</u>: noIntercept <br/>
 *    <b>Type</b> : boolean <br/>
 *    <b>Purpose</b> :<br/>
 *      To indicate whether the model is without an intercept term. <br/><br/>
 *
 * 2) <u>Property</u>: alternativeModel <br/>
 *    <b>Type</b> : boolean <br/>
 *    <b>Purpose</b> :<br/>
 *      To indicate whether alternative OLS formulation is used in model score computation.<br/><br/>
 *
 * 3) <u>Property</u>: regressionModel <br/>
 *    <b>Type</b> : regressionModel <br/>
 *    <b>Purpose</b> :<br/>
 *      To indicate the most generic form of the regression equation. <br/><br/>
 *
 * 4) <u>Property</u>: sampleSize <br/>
 *    <b>Type</b> : int <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the number of samples used to derive the model.    <br/><br/>
 *
 * 5) <u>Property</u>: degreesOfFreedomForError <br/>
 *    <b>Type</b> : int <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the number of independent variables in derived model. <br/><br/>
 *
 * 6) <u>Property</u>: degree <br/>
 *    <b>Type</b> : int <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the degree of the transformed independent variables. <br/><br/>
 *
 * 7) <u>Property</u>: correctedDegreesOfFreedom <br/>
 *    <b>Type</b> : int <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the number of independent variables in derived model, excluding the intercept.<br/><br/>
 *
 * 8) <u>Property</u>: correctedDegreesOfFreedomTotal <br/>
 *    <b>Type</b> : int <br/>
 *    <b>Purpose</b> :<br/>
 *      To hold the number of predictor variables in model, excluding the intercept.<br/><br/>
 *
 * 9) <u>Property</u>: removals <br/>
 *    <b>Type</b> : int[] <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the predictor if the removals were made during the model selection. Otherwise will be <b>null</b>. <br/><br/>
 *
 * 10) <u>Property</u>: correctedRMSE <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the root mean square error computed without the intercept.<br/><br/>
 *
 * 11) <u>Property</u>: residualStdError <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the residual standard error computed as per alternative formulation.<br/><br/>
 *
 * 12) <u>Property</u>: rSquared <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the rSquared value.<br/><br/>
 *
 * 13) <u>Property</u>: adjustedRSquared <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the adjusted rSquared value.<br/><br/>
 *
 * 14) <u>Property</u>: correctedAdjustedRSquared <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold corrected adjusted rSquared value.<br/><br/>
 *
 * 15) <u>Property</u>: fStatistic <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the F-statistic computed from regression summary.<br/><br/>
 *
 * 16) <u>Property</u>: pValue <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the p-value associated with the f-statistic.<br/><br/>
 *
 * 17) <u>Property</u>: accuracy <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the accuracy of regression model.<br/><br/>
 *
 * 18) <u>Property</u>: residualStdev <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the residual standard deviation computed as per alternative mathematical formulation.<br/><br/>
 *
 * 19) <u>Property</u>: ySEAboutEstimates <br/>
 *    <b>Type</b> : double <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the sum of squared errors between the response and the predictions. Equivalent to SSError.<br/><br/>
 *
 * 20) <u>Property</u>: coefficients <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> :  <br/>
 *      To hold the parameter (coefficients) estimated through OLS. <b>coefficients.length = (degreesOfFreedomForError + 1)</b> <br/><br/>
 *
 * 21) <u>Property</u>: predictions <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the out-of-sample predictions computed by the derived model. <b>predictions.length = sampleSize</b>. <br/>
 *      To derive predictions, a new series of independent variables has to be used. This series should not have been used in derivation of the model.
 *      Ideally, the new series should have the same number of columns (independent variables) as that of the original series used in derivation. <br/><br/>
 *
 * 22) <u>Property</u>: coefficientStdErrors <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the standard error of the each regression coefficient. <b>coefficientStdErrors.length = (degreesOfFreedomForError + 1)</b> <br/><br/>
 *
 * 23) <u>Property</u>: tValues <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the t-values associated with each regression coefficient. <b>tValues.length = (degreesOfFreedomForError + 1)</b> <br/><br/>
 *
 * 24) <u>Property</u>: pValues <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the p-values associated with each t-value of the respective regression coefficient.
 *      <b>pValues.length = (degreesOfFreedomForError + 1)</b> <br/><br/>
 *
 * 25) <u>Property</u>: xMeans <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the mean of each of the independent variable. <b>xMeans.length = (degreesOfFreedomForError)</b> <br/><br/>
 *
 * 26) <u>Property</u>: xSSAboutMean <br/>
 *    <b>Type</b> : double[] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold Sigma(Xij - Xj)^2, for all j. <b>xSSAboutMean.length = (degreesOfFreedomForError)</b> <br/><br/>
 *
 * 27) <u>Property</u>: transformedIndependentVariables <br/>
 *    <b>Type</b> : double[][] <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold the transformed independent variables computed by the parametric model generator. In case of polynomial expansion, this to used to hold the matrix X.
 *      <b>transformedIndependentVariables[sampleSize][degreesOfFreedomForError]</b> <br/><br/>
 *
 * 28) <u>Property</u>: tMultipliers <br/>
 *    <b>Type</b> : HashMap&lt;Double, Double&gt; <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold t-multipliers corresponding to confidence levels from 0.0 to 1.0 in steps of 0.02. However the keys of this hash map will be in percentage
 *      from 0 to 100 in steps of 2. (in order to restrict the floating point decimal precession to two). <br/><br/>
 *
 * 29) <u>Property</u>: cIAroundCoefficients <br/>
 *    <b>Type</b> : HashMap&lt;Double, double[]&gt; <br/>
 *    <b>Purpose</b> : <br/>
 *      To hold confidence intervals around coefficients corresponding to confidence levels from 0.0 to 1.0 in steps of 0.02. However the keys of this hash map will
 *      be in percentage from 0 to 100 in steps of 2. (in order to restrict the floating point decimal precession to two). <br/><br/>
 *
 *
 * </pre>
 */
public class QueryResult
{
	/**
	 * All fields start at neutral defaults, and every setter returns this so a builder can chain
	 * calls. Arrays and maps are stored and returned by reference, so a caller that mutates a
	 * returned array changes this result.
	 */
	private boolean noIntercept = false;
	private boolean alternativeModel = false;
	private int sampleSize = 0;
	private int degreesOfFreedomForError = 0;
	private int correctedDegreesOfFreedom = 0;
	private int correctedDegreesOfFreedomTotal = 0;
	private int degree = 0;
	/**
	 * Stays null unless removals are set, so callers must null-check before reading it.
	 */
	private int[] removals = null;
	private double correctedRMSE = 0.0;
	private double residualStdError = 0.0;
	private double rSquared = 0.0;
	private double adjustedRSquared = 0.0;
	private double correctedAdjustedRSquared = 0.0;
	private double fStatistic = 0.0;
	private double pValue = 0.0;
	private double accuracy = 0.0;
	/**
	 * Starts at positive infinity rather than zero, so a result whose error was never set reads as
	 * infinitely bad, never as a perfect fit.
	 */
	private double residualStdev = Double.POSITIVE_INFINITY;
	/**
	 * Also starts at positive infinity, so getMSE and getRMSE return infinity until a real sum of
	 * squared errors is set.
	 */
	private double ySEAboutEstimates = Double.POSITIVE_INFINITY;
	private double[] coefficients = null;
	private double[] predictions = null;
	private double[] coefficientStdErrors = null;
	private double[] tValues = null;
	private double[] pValues = null;
	private double[] xMeans = null;
	private double[] xSSAboutMean = null;
	private double[][] transformedIndependentVariables = null;
	private HashMap<Double, Double> tMultipliers = null;
	private HashMap<Double, double[]> cIAroundCoefficients = null;
	private OLSRegressionParameters.RegressionModel regressionModel = null;

	protected QueryResult setNoIntercept( boolean isNoIntercept )
	{
		noIntercept = isNoIntercept;
		return this;
	}

	public boolean isNoIntercept()
	{
		return noIntercept;
	}

	protected QueryResult setAlternativeModel( boolean alternativeModel )
	{
		this.alternativeModel = alternativeModel;
		return this;
	}

	/**
	 * Unlike the other getters, this one is protected, so only same-package code and subclasses
	 * can read it.
	 */
	protected boolean isAlternativeModel()
	{
		return alternativeModel;
	}

	protected QueryResult setSampleSize( int sampleSize )
	{
		this.sampleSize = sampleSize;
		return this;
	}

	public int getSampleSize()
	{
		return sampleSize;
	}

	protected QueryResult setDegreesOfFreedomForError( int degreesOfFreedomForError )
	{
		this.degreesOfFreedomForError = degreesOfFreedomForError;
		return this;
	}

	public int getDegreesOfFreedomForError()
	{
		return degreesOfFreedomForError;
	}

	protected QueryResult setCorrectedDegreesOfFreedom( int correctedDegreesOfFreedom )
	{
		this.correctedDegreesOfFreedom = correctedDegreesOfFreedom;
		return this;
	}

	public int getCorrectedDegreesOfFreedom()
	{
		return correctedDegreesOfFreedom;
	}

	protected QueryResult setCorrectedDegreesOfFreedomTotal( int correctedDegreesOfFreedomTotal )
	{
		this.correctedDegreesOfFreedomTotal = correctedDegreesOfFreedomTotal;
		return this;
	}

	public int getCorrectedDegreesOfFreedomTotal()
	{
		return correctedDegreesOfFreedomTotal;
	}

	protected QueryResult setDegree( int degree )
	{
		this.degree = degree;
		return this;
	}

	public int getDegree()
	{
		return degree;
	}

	protected QueryResult setRemovals( int[] removals )
	{
		this.removals = removals;
		return this;
	}

	public int[] getRemovals()
	{
		return removals;
	}

	protected QueryResult setCorrectedRMSE( double correctedRMSE )
	{
		this.correctedRMSE = correctedRMSE;
		return this;
	}

	public double getCorrectedRMSE()
	{
		return correctedRMSE;
	}

	protected QueryResult setResidualStdError( double residualStdError )
	{
		this.residualStdError = residualStdError;
		return this;
	}

	public double getResidualStdError()
	{
		return residualStdError;
	}

	protected QueryResult setRSquared( double rSquared )
	{
		this.rSquared = rSquared;
		return this;
	}

	public double getRSquared()
	{
		return rSquared;
	}

	protected QueryResult setAdjustedRSquared( double adjustedRSquared )
	{
		this.adjustedRSquared = adjustedRSquared;
		return this;
	}

	public double getAdjustedRSquared()
	{
		return adjustedRSquared;
	}

	protected QueryResult setCorrectedAdjustedRSquared( double correctedAdjustedRSquared )
	{
		this.correctedAdjustedRSquared = correctedAdjustedRSquared;
		return this;
	}

	public double getCorrectedAdjustedRSquared()
	{
		return correctedAdjustedRSquared;
	}

	protected QueryResult setFStatistic( double fStatistic )
	{
		this.fStatistic = fStatistic;
		return this;
	}

	public double getFStatistic()
	{
		return fStatistic;
	}

	protected QueryResult setPValue( double pValue )
	{
		this.pValue = pValue;
		return this;
	}

	public double getPValue()
	{
		return pValue;
	}

	protected QueryResult setAccuracy( double accuracy )
	{
		this.accuracy = accuracy;
		return this;
	}

	public double getAccuracy()
	{
		// A NaN accuracy is reported as 99.9999 instead of NaN, so callers never see NaN here. A
		// stored non-NaN value is returned unchanged.
		return ( Double.isNaN( accuracy ) ) ? 99.9999 : accuracy;
	}

	protected QueryResult setResidualStdev( double residualStdev )
	{
		this.residualStdev = residualStdev;
		return this;
	}

	public double getResidualStdev()
	{
		return residualStdev;
	}

	protected QueryResult setYSEAboutEstimates( double ySEAboutEstimates )
	{
		this.ySEAboutEstimates = ySEAboutEstimates;
		return this;
	}

	public double getYSEAboutEstimates()
	{
		return ySEAboutEstimates;
	}

	public double getMSE()
	{
		// This is the sum of squared errors divided by the full sample size, with no
		// degrees-of-freedom correction. For example, 12.0 / 4 = 3.0. With sampleSize 0 the double
		// division yields infinity or NaN, not an exception.
		return ( ySEAboutEstimates / sampleSize );
	}

	public double getRMSE()
	{
		// This is the square root of getMSE. For example, 12.0 / 4 = 3.0 gives about 1.732.
		return Math.sqrt( ySEAboutEstimates / sampleSize );
	}

	protected QueryResult setCoefficients( double[] coefficients )
	{
		this.coefficients = coefficients;
		return this;
	}

	public double[] getCoefficients()
	{
		return coefficients;
	}

	protected QueryResult setPredictions( double[] predictions )
	{
		this.predictions = predictions;
		return this;
	}

	public double[] getPredictions()
	{
		return predictions;
	}

	protected QueryResult setCoefficientStdErrors( double[] coefficientStdErrors )
	{
		this.coefficientStdErrors = coefficientStdErrors;
		return this;
	}

	public double[] getCoefficientStdErrors()
	{
		return coefficientStdErrors;
	}

	protected QueryResult setTValues( double[] tValues )
	{
		this.tValues = tValues;
		return this;
	}

	public double[] getTValues()
	{
		return tValues;
	}

	protected QueryResult setPValues( double[] pValues )
	{
		this.pValues = pValues;
		return this;
	}

	public double[] getPValues()
	{
		return pValues;
	}

	protected QueryResult setXMeans( double[] xMeans )
	{
		this.xMeans = xMeans;
		return this;
	}

	public double[] getXMeans()
	{
		return xMeans;
	}

	protected QueryResult setXSSAboutMean( double[] xSSAboutMean )
	{
		this.xSSAboutMean = xSSAboutMean;
		return this;
	}

	public double[] getXSSAboutMean()
	{
		return xSSAboutMean;
	}

	protected QueryResult setTransformedIndependentVariables( double[][] transformedIndependentVariables )
	{
		this.transformedIndependentVariables = transformedIndependentVariables;
		return this;
	}

	public double[][] getTransformedIndependentVariables()
	{
		return transformedIndependentVariables;
	}

	protected QueryResult setTMultipliers( HashMap<Double, Double> tMultipliers )
	{
		this.tMultipliers = tMultipliers;
		return this;
	}

	public HashMap<Double, Double> getTMultipliers()
	{
		return tMultipliers;
	}

	protected QueryResult setCIAroundCoefficients( HashMap<Double, double[]> cIAroundCoefficients )
	{
		this.cIAroundCoefficients = cIAroundCoefficients;
		return this;
	}

	public HashMap<Double, double[]> getCIAroundCoefficients()
	{
		return cIAroundCoefficients;
	}

	protected QueryResult setRegressionModel( OLSRegressionParameters.RegressionModel regressionModel )
	{
		this.regressionModel = regressionModel;
		return this;
	}

	public OLSRegressionParameters.RegressionModel getRegressionModel()
	{
		return regressionModel;
	}
}
