package com.amazon.avod.media.playback.pipeline;

/**
 * The operations a media pipeline is driven by: feeding samples into its decoder and draining
 * decoded output from it.
 */
public enum PipelineTaskType {
    FEED,
    DRAIN
}
