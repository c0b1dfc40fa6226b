/*
 * Fits an ARIMA model, optionally with seasonal stages, and returns fitted values plus forecasts.
 * fitARIMA validates the parameter sets and optionally takes the log of the series. It runs
 * modelARIMA once per seasonal control set, feeding each stage's pre-integration estimate into the
 * next, and then runs one final lag-1 model. Walking the seasonal stages in reverse, it integrates
 * the forecasts back to the original scale and sums constants and hyperparameter counts.
 * modelARIMA differences the series, chooses any missing AR/MA orders from autocorrelation
 * analysis, estimates coefficients, and calls arma to produce the estimate series.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.DoubleStream;

public class ARIMA {

	/**
	 * The result is the final lag-1 stage's ARIMAFitDetails with seasonal summaries, the
	 * consolidated constant, performance indicators and the original-signal ACF/ACVF/PACF plots
	 * attached.
	 */
	public ARIMAFitDetails fitARIMA(double[] series,ARIMAParameters parameters,int forecastPoints) throws MLException {
		
		TimeSeriesUtils.preCheckTimeSeries(series);

		boolean useConstant = parameters.isUseConstant();
		boolean useLog = parameters.isUseLog();
		boolean doSeasonalARIMA = parameters.isDoSeasonalARIMA();

		ARIMAControls simpleARIMAControls = parameters.getSimpleARIMAControls();
		ARIMAControls maxARIMAControls = parameters.getMaxSimpleARIMAControls();

		ARIMAControls[] seasonalARIMAControls = parameters.getSeasonalARIMAControls();
		ARIMAControls[] maxSeasonalARIMAControls = parameters.getMaxSeasonalARIMAControls();

		int seasonalControlSets = 0, eachControlSet = 0;
		ARIMAControls eachControls = null;

		// Explicit and max simple controls are mutually exclusive, and both must keep lag 1. An
		// absent set is replaced by a default ARIMAControls whose orders are null, so modelARIMA
		// chooses them.
		if (maxARIMAControls != null) {
			if(simpleARIMAControls!=null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4063, simpleARIMAControls cannot be given with maxSimpleARIMAControls !", null);
			} else if(maxARIMAControls.getLag() != 1) {
				throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
			}
		}
		else {
			maxARIMAControls = new ARIMAControls();
		}
		
		if (simpleARIMAControls != null) {
			if(simpleARIMAControls.getLag() != 1) {
				throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
			} 
		}
		else {
			simpleARIMAControls = new ARIMAControls(); 
		}
		
		// Exactly one of the two seasonal arrays is used. The missing counterpart is rebuilt with
		// lag-only entries: in the max path the stage orders stay null and are optimized, and in
		// the explicit path the max bounds fall back to modelARIMA's defaults. Seasonal
		// differencing above order 1 is rejected.
		if (doSeasonalARIMA) {
			if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
				if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
					throw new MLException(StatusCode.BAD_REQUEST, "4065, seasonalARIMAControls cannot be given along with  maxSeasonalARIMAControls !", null);					
				}
				seasonalControlSets = maxSeasonalARIMAControls.length;
				seasonalARIMAControls = new ARIMAControls[seasonalControlSets];
				for (eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
					eachControls = maxSeasonalARIMAControls[eachControlSet];
					if (eachControls.getLag() <= 0) {
						throw new MLException(StatusCode.BAD_REQUEST, "4066, Proper frequency has to be specified along with maxSeasonalARIMAControls !", null);
					}
					if (eachControls.getOrderForDifferencing()!=null && eachControls.getOrderForDifferencing()>1) {
						throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
								+ eachControls.getLag(), null);
					}
					seasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(eachControls.getLag());
				}
			}
			else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
				seasonalControlSets = seasonalARIMAControls.length;
				maxSeasonalARIMAControls = new ARIMAControls[seasonalControlSets];
				for (eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
					if (seasonalARIMAControls[eachControlSet].getLag() <= 0) {
						throw new MLException(StatusCode.BAD_REQUEST, "4068, Proper frequency has to be specified along with seasonalARIMAControls !", null);
					}
					if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing()==null) {
						// An explicit seasonal stage without a differencing order gets order 1.
						seasonalARIMAControls[eachControlSet].setOrderForDifferencing(1);
					}
					else if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing()>1) {
						throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
								+ seasonalARIMAControls[eachControlSet].getLag(), null);
					}
					maxSeasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(seasonalARIMAControls[eachControlSet].getLag());
				}				
			}
		}
		else {
			if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
				throw new MLException(StatusCode.BAD_REQUEST, "4127, Enable seasonalARIMA to set maxSeasonalARIMAControls !", null);
			}
			else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
				throw new MLException(StatusCode.BAD_REQUEST, "4128, Enable seasonalARIMA to set seasonalARIMAControls !", null);
			}
		}

		final int sampleSize = series.length;
		
		double[] signal = new double[sampleSize];

		// The copy is replaced when logs are used, but the unlogged series is still what
		// PerformanceIndicators compares against at the end.
		System.arraycopy(series, 0, signal, 0, sampleSize);
		if (useLog) {
			signal = TimeSeriesUtils.findLog(series);
		}

		// ACF, PACF for original signal - for model evaluation purpose
		AutoCorrelationAnalysis populatePlots = new AutoCorrelationAnalysis();
		// The plots are computed on the undifferenced (possibly logged) signal, before any
		// seasonal or simple differencing.
		populatePlots.populateAutoCorrelationAndCovariancePlots(signal);

		ARIMAFitDetails eachFitDetails = null, finalFitDetails = null;
		ArrayList<ARIMAFitDetails> fitsPerSeason = new ArrayList<ARIMAFitDetails>();
		ArrayList<double[]> seriesFeedsPerSeason = new ArrayList<double[]>();
		double[] seriesFeed = signal;

		// Each stage's input is recorded before fitting because the reverse loop needs it to
		// integrate. The next input is that stage's estimate with the trailing forecastPoints
		// entries dropped: with an estimate of length 113 and 5 forecast points, the next stage
		// receives 108 values.
		if (doSeasonalARIMA) {
			int feedDimension = 0;
			double []seasonalityEstimate = null;
			for (eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
				seriesFeedsPerSeason.add(seriesFeed);
				eachFitDetails = modelARIMA(seriesFeed, useConstant, seasonalARIMAControls[eachControlSet], maxSeasonalARIMAControls[eachControlSet],forecastPoints);
				seasonalityEstimate = eachFitDetails.getSeasonalityEstimate();
				feedDimension = seasonalityEstimate.length - forecastPoints;
				seriesFeed = new double[feedDimension];  
				System.arraycopy(eachFitDetails.getSeasonalityEstimate(), 0, seriesFeed, 0, feedDimension);
				fitsPerSeason.add(eachFitDetails);
			}
		}

		// The count is 1 for the constant plus p+d+q of the final stage and of each seasonal
		// stage. For example, a constant, a simple (1,1,1) stage and one seasonal (1,1,1) stage
		// give 7.
		int hyperparameterCount = useConstant ? 1 : 0;

		finalFitDetails = modelARIMA(seriesFeed, useConstant, simpleARIMAControls, maxARIMAControls,forecastPoints);
		hyperparameterCount += finalFitDetails.getSimpleARIMAControls().getHyperparameterCount();
		
		double consolidatedConstant = finalFitDetails.getConstant();
		
		double[] estimates = finalFitDetails.getForecasts();

		ARIMAControls[] seasonalARIMAControlsConsolidation = new ARIMAControls[seasonalControlSets];
		ARIMAFitDetails.ARIMASummary[] seasonalARIMASummaryConsolidation = new ARIMAFitDetails.ARIMASummary[seasonalControlSets];

		// Stages are undone last-to-first because each one was fitted on the previous stage's
		// output. Integrating with that stage's lag and its recorded input returns the estimates
		// to the scale of the previous stage. A stage with differencing order 0 leaves them
		// unchanged.
		for (eachControlSet = seasonalControlSets - 1; eachControlSet >= 0; eachControlSet--) {
			eachFitDetails = fitsPerSeason.get(eachControlSet);
			eachControls = eachFitDetails.getSimpleARIMAControls();
			if (eachControls.getOrderForDifferencing()==1) {
				estimates = StationarityOperations.integrate(estimates, eachControls.getLag(), seriesFeedsPerSeason.get(eachControlSet));
			}
			seasonalARIMAControlsConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMAControls();
			seasonalARIMASummaryConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMASummary();
			hyperparameterCount += seasonalARIMAControlsConsolidation[eachControlSet].getHyperparameterCount();
			consolidatedConstant = consolidatedConstant + eachFitDetails.getConstant();
		}
		
		if (useLog) {
			// Exponentiation inverts the log taken at the start.
			estimates = DoubleStream.of(estimates).map(value -> Math.exp(value)).toArray();
		}

		// The intermediate seasonal signals are cleared. The forecasts are rounded to four
		// decimals, while the performance indicators receive the unrounded estimates.
		return finalFitDetails.setConstant(consolidatedConstant)
				.setForecasts(MathUtils.fourDecimalFormat(estimates))
				.setSeasonalARIMAControls(seasonalARIMAControlsConsolidation)
				.setSeasonalARIMASummary(seasonalARIMASummaryConsolidation)
				.setPerformanceIndicators(new PerformanceIndicators(series,estimates,doSeasonalARIMA,hyperparameterCount))
				.setSeasonalityEstimate(null)
				.setSeasonalitySignal(null)
				.setLagVsAutoCorrelation(populatePlots.getLagsVsACFs())
				.setLagVsAutoCovariance(populatePlots.getLagsVsACVFs())
				.setLagVsPartialAutoCorrelation(populatePlots.getLagsVsPACFs());
	}

	/**
	 * The method writes the chosen lag and orders back into the passed controls object, since the
	 * setters mutate it and return it. Callers therefore see the filled-in orders on their own
	 * instance.
	 */
	public ARIMAFitDetails modelARIMA(double[] series, boolean useConstant,
			ARIMAControls controls, ARIMAControls maxControls,int forecastPoints) throws MLException {
		
		final int observations = series.length;

		// maxLag bounds every order. The differencing bound defaults to min(2, maxLag).
		Integer maxLag = AutoCorrelationAnalysis.maxLag(observations);

		Integer maxOrderForAutoRegression = maxControls.getOrderForAutoRegression();
		Integer maxOrderForDifferencing = maxControls.getOrderForDifferencing();
		Integer maxOrderForMovingAverage = maxControls.getOrderForMovingAverage();

		Integer lag = controls.getLag();
		Integer orderForAutoRegression = controls.getOrderForAutoRegression();
		Integer orderForDifferencing = controls.getOrderForDifferencing();
		Integer orderForMovingAverage = controls.getOrderForMovingAverage();

		if (maxOrderForDifferencing == null) {
			maxOrderForDifferencing = Math.min(ARIMAControls.MAX_ORDER_FOR_DIFFERENCING_DEFAULT, maxLag);
		} else {
			checkOrdersWithMaxLag(maxOrderForDifferencing,maxLag,"maxOrderForDifferencig");
		}

		// Order of differencing part of ARIMA
		checkOrdersWithMaxLag(orderForDifferencing,maxLag,"orderForDifferencing");

		double[] signal = null;
		ARIMAFitDetails arimaFitDetails = new ARIMAFitDetails();

		// step wise stationary adjustments are added to this object for reversal
		// operation
		StationarityOperations stationarityOperations = new StationarityOperations().setLag(lag);

		// remove level shift -- optimize over number of differencing required
		if (orderForDifferencing == null) {
			// When no differencing order is given, the order is optimized up to the bound and then
			// read back from stationarityOperations so it can be reported.
			signal = stationarityOperations.optimizeOrderForDifferencing(series, maxOrderForDifferencing);
			orderForDifferencing = stationarityOperations.getOrder();
		} else {
			stationarityOperations.setOrder(orderForDifferencing);
			signal = stationarityOperations.specificOrderDifferencing(series);
		}
		// The differenced signal is stored as seasonalitySignal; fitARIMA later clears it.
		arimaFitDetails.setSeasonalitySignal(signal);

		if(useConstant) {
			// The mean is read back later through getMean and becomes the stage constant.
			stationarityOperations.meanCenteringSignal(signal);
		}

		// maxLag is recomputed from the differenced signal's length, and the AR/MA bounds and
		// orders are checked against this value.
		maxLag = AutoCorrelationAnalysis.maxLag(signal.length);

		if (maxOrderForAutoRegression == null) {
			maxOrderForAutoRegression = Math.min(ARIMAControls.MAX_ORDER_FOR_AR_AND_MA_DEFAULT, maxLag);
		} else {
			checkOrdersWithMaxLag(maxOrderForAutoRegression,maxLag,"maxOrderForAutoRegression");
		}
		if (maxOrderForMovingAverage == null) {
			maxOrderForMovingAverage = Math.min(ARIMAControls.MAX_ORDER_FOR_AR_AND_MA_DEFAULT, maxLag);
		} else {
			checkOrdersWithMaxLag(maxOrderForMovingAverage,maxLag,"maxOrderForMovingAverage");
		}

		// Order of autoregressive part of ARIMA - AR(p)
		checkOrdersWithMaxLag(orderForAutoRegression,maxLag,"orderForAutoRegression");
		// Order of moving average part of ARIMA - MA(q)
		checkOrdersWithMaxLag(orderForMovingAverage,maxLag,"orderForMovingAverage");


		// Populate auto-correlation plots with operations on Differencing applied
		// signal
		AutoCorrelationAnalysis acAnalysis = new AutoCorrelationAnalysis();
		acAnalysis.populateAutoCorrelationAndCovariancePlots(signal);

		boolean zeroVariance = new BasicStatistics(signal).isZeroVariance();

		// Missing orders are the optimal ones from the ACF/PACF analysis capped by the max bounds.
		// A zero-variance signal forces order 0.
		if (orderForAutoRegression == null || orderForMovingAverage == null) {
			acAnalysis.optimizeOrdersForARandMA(signal);
			if (orderForAutoRegression == null) {
				orderForAutoRegression = (zeroVariance) ? 0 : Math.min(
						acAnalysis.getOptimalOrderForAutoRegression(), maxOrderForAutoRegression);
			}
			if (orderForMovingAverage == null) {
				orderForMovingAverage = (zeroVariance) ? 0 : Math.min(
						acAnalysis.getOptimalOrderForMovingAverage(), maxOrderForMovingAverage);
			}
		}

		// Estimate AR Process
		double[] coefficientsAR = new double[0], residuals = new double[0],
				stdErrorsAR = new double[0];

		if (orderForAutoRegression > 0) {

			// coefficientsAR holds an intercept at index 0 followed by the lag coefficients, which
			// is the layout arma reads. When the regression returns nothing, zero arrays of length
			// p+1 and the signal itself stand in for the results.
			AutoRegression autoRegression = new AutoRegression(signal, orderForAutoRegression, false);

			coefficientsAR = autoRegression.getCoefficients();
			stdErrorsAR = autoRegression.getCoeffStdErrors();
			residuals = autoRegression.getResiduals();

			if (coefficientsAR == null || coefficientsAR.length == 0) {
				coefficientsAR = new double[orderForAutoRegression + 1];
			}
			if (stdErrorsAR == null || stdErrorsAR.length == 0) {
				stdErrorsAR = new double[orderForAutoRegression + 1];
			}
			if (residuals == null || residuals.length == 0) {
				residuals = signal;
			}
		}

		double[] coefficientsMA = new double[0], innovations = new double[0], stdErrorsMA=new double[0];

		// Estimate MA process
		if (orderForMovingAverage > 0) {
			InnovationsAlgorithm innovationsAlgorithm = new InnovationsAlgorithm();
			// The MA part comes from the innovations algorithm over the ACVFs, with the AR
			// coefficients passed in. For a zero-variance signal the innovations are zeroed, so MA
			// terms contribute nothing.
			innovationsAlgorithm.estimateMAProcess(signal, acAnalysis.getLagsVsACVFs(), orderForMovingAverage, maxLag,forecastPoints,coefficientsAR);
			coefficientsMA = innovationsAlgorithm.getCoefficientsMA();
			stdErrorsMA = innovationsAlgorithm.getStdErrorsMA();
			innovations = innovationsAlgorithm.getInnovations();
			if(zeroVariance) {
				Arrays.fill(innovations, 0);
			}
		}


		// estimateDimension extends the signal by forecastPoints. For example, 100 values and 10
		// forecast points give 110. The tail of signalCopy starts at zero and is filled by arma as
		// it recurses.
		final int signalDimension = signal.length, estimateDimension = signalDimension + forecastPoints, residualsDimension = residuals.length;

		double[] signalCopy = new double[estimateDimension], residualsCopy = new double[estimateDimension];

		System.arraycopy(signal, 0, signalCopy, 0, signalDimension);
		System.arraycopy(residuals, 0, residualsCopy, 0, residualsDimension);

		double[] estimates = arma(signalCopy, innovations, coefficientsAR, coefficientsMA, forecastPoints);
		// The constant is added to every estimate, including the forecasts, which undoes the mean
		// centering before integration.
		double constant = (useConstant) ? stationarityOperations.getMean() : 0;

		if (useConstant) {
			for (int eachObservation = 0; eachObservation < estimateDimension; eachObservation++) {
				estimates[eachObservation] = estimates[eachObservation] + constant;
			}
		}
		// The estimate is stored before integration; this is what fitARIMA passes to the next
		// seasonal stage.
		arimaFitDetails.setSeasonalityEstimate(estimates);

		// Integration reverses this stage's differencing, and each value is rounded to four
		// decimals.
		estimates = stationarityOperations.integrate(estimates);
		for (int eachEstimate = 0; eachEstimate < estimateDimension; eachEstimate++) {
			estimates[eachEstimate] = MathUtils.fourDecimalFormat(estimates[eachEstimate]);
		}
		return arimaFitDetails.setConstant(constant)
				.setForecasts(estimates)
				.setSimpleARIMAControls(
						controls.setLag(lag).setOrderForAutoRegression(orderForAutoRegression)
						.setOrderForDifferencing(orderForDifferencing).setOrderForMovingAverage(orderForMovingAverage))
				.setSimpleARIMASummary(new ARIMAFitDetails.ARIMASummary(MathUtils.fourDecimalFormat(coefficientsAR),
						MathUtils.fourDecimalFormat(coefficientsMA),MathUtils.fourDecimalFormat(stdErrorsAR),MathUtils.fourDecimalFormat(stdErrorsMA)));
	}

	/**
	 * The arrays need at least max(p+1, q) values. When MA coefficients exist, innovations must
	 * cover indices up to totalDimension-2.
	 */
	protected static double[] arma(double[] signal, double[] innovations, double[] coefficientsAR, double[] coefficientsMA,
			int forecastPoints) {

		int totalDimension=signal.length; 

		int sampleSize = totalDimension - forecastPoints;

		int orderForAR = coefficientsAR.length;
		int orderForMA = coefficientsMA.length;

		// The AR length includes the intercept, so p=2 gives length 3 and, when q is at most 3,
		// recursion starts at index 3 with the first three values copied from the signal.
		int firstFewObservations = Math.max(orderForAR, orderForMA);

		double[] arma = new double[totalDimension]; 
		for (int eachObservation = 0; eachObservation < firstFewObservations; eachObservation++) {
			// for initial approximations, initial values equal to given signal
			arma[eachObservation] = signal[eachObservation];
		}

		double eachARsum = 0.0;
		double eachMAsum = 0.0;

		for (int eachObservation = firstFewObservations; eachObservation < totalDimension; eachObservation++) {
			for (int eachAR = 0; eachAR < orderForAR-1; eachAR++) {
				// This multiplies coefficients 1..p by the preceding signal values. For p=2 at
				// index 3: coefficientsAR[1]*signal[2] + coefficientsAR[2]*signal[1], plus the
				// intercept coefficientsAR[0] added below.
				eachARsum += coefficientsAR[eachAR + 1] * signal[eachObservation - eachAR - 1];
			}
			for (int eachMA = 0; eachMA < orderForMA; eachMA++) {
				eachMAsum += coefficientsMA[eachMA] * innovations[eachObservation - eachMA - 1];
			}
			arma[eachObservation] = eachARsum + eachMAsum + ((orderForAR > 0) ? coefficientsAR[0] : 0);
			// Replacing signal values for forecast points with estimates
			if(eachObservation >= sampleSize) {
				// Writing each forecast back into the signal lets later forecast points use
				// earlier forecasts as their AR inputs, giving recursive multi-step forecasting.
				signal[eachObservation] = arma[eachObservation];
			}
			// The sums are reset for the next observation.
			eachARsum = 0;
			eachMAsum = 0;
		}
		return arma;
	}

	private void checkOrdersWithMaxLag(Integer order, int maxLag, String orderName) throws MLException {
		// A null order means "choose automatically" and passes unchecked.
		if (order != null && order > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST, "4070, Incompatible " + orderName + ", maximum possible is "
					+ maxLag, null);
		}
	}
  }
