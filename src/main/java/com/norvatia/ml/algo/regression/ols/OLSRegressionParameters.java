/*
 * Holds the options for the OLS regressions: whether to fit without an intercept, whether a
 * one-predictor fallback model is allowed, a polynomial degree and the set of requested model
 * kinds. Setters return this so calls can be chained.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.LinkedHashSet;

import org.json.JSONObject;

public class OLSRegressionParameters extends AlgorithmParameters {
	public static enum RegressionModel {LINEAR,
										LOGARITHMIC,
										EXPONENTIAL,
										POWER,
										POLYNOMIAL};
										
	/**
	 * The four kinds other than POLYNOMIAL, in declaration order; it is built as an anonymous
	 * subclass with an initializer block, which is why it declares a serialVersionUID.
	 */
	public static final LinkedHashSet<RegressionModel> NON_POLYNOMIAL_MODELS =
	    new LinkedHashSet<RegressionModel>() {
        private static final long serialVersionUID = 1L;
        
        {
            add(RegressionModel.LINEAR);
            add(RegressionModel.LOGARITHMIC);
            add(RegressionModel.EXPONENTIAL);
            add(RegressionModel.POWER);
        }
	};
	
	private boolean isNoIntercept = false;
	private boolean allowAlternativeModel = false;
	
	private Integer degree = null;
	
	private LinkedHashSet<RegressionModel> regressionModels = null;
	
	public boolean isNoIntercept() {
		return isNoIntercept;
	}
	
	public OLSRegressionParameters setNoIntercept(boolean isNoIntercept) {
		this.isNoIntercept = isNoIntercept;
		return this;
	}
	
	public boolean allowAlternativeModel() {
		return allowAlternativeModel;
	}
	
	public OLSRegressionParameters setAllowAlternativeModel(boolean allowAlternativeModel) {
		this.allowAlternativeModel = allowAlternativeModel;
		return this;
	}
	
	public Integer getDegree() {
		return degree;
	}
	
	/**
	 * Zero is accepted; only a value below 0 is rejected with code 4008.
	 */
	public OLSRegressionParameters setDegree(Integer degree) throws MLException {
		if (degree < 0)
			throw new MLException(StatusCode.BAD_REQUEST,
								  "4008, degree cannot be negative !", null);
		this.degree = degree;
		return this;
	}
	
	public LinkedHashSet<RegressionModel> getRegressionModels() {
		return regressionModels;
	}
	
	/**
	 * Stores the given set itself, so later changes to the caller's set are seen here.
	 */
	public OLSRegressionParameters setRegressionModels(LinkedHashSet<RegressionModel> regressionModels) {
		this.regressionModels = regressionModels;
		return this;
	}
	
	/**
	 * Replaces any earlier selection with a new set holding just this one kind.
	 */
	public OLSRegressionParameters setRegressionModel(RegressionModel regressionModel) {
		this.regressionModels = new LinkedHashSet<RegressionModel>();
		this.regressionModels.add(regressionModel);
		return this;
	}
	
	@Override
	public JSONObject toJSON() {
		return null;
	}
}
