package com.amazon.avod.content.urlvending;

/**
 * Which inputs a QoE evaluator combines into its score (see {@link QoeEvaluatorFactory}).
 */
public enum QoeModelType {
    MODEL_USING_NETWORK_FEATURES,
    MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES
}
