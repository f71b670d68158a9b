/*
 * Supplies the throughput bitrate selector's two integer settings, each read through the base
 * class's getInteger under a fixed key, with a default of 8 or 9. getInstance returns one shared
 * object that the holder class creates on first use, bound to the experiment that the
 * ExperimentManager returns for a fixed id.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;

import javax.annotation.Nullable;

public class WebLabThroughputBitrateSelectorConfig extends WeblabEnabledMediaConfigBase implements ThroughputBitrateSelectorConfig {
    private static final String CONFIDENCE_LEVEL_COUNT_KEY = "throughputBitrateSelector_confidenceLevelCount";
    private static final Integer DEFAULT_CONFIDENCE_LEVEL_COUNT = 8;

    private static final String MIN_CONFIDENCE_SCORE_KEY = "throughputBitrateSelector_minConfidenceScore";
    private static final Integer DEFAULT_MIN_CONFIDENCE_SCORE = 9;

    public static final WebLabThroughputBitrateSelectorConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private WebLabThroughputBitrateSelectorConfig() {
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * Package-private so that code in this package can bind a different experiment, or null,
     * instead of the shared one.
     */
    WebLabThroughputBitrateSelectorConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    @Override
    public int getConfidenceLevelCount() {
        return getInteger(CONFIDENCE_LEVEL_COUNT_KEY, DEFAULT_CONFIDENCE_LEVEL_COUNT);
    }

    @Override
    public int getMinConfidenceScore() {
        return getInteger(MIN_CONFIDENCE_SCORE_KEY, DEFAULT_MIN_CONFIDENCE_SCORE);
    }

    private static class SingletonHolder {
        private static WebLabThroughputBitrateSelectorConfig INSTANCE = new WebLabThroughputBitrateSelectorConfig();
    }
}
