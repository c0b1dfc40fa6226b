/*
 * Holds the AR, differencing and MA orders and the lag for one ARIMA stage, and serves either as
 * chosen orders or as upper bounds. A null order asks modelARIMA to pick the value. The setters
 * reject negative orders and return this for chaining. The initialize helpers fill default bounds:
 * 5 for AR/MA and 2 for differencing in the simple case, and the lag for AR/MA with differencing 1
 * in the seasonal case.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

public class ARIMAControls {
	/**
	 * These defaults are used when no bound is given, and modelARIMA caps them by maxLag.
	 */
	protected static final int MAX_ORDER_FOR_AR_AND_MA_DEFAULT = 5;
	protected static final int MAX_ORDER_FOR_DIFFERENCING_DEFAULT = 2;

	private Integer orderForAutoRegression = null;
	private Integer orderForDifferencing = null;
	private Integer orderForMovingAverage = null;
	/**
	 * Lag 1 is the simple, non-seasonal case, which fitARIMA requires for simple controls.
	 */
	private Integer lag = 1;

	protected ARIMAControls initializeMaxControls() {
		this.orderForAutoRegression = this.orderForMovingAverage = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
		this.orderForDifferencing = MAX_ORDER_FOR_DIFFERENCING_DEFAULT;
		return this;
	}
	protected void initializeMaxOrderForAutoRegression() {
		this.orderForAutoRegression = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
	}

	protected void initializeMaxOrderForMovingAverage() {
		this.orderForMovingAverage = MAX_ORDER_FOR_AR_AND_MA_DEFAULT;
	}

	protected void initializeMaxOrderForDifferencing() {
		this.orderForDifferencing = MAX_ORDER_FOR_DIFFERENCING_DEFAULT;
	}

	protected ARIMAControls initializeSeasonalMaxControls() {
		// A seasonal lag of 12 yields AR and MA bounds of 12.
		this.orderForAutoRegression = this.orderForMovingAverage = this.lag;
		this.orderForDifferencing = 1;
		return this;
	}
	protected void initializeSeasonalMaxOrderForAutoRegression() {
		this.orderForAutoRegression = this.lag;
	}

	protected void initializeSeasonalMaxOrderForMovingAverage() {
		this.orderForMovingAverage = this.lag;
	}

	protected void initializeSeasonalMaxOrderForDifferencing() {
		this.orderForDifferencing = 1;
	}

	protected int getHyperparameterCount() {
		// All three orders must be set, as modelARIMA does before returning; a null order fails
		// when unboxed.
		return orderForAutoRegression+orderForDifferencing+orderForMovingAverage;
	}

	public Integer getOrderForAutoRegression() {
		return orderForAutoRegression;
	}

	public ARIMAControls setOrderForAutoRegression(Integer orderForAutoRegression) throws MLException {
		checkOrder(orderForAutoRegression);
		this.orderForAutoRegression = orderForAutoRegression;
		return this;
	}

	public Integer getOrderForDifferencing() {
		return orderForDifferencing;
	}

	public ARIMAControls setOrderForDifferencing(Integer orderForDifferencing) throws MLException {
		checkOrder(orderForDifferencing);
		this.orderForDifferencing = orderForDifferencing;
		return this;
	}

	public Integer getOrderForMovingAverage() {
		return orderForMovingAverage;
	}

	public ARIMAControls setOrderForMovingAverage(Integer orderForMovingAverage) throws MLException {
		checkOrder(orderForMovingAverage);
		this.orderForMovingAverage = orderForMovingAverage;
		return this;
	}

	public Integer getLag() {
		return lag;
	}

	public ARIMAControls setLag(Integer lag) throws MLException {
		// The lag is not validated here; fitARIMA checks it.
		this.lag = lag;
		return this;
	}

	/**
	 * The int parameter unboxes the Integer argument, so the setters need non-null values. Zero is
	 * accepted.
	 */
	private void checkOrder(int order) throws MLException {
		if (order<0) {
			throw new MLException(StatusCode.BAD_REQUEST, "4062, Any ARIMA order cannot be negative !", null);
		}
	}

}
