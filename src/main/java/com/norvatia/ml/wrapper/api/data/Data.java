package com.norvatia.ml.wrapper.api.data;

/**
 * Input of an algorithm.
 */
public abstract class Data {
}
