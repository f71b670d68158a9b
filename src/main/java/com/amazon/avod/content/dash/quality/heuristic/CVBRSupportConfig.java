package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Read access to the settings for constant-variable-bitrate (CVBR) support.
 */
public interface CVBRSupportConfig {
    int getNumForesightFragments();
    double getBitrateVariationCost();
    double getMinBitrateVariationPenaltyFactor();
    double getMaxBitrateVariationPenaltyFactor();
}
