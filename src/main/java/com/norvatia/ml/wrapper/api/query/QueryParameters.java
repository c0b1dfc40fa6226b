package com.norvatia.ml.wrapper.api.query;

/**
 * Parameters of a query on a stored model.
 */
public class QueryParameters {
}
