/*
 * Resolves the four CVBR settings once at construction and then serves them as fixed values. Each
 * setting is read from a named key through the base class lookups, with the given default config's
 * value passed as the fallback for that key.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implementation of the CVBR Support configs whose values can be overridden.
 */
class FixedCVBRSupportConfig extends HeuristicsConfigBase implements CVBRSupportConfig {

    private final int mNumForesightFragments;
    private final double mBitrateVariationCost;
    private final double mMinBitrateVariationPenaltyFactor;
    private final double mMaxBitrateVariationPenaltyFactor;

    /**
     * Values are copied into final fields here, so later changes to the maps or to the default
     * config do not reach this object.
     */
    FixedCVBRSupportConfig(
            @Nonnull final Map<String, String> settingOverrides,
            @Nonnull final Map<String, String> playbackSettingOverrides,
            @Nonnull final CVBRSupportConfig defaultConfig) {
        super(settingOverrides, playbackSettingOverrides);
        // Key names differ from getter names: the variation window key sets the foresight fragment
        // count and the variation factor key sets the variation cost.
        mNumForesightFragments =
                getIntegerConfigValue("timeToDownloadPredictor_bitrateVariationWindow",
                        defaultConfig.getNumForesightFragments());
        mBitrateVariationCost =
                getDoubleConfigValue("timeToDownloadPredictor_bitrateVariationFactor",
                        defaultConfig.getBitrateVariationCost());
        // Minimum and maximum penalty factors are read independently; no ordering between them is
        // checked here.
        mMinBitrateVariationPenaltyFactor =
                getDoubleConfigValue("timeToDownloadPredictor_minBitrateVariationPenaltyFactor",
                        defaultConfig.getMinBitrateVariationPenaltyFactor());
        mMaxBitrateVariationPenaltyFactor =
                getDoubleConfigValue("timeToDownloadPredictor_maxBitrateVariationPenaltyFactor",
                        defaultConfig.getMaxBitrateVariationPenaltyFactor());
    }

    @Override
    public int getNumForesightFragments() {
        return mNumForesightFragments;
    }

    @Override
    public double getBitrateVariationCost() {
        return mBitrateVariationCost;
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return mMinBitrateVariationPenaltyFactor;
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return mMaxBitrateVariationPenaltyFactor;
    }
}
