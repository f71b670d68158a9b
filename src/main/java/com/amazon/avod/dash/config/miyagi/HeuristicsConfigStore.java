package com.amazon.avod.dash.config.miyagi;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Keeps the heuristics configuration fetched from the backend and builds {@link HeuristicsConfig}s from it.
 */
public interface HeuristicsConfigStore {
    @Nonnull
    HeuristicsConfig getDefaultHeuristicsConfig();

    @Nonnull
    HeuristicsConfig createMergedHeuristicsConfig(@Nonnull Map<String, String> partialConfigOverrides);

    /**
     * Replaces the stored configuration with the given values.
     */
    void reload(Map<String, String> heuristicsConfig);

    /**
     * @return the remaining lifetime of the stored configuration, -1 when unknown.
     */
    long getTimeToLiveMillis();
}
