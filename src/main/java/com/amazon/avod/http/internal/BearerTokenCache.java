package com.amazon.avod.http.internal;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Requests bearer tokens from the {@link BearerTokenFetcher}, and caches the results for expediency of future requests.
 * Bearer Tokens are treated as opaque blobs with only an expiry time;
 * thus it is expected that the TokenKeys are consistent for specific requests, since we're associating the keys
 * to consistent, possibly expiring resources.
 */
public class BearerTokenCache implements TokenCache {

    static final float OAUTH_TTL_MARGIN_OF_ERROR_PERCENT = 0.1f;
    static final long MINIMUM_OAUTH_TTL_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * 15 minutes × 0.1 = 90,000 ms, so a cached token is treated as expired 90 seconds before its
     * recorded expiry.
     */
    static final long OAUTH_TTL_MARGIN_OF_ERROR_MS = (long) (MINIMUM_OAUTH_TTL_MS * OAUTH_TTL_MARGIN_OF_ERROR_PERCENT);

    private static final String BEARER_TOKEN_FETCH_METRIC_PREFIX = "BearerTokenFetch:";
    static final String BEARER_TOKEN_FETCH_SUCCESS_METRIC = BEARER_TOKEN_FETCH_METRIC_PREFIX + "Success";
    static final String BEARER_TOKEN_FETCH_FAILURE_METRIC_FORMAT = BEARER_TOKEN_FETCH_METRIC_PREFIX + "Failure:%s";
    static final String BEARER_TOKEN_FETCH_FORCE_REFRESH_TYPE_FORMAT = "ForceRefresh:%b";

    private final Object mTokenLock = new Object();
    /**
     * Reads happen without the lock. Fetch-and-store and clearCache run under mTokenLock.
     */
    private final Map<TokenKey, BearerToken> mTokenMap = new ConcurrentHashMap<>();
    private final BearerTokenFetcher mBearerTokenFetcher;

    @VisibleForTesting
    BearerTokenCache(final BearerTokenFetcher bearerTokenFetcher) {
        this.mBearerTokenFetcher = Preconditions.checkNotNull(bearerTokenFetcher, "bearerTokenFetcher");
    }

    /**
     * @param context {@link Context} used to create the {@link BearerTokenFetcher}.
     * @see BearerTokenFetcher
     */
    public BearerTokenCache(@Nonnull final Context context) {
        this(new BearerTokenFetcher(context));
    }

    @Override
    public void setSimulatedFailureMode(@Nonnull final BearerTokenFetcher.QASimulatedFailureMode failureMode) {
        mBearerTokenFetcher.setSimulatedFailureMode(failureMode);
    }

    @Nullable
    @Override
    public String getBearerToken(@Nonnull final TokenKey tokenKey) {
        return getBearerTokenResponse(tokenKey).getToken();
    }

    /**
     * @param tokenKey {@link TokenKey} that we are requesting a token for. The TokenKey encapsulates the type of token
     * requested (account-wide or per-profile), and in the per-profile case, the requested profile. May not be {@code null}
     */
    @Nonnull
    public BearerToken getBearerTokenResponse(@Nonnull final TokenKey tokenKey) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BearerTokenCache:getBearerTokenResponse");
        try {
            //Check if we even have a valid BearerToken and if so just return it
            BearerToken cachedTokenResponse = mTokenMap.get(tokenKey);
            // This fast path skips the lock whenever the cached entry is still valid.
            if (isTokenValid(cachedTokenResponse)) {
                return cachedTokenResponse;
            } else {
                // If we did not have a valid token in the map acquire the lock
                synchronized (mTokenLock) {
                    // Check the map once again to make sure we're not just waiting on another Thread which already did the work
                    // in between the criteria (re)calculation and lock acquisition
                    cachedTokenResponse = mTokenMap.get(tokenKey);
                    if (isTokenValid(cachedTokenResponse)) {
                        return cachedTokenResponse;
                    }

                    // We have the lock and need a new token so do the heavy lifting
                    final boolean forceRefresh = cachedTokenResponse != null && cachedTokenResponse.isRejected();
                    // Only a rejected cached token asks for a forced refresh. A missing, expired
                    // or failed entry does not. The fetch runs while holding mTokenLock, so
                    // fetches for every key are serialized.
                    final BearerToken tokenResponse =
                            mBearerTokenFetcher.getNewTokenFromMap(tokenKey, MINIMUM_OAUTH_TTL_MS, forceRefresh);
                    // The counter is named "BearerTokenFetch:Success" or
                    // "BearerTokenFetch:Failure:<reason>" and tagged "ForceRefresh:true" or
                    // "ForceRefresh:false".
                    final boolean isTokenValid = tokenResponse.getToken() != null;
                  final SimpleCounterMetric tokenFetchMetric =
                           new SimpleCounterMetric(isTokenValid ? BEARER_TOKEN_FETCH_SUCCESS_METRIC
                                                                : String.format(BEARER_TOKEN_FETCH_FAILURE_METRIC_FORMAT,
                                                                                tokenResponse.getFailureReason()),
                                                   ImmutableList.of("Counter",
                                                                    String.format(BEARER_TOKEN_FETCH_FORCE_REFRESH_TYPE_FORMAT,
                                                                                  forceRefresh)));
                   Profiler.reportCounterMetric(tokenFetchMetric);

                   // Failure responses are stored too. isTokenValid rejects them, so the next
                   // request fetches again, while getCachedBearerTokenResponse still returns them.
                   mTokenMap.put(tokenKey, tokenResponse);
                   DLog.logf("BearerTokenCache: %s", tokenResponse);
                   return tokenResponse;
                }
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nullable
    @Override
    public BearerToken getCachedBearerTokenResponse(@Nonnull final TokenKey tokenKey) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");
        return mTokenMap.get(tokenKey);
    }

    @Override
    public void invalidateBearerToken(@Nonnull final TokenKey tokenKey, @Nullable final String bearerToken) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");

        // The entry is marked rather than removed, so the next fetch for this key sees isRejected
        // and forces a refresh. A null bearerToken matches a failure entry, where markRejected has
        // no effect.
        final BearerToken cachedToken = mTokenMap.get(tokenKey);

        // ensure that we don't have another Thread invalidating a different token since last check
        if (cachedToken != null && Objects.equal(cachedToken.getToken(), bearerToken)) {
            cachedToken.markRejected();
        }
    }

    @Override
    public void clearCache() {
        // The clear waits for any fetch in progress, so it also removes the token that fetch
        // stores.
        synchronized (mTokenLock) {
            mTokenMap.clear();
        }
    }

    /**
     * A token is valid only when it is present and not rejected, and elapsedRealtime is before its
     * expiry minus 90,000 ms. For example, an expiry of 1,000,000 is valid through 909,999.
     */
    private boolean isTokenValid(@Nullable final BearerToken bearerToken) {

        if (bearerToken == null || bearerToken.getToken() == null) {
            return false;
        }

        final long elapsedTimeWithMargin = bearerToken.getExpiryTimeMillis() - OAUTH_TTL_MARGIN_OF_ERROR_MS;
        // elapsedRealtime is monotonic, so changing the wall clock does not extend or shorten a
        // token's validity.
        return SystemClock.elapsedRealtime() >= elapsedTimeWithMargin || bearerToken.isRejected() ? false : true;
    }
}
