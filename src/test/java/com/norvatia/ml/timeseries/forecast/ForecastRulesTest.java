/*
 * Checks the validation rules of ForecastParameters and ForecastHandler, pairing each bad input
 * with the code or text its error message must contain. It covers setter and JSON parsing, the
 * single-series entry with its timestamp and value lists, and the CSV-row entry where settings
 * must match the number of columns. In the CSV entry a column that is refused does not stop the
 * others: its slot in the answer holds the error message instead of a forecast.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ForecastRulesTest {

	/**
	 * The check uses contains rather than startsWith, so codes can sit anywhere in the message.
	 */
	private static void assertRefused(String code, Executable call) {
		String message = assertThrows(MLException.class, call).getMessage();
		assertTrue(message.contains(code), code + " in: " + message);
	}

	@Test
	void parametersRefuseValuesOutOfRange() throws Exception {
		// A horizon of 0 is refused with code 4010.
		assertRefused("4010", () -> new ForecastParameters().setForecast(0));
		// A window of 0 is refused with code 4011.
		assertRefused("4011", () -> new ForecastParameters().setWindow(0));
		// A negative modelCheck is matched by name, not by a code.
		assertRefused("modelCheck", () -> new ForecastParameters().setModelCheck(-1));
		// A negative frequency gets code 4012, while a frequency of 1 gets code 4013.
		assertRefused("4012", () -> new ForecastParameters().setFrequencies(new int[] { -2 }));
		assertRefused("4013", () -> new ForecastParameters().setFrequencies(new int[] { 1 }));
		// A negative standard deviation cut-off is refused with code 4014, and an interval of 0
		// with code 4015.
		assertRefused("4014", () -> new ForecastParameters().setStdevCutOff(-1));
		assertRefused("4015", () -> new ForecastParameters().setInterval(0));
		// The JSON constructor applies the same frequency rule as the setter, even when the array
		// arrives as a string.
		assertRefused("4013", () -> new ForecastParameters(new JSONObject("{\"frequencies\":\"[\\\"1\\\"]\"}")));

		// Every value is a string, and the key "unknown" does not cause a refusal.
		ForecastParameters fromJson = new ForecastParameters(new JSONObject(
				"{\"forecast\":\"3\",\"frequencies\":\"[\\\"12\\\"]\",\"stlModels\":\"ADDITIVE\",\"retain\":\"false\",\"unknown\":\"1\"}"));
		assertEquals(3, fromJson.getForecast());
		assertEquals(12, fromJson.getFrequencies()[0]);
		assertEquals(STLModel.ADDITIVE, fromJson.getSTLModels()[0]);
		assertEquals(false, fromJson.isRetain());
	}

	@Test
	void singleSeriesStartRefusesMismatchedModelsAndParameters() {
		ArrayList<Long> timestamps = ForecastHandlerTest.timestamps(0, 30);
		ArrayList<Double> series = ForecastHandlerTest.series(ForecastHandlerTest.SEASONAL, 0, 30);
		ForecastModel[] stl = { ForecastModel.STL_MODELS };
		ForecastModel[] regression = { ForecastModel.REGRESSION_MODELS };

		// Four points are too few and are refused with code 4022.
		assertRefused("4022", () -> new ForecastHandler().forecast(ForecastHandlerTest.timestamps(0, 4), ForecastHandlerTest.series(t -> t, 0, 4), new ForecastParameters()));
		// Two frequencies for one series are refused with code 4030.
		assertRefused("4030", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setFrequencies(new int[] { 12, 6 })));
		// Frequency validation flags without frequencies are refused with code 4032.
		assertRefused("4032", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setValidateFrequencies(new boolean[] { true })));
		// Two models for one series are refused with code 4033.
		assertRefused("4033", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.ETS_MODELS, ForecastModel.ARIMA_MODELS })));
		// ETS parameters with only the STL model are refused with code 4036.
		assertRefused("4036", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecastModels(stl).setETSParameters(new ETSParameters[] { new ETSParameters() })));
		// STL models with only ARIMA are refused with code 4043.
		assertRefused("4043", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.ARIMA_MODELS }).setSTLModels(new STLModel[] { STLModel.ADDITIVE })));
		// A frequency with only the regression model is refused with code 4051.
		assertRefused("4051", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setForecastModels(regression).setFrequencies(new int[] { 12 })));
		// The next three calls set a model's parameters while leaving the forecast models at their
		// defaults, and they are refused with codes 4055, 4057 and 4058.
		assertRefused("4055", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setSTLModels(new STLModel[] { STLModel.ADDITIVE })));
		assertRefused("4057", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setRegressionParameters(new OLSRegressionParameters[] { new OLSRegressionParameters() })));
		assertRefused("4058", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters() })));
		// A frequency of 20 on 30 points is refused with code 4059, even with validation turned
		// off.
		assertRefused("4059", () -> new ForecastHandler().forecast(timestamps, series, new ForecastParameters().setFrequencies(new int[] { 20 }).setValidateFrequencies(new boolean[] { false })));
	}

	@Test
	void csvStartRefusesMismatchedColumnsAndReportsFailingColumns() throws Exception {
		List<String> rows = new ArrayList<>();
		for (int t = 0; t < 30; t++) {
			rows.add((t * 3600L) + "," + ForecastHandlerTest.SEASONAL.applyAsDouble(t) + "," + (5 + t));
		}
		// Four rows are too few.
		assertRefused("Atleast 5 past instants", () -> new ForecastHandler().forecast(new ArrayList<>(rows.subList(0, 4)), new ForecastParameters()));
		// Rows with a timestamp but no series column are refused.
		assertRefused("Timestamp followed by series", () -> new ForecastHandler().forecast(new ArrayList<>(List.of("1", "2", "3", "4", "5")), new ForecastParameters()));
		// One frequency does not match two columns.
		assertRefused("Frequencies and columns", () -> new ForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setFrequencies(new int[] { 12 })));
		// One model does not match two columns.
		assertRefused("Forecast models and columns", () -> new ForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.ETS_MODELS })));
		// Validation flags for two columns are refused when no frequencies are given.
		assertRefused("Specify frequencies", () -> new ForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setValidateFrequencies(new boolean[] { true, true })));

		// A column that is refused answers with the message; the other column is forecast.
		JSONArray answer = new ForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setForecast(2)
				.setForecastModels(new ForecastModel[] { ForecastModel.REGRESSION_MODELS, ForecastModel.REGRESSION_MODELS })
				.setFrequencies(new int[] { 20, 2 }).setValidateFrequencies(new boolean[] { false, false })).getForecasts();
		// Column 1's slot holds the message with code 4059, not a forecast object.
		assertTrue(answer.getJSONObject(0).getString("1").contains("4059"));
		assertEquals(35, answer.getJSONObject(1).getJSONObject("2").getJSONObject("forecast").getDouble(String.valueOf(30 * 3600L)), 1e-9);
		assertEquals(2, answer.length());
	}
}
