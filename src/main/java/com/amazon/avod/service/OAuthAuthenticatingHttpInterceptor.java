package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * HTTP interceptor that adds OAuth authentication headers to Bolt requests.
 */
public abstract class OAuthAuthenticatingHttpInterceptor implements HttpInterceptor {

    private static final String X_RETRY_COUNT_HEADER = "x-retry-count";
    private final TokenCache mBearerTokenCache;
    private final Optional<TokenKey> mTokenKey;
    /**
     * The last token applied, kept so that a retry can invalidate exactly the token that was sent.
     */
    private String mOAuthToken;

    /**
     * Interceptor Constructor for OAuth based token fetch
     *
     * @param cache The {@code TokenCache} cache for the access token
     * @param tokenKey The key of the token to use, absent to add no token
     */
    public OAuthAuthenticatingHttpInterceptor(final @Nonnull TokenCache cache, final @Nonnull Optional<TokenKey> tokenKey) {
        mBearerTokenCache = Preconditions.checkNotNull(cache, "tokenCache");
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
    }

    /**
     * Null params or context throw NullPointerException before any header changes.
     */
    @Override
    public void beforeExecute(final @Nonnull Params params, final @Nonnull NetworkContext requestContext) throws IOException {
        Preconditions.checkNotNull(params, "params");
        Preconditions.checkNotNull(requestContext, "context");

        final Headers.Builder headersBuilder = params.getHeadersBuilder();
        // Invalidating first lets addOAuthTokenHeader fetch a fresh token from the cache when a
        // retry follows a rejection.
        invalidateTokenIfRejected(requestContext);
        addRetryCountHeader(headersBuilder, requestContext);
        addOAuthTokenHeader(headersBuilder);
        params.setHeaders(headersBuilder.build());

        DLog.devf("Using [%s] for request [%s]", mTokenKey.orNull(), params.getUrl());
    }

    /**
     * Add the number of previous attempts as a header called "x-retry-count"
     *
     * @param headers        to modify
     * @param requestContext to extract retry count
     */
    private void addRetryCountHeader(final Headers.Builder headers, final NetworkContext requestContext) {
        // The attempt count starts at 1, so the first attempt sends "0" and the second "1".
        headers.set(X_RETRY_COUNT_HEADER, Integer.toString(requestContext.getRequestContext().getAttemptCount() - 1));
    }

    /**
     * Adds an OAuth access token bearer header.
     */
    private void addOAuthTokenHeader(final Headers.Builder headers) throws MissingAuthTokenException {
        if (!mTokenKey.isPresent()) {
            // Don't add OAuth tokens
            return;
        }

        // A token is fetched from the cache on every attempt. A null or empty one fails with
        // MissingAuthTokenException instead of adding an empty bearer header.
        mOAuthToken = mBearerTokenCache.getBearerToken(mTokenKey.get());

        if (Strings.isNullOrEmpty(mOAuthToken)) {
            throw new MissingAuthTokenException("Failed to retrieve oAuth token");
        }

        setAuthenticationHeader(headers, mOAuthToken);
    }

    /**
     * Set the OAuth access token header.
     */
    abstract void setAuthenticationHeader(final @Nonnull Headers.Builder headersBuilder, final @Nonnull String tokenString);

    /**
     * Makes a best-effort attempt to invalidate the most recently applied token
     * if the last exception fell into a situation where it should be rejected.
     */
    private void invalidateTokenIfRejected(final @Nonnull NetworkContext requestContext) {
        // Nothing to invalidate until a token has been applied.
        if (mOAuthToken == null) {
            return;
        }

        final Exception lastException = requestContext.getRequestContext().getLastException();
        if (lastException == null) {
            return;
        }

        // Only the token actually sent is invalidated, under the same key it was fetched with.
        if (isAuthRelatedException(lastException) &&
            mTokenKey.isPresent()) {
            mBearerTokenCache.invalidateBearerToken(mTokenKey.get(), mOAuthToken);
        }
    }

    private boolean isAuthRelatedException(final Exception lastException) {
        boolean isAuthRelatedException = false;

        if (lastException instanceof HttpStatusCodeException) {
            final HttpStatusCodeException exceptionWithStatus = (HttpStatusCodeException) lastException;
            final int statusCode = exceptionWithStatus.getStatusCode();
            // HTTP 401 or 403 counts as an auth failure, as does an AVODRemoteException with code
            // "CDP.Authorization"; any other failure keeps the token.
            isAuthRelatedException = (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (statusCode == HttpURLConnection.HTTP_FORBIDDEN);
        } else if (lastException instanceof AVODRemoteException) {
            final AVODRemoteException remoteException = (AVODRemoteException) lastException;
            isAuthRelatedException = "CDP.Authorization".equals(remoteException.getErrorCode());
        }

        return isAuthRelatedException;
    }

}
