/*
 * Holds the outputs of an ARIMA fit in one mutable object: the fitted constant, forecasts,
 * seasonality arrays, lag-wise correlation arrays, the controls used for the simple and seasonal
 * parts, their coefficient summaries and performance indicators. Values come in through the
 * seven-argument constructor or through protected setters, each of which returns this so calls can
 * be chained inside the package or from subclasses. Code outside the package only gets the public
 * getters; the seasonality signal and estimate have protected getters and so are hidden there.
 * Arrays and objects are stored and returned by reference with no copying, so editing a returned
 * array edits the stored result.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * Class for holding results of ARIMA fit.
 *
 *
 */
public class ARIMAFitDetails { 
    
    /**
     * Defaults to 0.0 when neither the full constructor nor setConstant supplies a value, so a
     * zero here cannot be told apart from an unset constant.
     */
    private double constant = 0.0;
    /**
     * Every reference field starts as null, and its getter returns null until the matching
     * constructor argument or setter fills it.
     */
    private double[] forecasts = null;
         
    /**
     * The seven-argument constructor does not set these two arrays; only setSeasonalitySignal and
     * setSeasonalityEstimate fill them.
     */
    private double[] seasonalitySignal = null;    
    private double[] seasonalityEstimate = null;     
         
    /**
     * Both constructors leave the three lag arrays null, so they are filled only through their own
     * setters.
     */
    private double[] lagVsAutoCorrelation = null;
    private double[] lagVsPartialAutoCorrelation = null;
    private double[] lagVsAutoCovariance = null;
    
    private ARIMAControls simpleARIMAControls = null;
    /**
     * Seasonal controls and summaries are held as arrays, but nothing in this class checks that
     * the two arrays have the same length or order.
     */
    private ARIMAControls[] seasonalARIMAControls = null;
    
    private ARIMASummary simpleARIMASummary = null;
    private ARIMASummary[] seasonalARIMASummary = null;
    
    private PerformanceIndicators performanceIndicators = null;
    
    /**
     * No-argument constructor for building a result step by step with the chained setters.
     */
    protected ARIMAFitDetails () {  
        super();
    }
    
    
    /**
     * Stores each argument as given, null included, and leaves the seasonality and lag arrays at
     * null.
     */
    protected ARIMAFitDetails (double constant, double[] forecasts, ARIMAControls simpleARIMAControls, 
            ARIMAControls[] seasonalARIMAControls, ARIMASummary simpleARIMASummary, 
            ARIMASummary[] seasonalARIMASummary, PerformanceIndicators performanceIndicators){
        
        super();
        this.constant = constant;
        this.forecasts = forecasts;
        this.simpleARIMAControls = simpleARIMAControls;
        this.seasonalARIMAControls = seasonalARIMAControls;
        this.simpleARIMASummary = simpleARIMASummary;
        this.seasonalARIMASummary = seasonalARIMASummary;
        this.performanceIndicators = performanceIndicators;
              
        return;
    }
    
    public double getConstant() {
        return constant;
    }

    protected ARIMAFitDetails setConstant(double constant) {
        this.constant = constant;
        return this;
    }

    public double[] getForecasts() {
        return forecasts;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getForecasts.
     */
    protected ARIMAFitDetails setForecasts(double[] forecasts) {
        this.forecasts = forecasts;
        return this;
    }
    
    /**
     * Protected, unlike most getters here, so only the package and subclasses can read the
     * seasonality signal.
     */
    protected double[] getSeasonalitySignal() {
        return seasonalitySignal;
    }

    protected ARIMAFitDetails setSeasonalitySignal(double[] seasonalitySignal) {
        this.seasonalitySignal = seasonalitySignal;
        return this;
    }
    
    protected double[] getSeasonalityEstimate() {
        return seasonalityEstimate;
    }
    
    protected ARIMAFitDetails setSeasonalityEstimate(double[] seasonalityEstimate) {
        this.seasonalityEstimate = seasonalityEstimate;
        return this;
    }

    public double[] getLagVsAutoCorrelation() {
        return lagVsAutoCorrelation;
    }
    
    protected ARIMAFitDetails setLagVsAutoCorrelation(double[] lagVsAutoCorrelation) {
        this.lagVsAutoCorrelation = lagVsAutoCorrelation;
        return this;
    }
    
    public double[] getLagVsPartialAutoCorrelation() {
        return lagVsPartialAutoCorrelation;
    }
    
    protected ARIMAFitDetails setLagVsPartialAutoCorrelation(double[] lagVsPartialAutoCorrelation) {
        this.lagVsPartialAutoCorrelation = lagVsPartialAutoCorrelation;
        return this;
    }
    
    public double[] getLagVsAutoCovariance() {
        return lagVsAutoCovariance;
    }
    
    protected ARIMAFitDetails setLagVsAutoCovariance(double[] lagVsAutoCovariance) {
        this.lagVsAutoCovariance = lagVsAutoCovariance;
        return this;
    }
    
    public ARIMAControls getSimpleARIMAControls() {
        return simpleARIMAControls;
    }

    protected ARIMAFitDetails setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
        this.simpleARIMAControls = simpleARIMAControls;
        return this;
    }

    public ARIMAControls[] getSeasonalARIMAControls() {
        return seasonalARIMAControls;
    }

    protected ARIMAFitDetails setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
        this.seasonalARIMAControls = seasonalARIMAControls;
        return this;
    }

    public ARIMASummary getSimpleARIMASummary() {
        return simpleARIMASummary;
    }

    protected ARIMAFitDetails setSimpleARIMASummary(ARIMASummary simpleARIMASummary) {
        this.simpleARIMASummary = simpleARIMASummary;
        return this;
    }

    public ARIMASummary[] getSeasonalARIMASummary() {
        return seasonalARIMASummary;
    }

    protected ARIMAFitDetails setSeasonalARIMASummary(ARIMASummary[] seasonalARIMASummary) {
        this.seasonalARIMASummary = seasonalARIMASummary;
        return this;
    }

    public PerformanceIndicators getPerformanceIndicators() {
        return performanceIndicators;
    }

    protected ARIMAFitDetails setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
        this.performanceIndicators = performanceIndicators;
        return this;
    }
    

    /**
     * Static class for holding ARIMA Summary
     *
     *
     */
    public static class ARIMASummary {

        /**
         * Each coefficient array sits beside its standard-error array, and nothing here checks
         * that the lengths of a pair match.
         */
        private double[] autoRegressionCoefficients = null;

        private double[] movingAverageCoefficients = null;

        private double[] autoRegressionCoeffStdErrors = null;

        private double[] movingAverageCoeffStdErrors = null;

        /**
         * There is no no-argument constructor, so all four arrays are supplied when the summary is
         * created, and any of them may be null.
         */
        protected ARIMASummary ( double[] autoRegressionCoefficients, double[] movingAverageCoefficients,
                double[] autoRegressionCoeffStdErrors, double[] movingAverageCoeffStdErrors ) {

            super();

            this.autoRegressionCoefficients = autoRegressionCoefficients;
            this.movingAverageCoefficients = movingAverageCoefficients;
            this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
            this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;

            return;
        }


        public double[] getAutoRegressionCoefficients() {
            return autoRegressionCoefficients;
        }

        /**
         * Like the outer setters, returns this so several fields can be replaced in one chained
         * expression.
         */
        protected ARIMASummary setAutoRegressionCoefficients(double[] autoRegressionCoefficients) {
            this.autoRegressionCoefficients = autoRegressionCoefficients;
            return this;
        }

        public double[] getMovingAverageCoefficients() {
            return movingAverageCoefficients;
        }

        protected ARIMASummary setMovingAverageCoefficients(double[] movingAverageCoefficients) {
            this.movingAverageCoefficients = movingAverageCoefficients;
            return this;
        }

        public double[] getAutoRegressionCoeffStdErrors() {
            return autoRegressionCoeffStdErrors;
        }

        protected ARIMASummary setAutoRegressionCoeffStdErrors(double[] autoRegressionCoeffStdErrors) {
            this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
            return this;
        }

        public double[] getMovingAverageCoeffStdErrors() {
            return movingAverageCoeffStdErrors;
        }

        protected ARIMASummary setMovingAverageCoeffStdErrors(double[] movingAverageCoeffStdErrors) {
            this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
            return this;
        }
    }
    
}
