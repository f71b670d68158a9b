/*
 * Carries identity data for a cache trigger: an optional token key and a flag saying whether
 * identity was supplied at all. The private no-arg constructor is called only for NO_CONTEXT, so
 * that is the one instance whose flag is false. Every factory sets the flag true even when the key
 * is null, which keeps "anonymous" separate from "no context".
 */
package com.amazon.avod.cache;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class that holds cache trigger data.
 */
public class TriggerContext {
    public static final TriggerContext NO_CONTEXT = new TriggerContext();

    @Nonnull
    public static final TriggerContext forHousehold(@Nonnull final HouseholdInfo householdInfo) {
        if (householdInfo.getCurrentUser().isPresent()) {
            return new TriggerContext(TokenKey.forCurrentProfile(householdInfo));
        } else {
            // Without a current user, the context still reports identity data, but its token key
            // is null.
            return new TriggerContext(null);
        }
    }

    @Nonnull
    public static final TriggerContext forTokenKey(@Nullable final TokenKey tokenKey) {
        return new TriggerContext(tokenKey);
    }

    private final TokenKey mTokenKey;
    private final boolean mHasIdentityData;

    private TriggerContext() {
        this.mTokenKey = null;
        this.mHasIdentityData = false;
    }

    private TriggerContext(@Nullable final TokenKey tokenKey) {
        this.mTokenKey = tokenKey;
        this.mHasIdentityData = true;
    }

    @Nullable
    TokenKey getTokenKeyOrNull() {
        return mTokenKey;
    }

    boolean hasIdentityData() {
        return mHasIdentityData;
    }
}
