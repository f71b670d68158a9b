package com.amazon.avod.servicetypes.transformers.discovery;

import com.amazon.atv.discovery.Analytics;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Given all the analytics maps, combine them into one.
 */
public class AnalyticsCombiner {
    public static final ImmutableMap<String, String> EMPTY_ANALYTICS = ImmutableMap.<String, String>of();

    /**
     * Combine all the given analytics into a single map, overriding cascade values with local ones
     * 
     * @param localAnalytics Local analytics to add to the combined one.
     * @param allCascadeAnalytics All cascade analytics to add to the combined one.
     * @return A combined analytics map.
     */
    @Nonnull
    public ImmutableMap<String, String> combine(@Nonnull final Optional<Analytics> localAnalytics,
            @Nonnull final ImmutableList<Optional<Analytics>> allCascadeAnalytics) {
        Preconditions.checkNotNull(localAnalytics, "localAnalytics");
        Preconditions.checkNotNull(allCascadeAnalytics, "allCascadeAnalytics");

        // Later putAll calls replace earlier values for the same key, so the order of the puts
        // below decides which value wins.
        final Map<String, String> combinedAnalytics = Maps.newHashMap();
        // Add the cascades in reversed order so that the highest overrides the lower
        for (Optional<Analytics> cascadeAnalytics : Lists.reverse(allCascadeAnalytics)) {
            // An absent Analytics or an absent cascade map is skipped. For a list [A, B], B is
            // applied first and A second, so A's value wins for a key both define.
            if (cascadeAnalytics.isPresent()) {
                if (cascadeAnalytics.get().cascade.isPresent()) {
                    combinedAnalytics.putAll(cascadeAnalytics.get().cascade.get());
                }
            }
        }
        // Add the local values, will override all cascades
        if (localAnalytics.isPresent()) {
            // Applied last, so local values override every cascade value for the same key.
            if (localAnalytics.get().local.isPresent()) {
                combinedAnalytics.putAll(localAnalytics.get().local.get());
            }
        }

        // Empty or all-absent input yields an empty map.
        return ImmutableMap.copyOf(combinedAnalytics);
    }

}
