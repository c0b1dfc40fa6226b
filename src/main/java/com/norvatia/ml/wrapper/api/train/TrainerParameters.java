package com.norvatia.ml.wrapper.api.train;

/**
 * Parameters of a training run.
 */
public class TrainerParameters {
}
