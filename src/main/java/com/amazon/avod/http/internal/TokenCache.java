package com.amazon.avod.http.internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache of bearer tokens, keyed by account or account/profile.
 */
public interface TokenCache {
    /**
     * Attempt to get bearer token for a specific token key (account or account/profile)
     * @param tokenKey the key that controls the OAuth fetch from MAP and whether
     *                 the profile is part of it as well.
     * @return token found in cache. Null if missing
     */
    @Nullable String getBearerToken(@Nonnull final TokenKey tokenKey);

    /**
     * Gets the cached bearer token response for a given token key (account or account/profile).
     *
     * @param tokenKey the key that controls the OAuth fetch from MAP and whether
     *                 the profile is part of it as well.
     * @return the response found in the cache. Null if missing
     */
    @Nullable BearerToken getCachedBearerTokenResponse(@Nonnull final TokenKey tokenKey);

    /**
     * Invalidates the specified bearer token.
     */
    void invalidateBearerToken(@Nonnull final TokenKey tokenKey, @Nullable final String token);

    /**
     * Clears the entire cache. Use with care.
     */
    void clearCache();

    /**
     * QA-only: sets the failure mode for token fetch.
     */
    void setSimulatedFailureMode(@Nonnull final BearerTokenFetcher.QASimulatedFailureMode simulatedFailureMode);
}
