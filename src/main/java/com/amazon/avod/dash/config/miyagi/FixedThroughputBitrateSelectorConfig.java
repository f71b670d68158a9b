/*
 * Reads two integer settings once at construction through HeuristicsConfigBase, preferring the
 * override map, then the app load map, then the defaults object. The getters return those stored
 * values unchanged.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;

import java.util.Map;

class FixedThroughputBitrateSelectorConfig extends HeuristicsConfigBase implements ThroughputBitrateSelectorConfig {

    private final int mConfidenceLevelCount;
    private final int mMinConfidenceScore;

    FixedThroughputBitrateSelectorConfig(final Map<String, String> overriddenValues,
                                                final Map<String, String> appLoadValues,
                                                final ThroughputBitrateSelectorConfig defaults) {
        super(overriddenValues, appLoadValues);
        // The config keys differ from the getter names: confidenceLevelsToCompute feeds
        // getConfidenceLevelCount, and minConfidenceLevelSum feeds getMinConfidenceScore.
        mConfidenceLevelCount = getIntegerConfigValue("scheduler_confidenceLevelsToCompute",
                defaults.getConfidenceLevelCount());
        mMinConfidenceScore = getIntegerConfigValue("scheduler_minConfidenceLevelSum",
                defaults.getMinConfidenceScore());
    }

    @Override
    public int getConfidenceLevelCount() {
        return mConfidenceLevelCount;
    }

    @Override
    public int getMinConfidenceScore() {
        return mMinConfidenceScore;
    }
}
