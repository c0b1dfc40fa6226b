package com.norvatia.ml.wrapper.api;

/**
 * Where a query finds its stored model.
 */
public interface Storage {
}
