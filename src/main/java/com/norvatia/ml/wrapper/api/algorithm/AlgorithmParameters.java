package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the parameters of every algorithm.
 */
public abstract class AlgorithmParameters {

	public abstract JSONObject toJSON();

	/**
	 * Hands the text of each value in the JSON to the setter that the map holds for its key; keys
	 * the map does not know are left out. Example: {"forecast":"3"} calls the "forecast" setter
	 * with "3".
	 */
	protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
			Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
		// Keys are visited in the JSON object's order, which is not fixed. No setter may depend on
		// another having run first.
		for (String eachKey : algorithmParamsJson.keySet()) {
			BiConsumer<AlgorithmParameters, String> setter = paramsSetterMap.get(eachKey);
			if (setter != null) {
				// Numbers come through as text too, so {"forecast":5} also gives "5". The first
				// refusal throws, and the remaining keys stay unset.
				setter.accept(this, algorithmParamsJson.get(eachKey).toString());
			}
		}
	}
}
