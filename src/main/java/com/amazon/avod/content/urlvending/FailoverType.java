package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A URL failover type enum representing ways in which failover can be orchestrated */
public enum FailoverType {

    /** Failover to another CDN */
    CDN("cdn"),

    /** Failover to a different Manifest Service */
    MANIFEST_SERVICE("manifestService"),

    /** Failover to a next origin specified in the failover list */
    ORIGIN("origin"),

    /** Close player */
    CLOSE_PLAYER("closePlayer"),

    /** No failover action */
    NO_ACTION("noAction"),

    /** Use default as the failover type */
    DEFAULT("default");

    private final String mFailover;

    private FailoverType(final @Nonnull String failoverType) {
        mFailover = Preconditions.checkNotNull(failoverType, "failover");
    }

    /** Returns matching failover type for the string parameter. */
    @JsonCreator
    public static @Nonnull FailoverType forValue(final @Nullable String value) {
        // A missing type is treated as DEFAULT, the same fallback used for unknown values.
        if (null == value) {
            return DEFAULT;
        }

        // Input is trimmed and compared without case against the toString names, so "CLOSEPLAYER"
        // gives CLOSE_PLAYER.
        final String strippedValue = value.trim();

        if (strippedValue.equalsIgnoreCase(CDN.toString())) {
            return CDN;
        }
        if (strippedValue.equalsIgnoreCase(MANIFEST_SERVICE.toString())) {
            return MANIFEST_SERVICE;
        }
        if (strippedValue.equalsIgnoreCase(ORIGIN.toString())) {
            return ORIGIN;
        }
        if (strippedValue.equalsIgnoreCase(NO_ACTION.toString())) {
            return NO_ACTION;
        }
        if (strippedValue.equalsIgnoreCase(CLOSE_PLAYER.toString())) {
            return CLOSE_PLAYER;
        }
        if (strippedValue.equalsIgnoreCase(DEFAULT.toString())) {
            return DEFAULT;
        }

        // An unknown type is logged and mapped to DEFAULT instead of throwing, so one bad value
        // does not fail JSON parsing.
        DLog.warnf("No matching failover type found for: %s, returning default!", value);

        return DEFAULT;
    }

    @Nonnull
    @Override
    public String toString() {
        // These strings are the accepted input of forValue. They are also used in logs and as the
        // reason passed to clearStatusMap.
        return mFailover;
    }
}
