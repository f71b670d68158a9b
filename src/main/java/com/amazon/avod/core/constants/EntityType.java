/*
 * Maps a service string to the EntityType constant with the same string, matching exactly and
 * case-sensitively, and gives an absent Optional for null or unknown input.
 */
package com.amazon.avod.core.constants;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enum describing the type of an entity.
 */
public enum EntityType {
    MOVIE("Movie"),
    TV_SHOW("TV Show"),
    LIVE_SPORTING_EVENT_UX_1("Live Sporting Event UX 1");

    private final String mServiceString;

    private EntityType(@Nonnull final String serviceString) {
        mServiceString = Preconditions.checkNotNull(serviceString, "serviceString");
    }

    /**
     * Look up a {@link EntityType}.
     */
    public static Optional<EntityType> lookup(final @Nullable String serviceString) {
        if (serviceString == null) {
            return Optional.absent();
        }

        // Scans the constants in declaration order and returns the first exact match, so "TV Show"
        // gives TV_SHOW but "tv show" falls through to absent.
        for (EntityType type : EntityType.values()) {
            if (Objects.equal(type.mServiceString, serviceString)) {
                return Optional.of(type);
            }
        }

        return Optional.absent();
    }
}
