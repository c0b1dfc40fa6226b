package com.norvatia.ml.wrapper.conf;

import java.nio.file.Paths;

/**
 * Where stored models live: one folder a model, under the base folder named by the system
 * property {@value #MODEL_FOLDER_PROPERTY}, by default "norvatia-ml-models" in the temporary
 * folder of the machine.
 */
public class MLFiles {

	public static final String MODEL_FOLDER_PROPERTY = "norvatia.ml.model.dir";

	private static final String FORECAST_CACHE_FILE = "forecast-cache.kryo";

	private MLFiles() {
	}

	private static String getBaseFolderPath() {
		// The property is read on every call, so setting it at run time moves the models stored
		// after that.
		return System.getProperty(MODEL_FOLDER_PROPERTY,
				Paths.get(System.getProperty("java.io.tmpdir"), "norvatia-ml-models").toString());
	}

	public static String getModelFolderPath(String modelId) {
		// Example: id "example-column-1" gives the folder "example-column-1" under the base
		// folder.
		return Paths.get(getBaseFolderPath(), modelId).toString();
	}

	public static String getForecastCacheModelPath(String modelId) {
		// Example: "example-column-1/forecast-cache.kryo" under the base folder.
		return Paths.get(getModelFolderPath(modelId), FORECAST_CACHE_FILE).toString();
	}
}
