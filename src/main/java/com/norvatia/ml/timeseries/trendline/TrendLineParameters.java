/*
 * Holds which trend models to try, defaulting to BEST_FIT alone. The list can be set as an array
 * or parsed from comma-separated names through the static setter map, whose keys getParametersName
 * exposes. toJSON writes the current list.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The parameter classes which is used during trendline prediction
 */

public class TrendLineParameters extends AlgorithmParameters {

    /**
     * Declaration order matters: getTrendLineModelsWithOutBestFit keeps it, and TrendLineBestFit
     * keeps the earlier model on a tied score, so LINEAR beats POLYNOMIAL.
     */
    public static enum TrendLineModel {
        LINEAR, LOGARITHMIC, EXPONENTIAL, POWER, POLYNOMIAL, SPECTRAL, BEST_FIT
    }

    /**
     * TrendLineBestFit.fitModel expands a lone BEST_FIT into every other model.
     */
    private TrendLineModel[] trendLineModels = { TrendLineModel.BEST_FIT };

    /**
     * Maps a parameter name to a setter; each lambda casts its target to TrendLineParameters.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(1);

        tempReferenceMap.put("trendLineModels", (algoParamObj, paramValue) -> {
            ((TrendLineParameters) algoParamObj).setTrendLineModels(paramValue);
        });

        // Read-only, so the key set from getParametersName cannot be altered.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public TrendLineParameters setTrendLineModels(TrendLineModel[] trendLineModels) {
        // Stores the caller's array itself, not a copy.
        this.trendLineModels = trendLineModels;
        return this;
    }

    private void setTrendLineModels(String modelNames) {
        // Split only on commas, with no trimming, and valueOf is case-sensitive: "LINEAR,POWER"
        // parses, while "LINEAR, POWER" throws IllegalArgumentException on " POWER".
        final String[] modelStrings = modelNames.split(",");
        final int modelsSpecified = modelStrings.length;
        trendLineModels = new TrendLineModel[modelsSpecified];

        for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
            trendLineModels[eachModel] = TrendLineModel.valueOf(modelStrings[eachModel]);
        }
    }

    public TrendLineModel[] getTrendLineModels() {
        return trendLineModels;
    }

    public static TrendLineModel[] getTrendLineModelsWithOutBestFit() {
        final TrendLineModel[] allModels = TrendLineModel.values();
        final int modelsCount = allModels.length;
        // One slot shorter, since BEST_FIT is the single constant left out; the result is the
        // other six in declaration order.
        final TrendLineModel[] modelsRequired = new TrendLineModel[modelsCount - 1];
        int modelAdd = 0;

        for (TrendLineModel eachModel : allModels) {
            if (!eachModel.equals(TrendLineModel.BEST_FIT)) {
                modelsRequired[modelAdd++] = eachModel;
            }
        }
        return modelsRequired;
    }

    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    public JSONObject toJSON() {
        // Arrays.toString renders the list in brackets, as "[LINEAR, POWER]".
        return (new JSONObject()).put("trendLineModels", Arrays.toString(trendLineModels));
    }
}
