/*
 * Trains a forecast model, queries it with new points, reads its cache and deletes it, once for a
 * short straight line and once for a longer seasonal series. Files go to a temporary folder set
 * through a system property, which is cleared afterwards. With modelCheck 2, the second query
 * after training forecasts the series anew, and after delete a query must fail.
 */
package com.norvatia.ml.timeseries.forecast;

import static com.norvatia.ml.timeseries.forecast.ForecastHandlerTest.SEASONAL;
import static com.norvatia.ml.timeseries.forecast.ForecastHandlerTest.assertFollows;
import static com.norvatia.ml.timeseries.forecast.ForecastHandlerTest.series;
import static com.norvatia.ml.timeseries.forecast.ForecastHandlerTest.timestamps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.nio.file.Path;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForecastModelStoreTest {

	/**
	 * JUnit creates this folder for each test and removes it afterwards.
	 */
	@TempDir
	Path modelFolder;

	private void trainQueryAndDelete(String modelId, IntToDoubleFunction shape, int history, double tolerance) throws Exception {
		ModelKey key = new ModelKey(modelId);
		// A horizon of 3 forecasts, with the model checked again on the second query.
		ForecastParameters parameters = new ForecastParameters().setForecast(3).setModelCheck(2);

		Forecast trained = new ForecastTrainer().train(timestamps(0, history), series(shape, 0, history), parameters, key);
		assertFollows(shape, trained.getForecast(), tolerance);
		// Training must write the model to the cache path for this id.
		assertTrue(new File(MLFiles.getForecastCacheModelPath(modelId)).isFile());

		// The query passes the next two points after the training history.
		JSONObject first = new ForecastQuery().query(timestamps(history, 2), series(shape, history, 2), parameters, key).getForecast();
		assertFollows(shape, first, tolerance);
		// The cache must return the same forecast that the last query produced.
		assertEquals(first.toMap(), new ForecastQuery().fetchCache(key).getForecast().toMap());

		// The second query reaches modelCheck 2, so it models the series anew.
		JSONObject second = new ForecastQuery().query(timestamps(history + 2, 2), series(shape, history + 2, 2), parameters, key).getForecast();
		// After modelling anew the forecast still has three points, one per step of the horizon.
		assertEquals(3, second.length());
		assertFollows(shape, second, tolerance);

		new ForecastTrainer().delete(key);
		MLException missing = assertThrows(MLException.class,
				() -> new ForecastQuery().query(timestamps(history + 4, 2), series(shape, history + 4, 2), parameters, key));
		// The full message is compared here, not only a prefix.
		assertEquals("Model not available !", missing.getMessage());
	}

	@Test
	void trainsQueriesAndDeletesStoredModels() throws Exception {
		// The property sends every model file under the temporary folder, and the finally block
		// clears it so later tests use the default folder.
		System.setProperty(MLFiles.MODEL_FOLDER_PROPERTY, modelFolder.toString());
		try {
			// Five points of 4 + 3t must be continued exactly, whereas the seasonal series gets a
			// tolerance of 1.5.
			trainQueryAndDelete("line", t -> 4 + 3 * t, 5, 1e-6);
			trainQueryAndDelete("seasonal", SEASONAL, 72, 1.5);
		} finally {
			System.clearProperty(MLFiles.MODEL_FOLDER_PROPERTY);
		}
	}
}
