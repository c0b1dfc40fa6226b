/*
 * Holds a model id string, fixed at construction and returned unchanged by its getter.
 */
package com.norvatia.ml.wrapper.api;

/**
 * Names a stored model.
 */
public class ModelKey {

	private final String modelId;

	public ModelKey(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}
}
