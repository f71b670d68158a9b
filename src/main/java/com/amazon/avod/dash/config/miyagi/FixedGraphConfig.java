package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Graph config whose values can be overridden; the block carries no values of its own yet.
 */
class FixedGraphConfig extends HeuristicsConfigBase implements GraphConfig {
    FixedGraphConfig(@Nonnull final Map<String, String> settingOverrides,
                     @Nonnull final Map<String, String> playbackSettingOverrides,
                     @Nonnull final GraphConfig defaultConfig) {
        super(settingOverrides, playbackSettingOverrides);
        Preconditions.checkNotNull(defaultConfig, "defaultConfig");
    }
}
