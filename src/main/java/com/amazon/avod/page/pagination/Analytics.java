/*
 * Holds a pair of optional string-to-string analytics maps, a local one and a cascade one, and
 * flattens many of them into one map. Instances come from the constructor or from the
 * discovery-side analytics type via from, and compare by value over both optionals. combine builds
 * its result from the cascade map of each list entry and then the local map of the single local
 * entry. Because later putAll calls overwrite keys, the local map beats every cascade map, and
 * earlier list entries beat later ones.
 */
package com.amazon.avod.page.pagination;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Data class to hold analytics.
 */
public class Analytics implements Serializable {
    public static final ImmutableMap<String, String> EMPTY_ANALYTICS = ImmutableMap.of();

    /**
     * Local analytics are of the component type this Analytics object corresponds with.
     */
    public final Optional<ImmutableMap<String, String>> mLocal;

    /**
     * Cascade analytics correspond to one component type further down the ancestor chain.
     */
    public final Optional<ImmutableMap<String, String>> mCascade;

    public Analytics(
            @Nonnull final Optional<ImmutableMap<String, String>> local,
            @Nonnull final Optional<ImmutableMap<String, String>> cascade) {
        // Absence is expressed with Optional.absent rather than null, so both arguments must be
        // non-null or a NullPointerException is thrown.
        this.mLocal = Preconditions.checkNotNull(local, "local");
        this.mCascade = Preconditions.checkNotNull(cascade, "cascade");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Analytics)) {
            return false;
        } else {
            final Analytics that = (Analytics) obj;
            return Objects.equal(this.mLocal, that.mLocal)
                    && Objects.equal(this.mCascade, that.mCascade);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mLocal, mCascade);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("local", mLocal)
                .add("cascade", mCascade)
                .toString();
    }

    @Nonnull
    public static Optional<Analytics> from(final Optional<com.amazon.atv.discovery.Analytics> discoveryAnalytics) {
        // An absent input gives an absent result. A present one passes its local and cascade
        // fields straight to the constructor, so either field being null throws there.
        return discoveryAnalytics.isPresent()
                ? Optional.of(new Analytics(discoveryAnalytics.get().local, discoveryAnalytics.get().cascade))
                : Optional.<Analytics>absent();
    }

    /**
     * Composes the local analytics information and all the cascade analytics information into
     * a single map that can be passed to the analytics collection framework.
     */
    @Nonnull
    public static ImmutableMap<String, String> combine(
            @Nonnull final Optional<Analytics> localAnalytics,
            @Nonnull final ImmutableList<Optional<Analytics>> allCascadeAnalytics) {
        Preconditions.checkNotNull(localAnalytics, "localAnalytics");
        Preconditions.checkNotNull(allCascadeAnalytics, "allCascadeAnalytics");

        final Map<String, String> analyticsMap = Maps.newHashMap();

        // The list is walked last to first so earlier entries win on key clashes: with A.cascade
        // {k=1} and B.cascade {k=2} in [A, B], B is written first and A then overwrites it,
        // leaving k=1.
        for (final Optional<Analytics> cascadeAnalytics : Lists.reverse(allCascadeAnalytics)) {
            // Absent entries and entries without a cascade map are skipped. The local map of a
            // list entry is never used here.
            if (cascadeAnalytics.isPresent() && cascadeAnalytics.get().mCascade.isPresent()) {
                analyticsMap.putAll(cascadeAnalytics.get().mCascade.get());
            }
        }

        // Applied after all cascade maps so its keys override them. Only the local part of
        // localAnalytics is used, and its cascade map is ignored.
        if (localAnalytics.isPresent() && localAnalytics.get().mLocal.isPresent()) {
            analyticsMap.putAll(localAnalytics.get().mLocal.get());
        }

        // With no present maps at all, the result is an empty map.
        return ImmutableMap.copyOf(analyticsMap);
    }
}
