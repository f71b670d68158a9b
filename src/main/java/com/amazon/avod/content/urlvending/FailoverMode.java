/*
 * Names three ways a failover can be carried out, each tied to a lower-case string used in JSON.
 * fromModeString trims the text and matches it against those strings without regard to case. For
 * null or unmatched input it falls back to DISCONTINUOUS, and it logs a warning for unmatched
 * text. toString returns the string form, which the matching depends on.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A URL failover mode enum representing ways in which failover can be orchestrated */
public enum FailoverMode {

    SEAMLESS("seamless"),
    MANIFEST("manifest"),
    DISCONTINUOUS("discontinuous");

    private final String mMode;

    private FailoverMode(final @Nonnull String mode) {
        mMode = Preconditions.checkNotNull(mode, "mode");
    }

    /** Returns matching failover mode for the string parameter. */
    @JsonCreator
    public static @Nonnull FailoverMode fromModeString(final @Nullable String mode) {
        if (mode == null) {
            return DISCONTINUOUS;
        }

        final String trimMode = mode.trim();

        if (trimMode.equalsIgnoreCase(SEAMLESS.toString())) {
            return SEAMLESS;
        }
        if (trimMode.equalsIgnoreCase(MANIFEST.toString())) {
            return MANIFEST;
        }
        if (trimMode.equalsIgnoreCase(DISCONTINUOUS.toString())) {
            return DISCONTINUOUS;
        }

        // A misspelt value such as "seamles" still yields DISCONTINUOUS instead of throwing, so
        // one bad mode does not break parsing.
        DLog.warnf("No matching failover mode found for: %s, returning discontinuous!", mode);

        return DISCONTINUOUS;
    }

    @Nonnull
    @Override
    public String toString() {
        return mMode;
    }
}
