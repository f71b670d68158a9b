/*
 * Models a JSON control message for the Sye player, built by Jackson from a required signal and an
 * optional filter that may carry a vcid. The signal string is mapped through a fixed table, so
 * "quit" becomes CLOSE_PLAYBACK and every other value becomes UNKNOWN.
 */
package com.amazon.avod.playback.sye.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SyeMessage {
    enum Signal {
        CLOSE_PLAYBACK,
        UNKNOWN;

        private static final Map<String, Signal> STR_SIGNAL_MAP = ImmutableMap.<String, Signal>builder()
            .put("quit", Signal.CLOSE_PLAYBACK)
            .build();

        @JsonCreator
        public static Signal forValue(String value) {
            // A string missing from the table, including null, yields UNKNOWN instead of an error.
            return MoreObjects.firstNonNull(STR_SIGNAL_MAP.get(value), Signal.UNKNOWN);
        }
    }

    static class Filter {
        private Optional<String> mVcid;

        public Filter(@JsonProperty("vcid") @Nullable String vcid) {
            mVcid = Optional.fromNullable(vcid);
        }

        Optional<String> getVcidOptional() {
            return mVcid;
        }
    }

    private final SyeMessage.Signal mSignal;
    private final Optional<Filter> mFilterOptional;

    @JsonCreator
    SyeMessage(@JsonProperty("signal") @Nonnull SyeMessage.Signal signal, @JsonProperty("filter") @Nullable Filter filter) {
        // A null signal throws NullPointerException; a missing filter becomes an absent Optional.
        mSignal = Preconditions.checkNotNull(signal, "signal");
        mFilterOptional = Optional.fromNullable(filter);
    }

    @Nonnull
    SyeMessage.Signal getSignal() { return mSignal; }
    @Nonnull
    Optional<Filter> getFilterOptional() { return mFilterOptional; }
}
