package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

/**
 * Base of the trainers that build a stored model.
 */
public abstract class Trainer {

	/**
	 * Builds a model from the training and algorithm parameters and returns it as JSON.
	 */
	protected abstract JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException;
}
