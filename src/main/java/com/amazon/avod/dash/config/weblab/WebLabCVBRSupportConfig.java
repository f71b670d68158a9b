/*
 * Supplies CVBR support tuning values driven by an experiment. Each getter asks the
 * WeblabEnabledMediaConfigBase helpers for its key and falls back to a built-in default. The
 * shared instance binds to the experiment obtained from ExperimentManager, while the
 * package-private constructor accepts any experiment or null.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;

import javax.annotation.Nullable;

/**
 * Weblab-driven configuration for CVBR support on playback.
 */
public class WebLabCVBRSupportConfig extends WeblabEnabledMediaConfigBase implements CVBRSupportConfig {

    //Weblab config keys
    private static final String NUM_FORSIGHT_FRAGMENTS_KEY = "cvbrSupport_numForesightFragments";
    /**
     * Lookup keys for the getters below; all of them share the cvbrSupport_ prefix.
     */
    private static final String BITRATE_VARIATION_COST_KEY = "cvbrSupport_bitrateVariationCost";
    private static final String MIN_BITRATE_VARIATION_PENALTY_FACTOR_KEY = "cvbrSupport_minBitrateVariationPenaltyFactor";
    private static final String MAX_BITRATE_VARIATION_PENALTY_FACTOR_KEY = "cvbrSupport_maxBitrateVariationPenaltyFactor";

    //Default config values
    private static final Integer DEFAULT_NUM_FORSIGHT_FRAGMENTS = 6;
    /**
     * Defaults returned when a key yields no value. The getters widen these Float values to
     * double, so -0.2F comes back as about -0.20000000298 rather than exactly -0.2.
     */
    private static final Float DEFAULT_BITRATE_VARIATION_COST = 1.0f;
    private static final Float DEFAULT_MIN_BITRATE_VARIATION_PENALTY_FACTOR = -0.2F;
    private final Float DEFAULT_MAX_BITRATE_VARIATION_PENALTY_FACTOR = 0.0F;

    /**
     * Package-private so a specific experiment, or null, can be injected instead of the shared
     * one.
     */
    WebLabCVBRSupportConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    private WebLabCVBRSupportConfig() {
        // Looks up the experiment by its identifier on the shared ExperimentManager when the
        // singleton is first built.
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * Lazily created through SingletonHolder on the first call, then shared by every later caller.
     */
    public static WebLabCVBRSupportConfig getInstance() {
        return WebLabCVBRSupportConfig.SingletonHolder.INSTANCE;
    }

    @Override
    public int getNumForesightFragments() {
        return getInteger(NUM_FORSIGHT_FRAGMENTS_KEY, DEFAULT_NUM_FORSIGHT_FRAGMENTS);
    }

    @Override
    public double getBitrateVariationCost() {
        // Declared double but read through getFloat, so the returned value carries only float
        // precision.
        return getFloat(BITRATE_VARIATION_COST_KEY, DEFAULT_BITRATE_VARIATION_COST);
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return getFloat(MIN_BITRATE_VARIATION_PENALTY_FACTOR_KEY, DEFAULT_MIN_BITRATE_VARIATION_PENALTY_FACTOR);
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return getFloat(MAX_BITRATE_VARIATION_PENALTY_FACTOR_KEY, DEFAULT_MAX_BITRATE_VARIATION_PENALTY_FACTOR);
    }

    private static final class SingletonHolder {
        private static final WebLabCVBRSupportConfig INSTANCE = new WebLabCVBRSupportConfig();
    }
}
