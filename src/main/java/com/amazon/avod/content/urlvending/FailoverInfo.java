/*
 * Carries, as a value read from JSON, the URL set to fail over to and the mode of that failover;
 * FailoverManager reads both getters when it follows a failover chain or answers a failover
 * lookup.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Where to fail over to for one failover type: the URL set to use and how to switch to it.
 */
public class FailoverInfo {
    private final String mUrlSetId;
    private final FailoverMode mFailoverMode;

    /**
     * Jackson builds instances through this constructor from the "urlSetId" and "failoverMode"
     * properties; a missing or null property makes checkNotNull throw, so neither field is ever
     * null.
     */
    @JsonCreator
    public FailoverInfo(@JsonProperty("urlSetId") @Nonnull final String urlSetId,
            @JsonProperty("failoverMode") @Nonnull final FailoverMode failoverMode) {
        mUrlSetId = Preconditions.checkNotNull(urlSetId, "urlSetId");
        mFailoverMode = Preconditions.checkNotNull(failoverMode, "failoverMode");
    }

    @Nonnull
    public String getUrlSetId() {
        return mUrlSetId;
    }

    @Nonnull
    public FailoverMode getFailoverMode() {
        return mFailoverMode;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("urlSetId", mUrlSetId).add("failoverMode", mFailoverMode).toString();
    }
}
