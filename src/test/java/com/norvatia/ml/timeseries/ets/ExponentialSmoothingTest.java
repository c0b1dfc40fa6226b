/*
 * Checks exponential smoothing in three ways: an exact simple-smoothing trace, a seasonal model
 * picked by ForecastHandler, and the start of a multiplicative trend. bestFitEstimate returns the
 * fitted values followed by the forecast steps. bestFitETS must refuse a parameter set when a
 * coefficient, frequency or seasonal starter does not fit the models requested, and each refusal
 * is matched by the prefix of its message.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ExponentialSmoothingTest {

	@Test
	void smoothsAndForecastsSeasonalSeries() throws Exception {
		// Simple smoothing with alpha 0.5 from the mean 6: each estimate is the level after the
		// previous value, 0.5 * value + 0.5 * level, and the forecasts stay at the last level.
		double[] estimate = new ExponentialSmoothing().bestFitEstimate(new double[] { 2, 4, 6, 8, 10 },
				new ETSParameters().setModels(new ETSModel[] { ETSModel.SIMPLE_ES }).setLevelSmoothingCoefficient(0.5), 3);
		// Trace: 6, then 0.5 * 2 + 0.5 * 6 = 4, 0.5 * 4 + 0.5 * 4 = 4, then 5, 6.5 and 8.25, after
		// which the three forecasts hold 8.25. That is 5 + 3 = 8 values.
		assertArrayEquals(new double[] { 6, 4, 4, 5, 6.5, 8.25, 8.25, 8.25 }, estimate, 1e-9);

		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> series = new ArrayList<>();
		// 72 hourly points make six seasons of period 12 on a rising trend.
		for (int t = 0; t < 72; t++) {
			timestamps.add(t * 3600000L);
			series.add(seasonal(t));
		}
		// No frequency is given here, so the handler must find the season itself before a seasonal
		// ETS model can be chosen.
		Forecast forecast = new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecast(6)
				.setForecastModels(new ForecastModel[] { ForecastModel.ETS_MODELS }).setETSParameters(new ETSParameters[] { new ETSParameters() }));
		assertEquals(ForecastModel.ETS_MODELS, forecast.getForecastModel());
		// Only membership in the seasonal set is checked, not which seasonal model wins.
		assertTrue(ETSParameters.SEASONAL_MODELS.contains(forecast.getETSFitDetails().getETSModel()));
		for (int t = 72; t < 78; t++) {
			// A tolerance of 2.5 against a sine amplitude of 8 still rules out a forecast that
			// ignores the season.
			assertEquals(seasonal(t), forecast.getForecast().getDouble(String.valueOf(t * 3600000L)), 2.5, "at t=" + t);
		}
	}

	private static double seasonal(int t) {
		return 50 + 0.3 * t + 8 * Math.sin(2 * Math.PI * t / 12);
	}

	@Test
	void refusesCoefficientsThatNoRequestedModelUses() {
		double[] series = { 3, 5, 4, 6, 5, 7, 6, 8 };
		// A trend coefficient with only simple smoothing requested is refused with code 4090.
		MLException trend = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(series,
				new ETSParameters().setModels(new ETSModel[] { ETSModel.SIMPLE_ES }).setTrendSmoothingCoefficient(0.3), 2));
		assertTrue(trend.getMessage().startsWith("4090"));
		// A seasonal coefficient with only pure trend models requested is refused with code 4076.
		MLException season = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(series,
				new ETSParameters().setModels(ETSParameters.getPureTrendModels()).setSeasonalSmoothingCoefficient(0.3), 2));
		assertTrue(season.getMessage().startsWith("4076"));
		// A seasonal model with no frequency set is refused with code 4125.
		MLException frequency = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(series,
				new ETSParameters().setModels(new ETSModel[] { ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES }), 2));
		assertTrue(frequency.getMessage().startsWith("4125"));
		ETSParameters fourSeasons = new ETSParameters().setModels(new ETSModel[] { ETSModel.SIMPLE_ADDITIVE_SEASON_ES }).setFrequency(4);
		// Three points are shorter than one season of four.
		MLException shortSeries = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(new double[] { 3, 5, 4 }, fourSeasons, 2));
		assertTrue(shortSeries.getMessage().startsWith("Atleast 1 season"));
		// Two seasonal starters do not match a frequency of 4, and the series itself is long
		// enough, so this is the only failing rule.
		MLException starters = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(series,
				new ETSParameters(fourSeasons).setSeasonalStarters(new double[] { 1, -1 }), 2));
		assertTrue(starters.getMessage().startsWith("4089"));
	}

	@Test
	void startsAMultiplicativeTrendAtItsGrowthRatio() throws Exception {
		double[] growth = new double[40];
		for (int t = 0; t < 40; t++) {
			// The series grows 0.5% per step, so a multiplicative trend should start at a ratio
			// near 1.005.
			growth[t] = 100 * Math.pow(1.005, t);
		}
		double[] estimate = new ExponentialSmoothing().bestFitEstimate(growth, new ETSParameters().setModels(new ETSModel[] { ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES })
				.setLevelSmoothingCoefficient(0.5).setTrendSmoothingCoefficient(0.2), 2);
		for (int t = 1; t < 10; t++) {
			// Only the first nine fitted values are checked, where a badly started trend would
			// show most.
			assertEquals(growth[t], estimate[t], 6, "t=" + t);
		}
	}
}
