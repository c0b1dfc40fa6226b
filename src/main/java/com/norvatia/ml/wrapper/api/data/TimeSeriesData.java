/*
 * Keeps its own copy of the given rows, so later changes to the caller's list do not reach it;
 * getList returns that copy itself.
 */
package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a time series, each "timestamp,value[,value...]".
 */
public class TimeSeriesData extends Data {

	private final ArrayList<String> rows;

	public TimeSeriesData(List<String> rows) {
		this.rows = new ArrayList<>(rows);
	}

	public ArrayList<String> getList() {
		return rows;
	}
}
