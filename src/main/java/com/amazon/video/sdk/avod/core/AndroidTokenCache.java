/*
 * A `TokenCache` that keeps nothing: clearing, failure-mode and invalidation calls do nothing.
 * `PlayerApplicationInitializer` passes it into the init params.
 */
package com.amazon.video.sdk.avod.core;

import com.amazon.avod.http.internal.BearerToken;
import com.amazon.avod.http.internal.BearerTokenFetcher;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Android specific no-op implementation of a TokenCache.
 */
public class AndroidTokenCache implements TokenCache {
    @Override
    public void clearCache() { }

    @Override
    public void setSimulatedFailureMode(@Nonnull BearerTokenFetcher.QASimulatedFailureMode failureMode) { }

    @Override
    @Nullable
    public BearerToken getCachedBearerTokenResponse(@Nonnull TokenKey tokenKey) {
        // Always null, so every lookup behaves as a cache miss.
        return null;
    }

    @Override
    @Nullable
    public String getBearerToken(@Nonnull TokenKey tokenKey) {
        // Always null, because no token is ever stored.
        return null;
    }

    @Override
    public void invalidateBearerToken(@Nonnull TokenKey tokenKey, @Nullable String resourceBearerToken) {

    }
}
