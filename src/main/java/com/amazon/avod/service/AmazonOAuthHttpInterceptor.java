/*
 * Supplies the header-writing step for the OAuth interceptor base class, putting the cached bearer
 * token into the "x-amz-access-token" header.
 */
package com.amazon.avod.service;

import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * OAuth HTTP interceptor that sets the token in the "x-amz-access-token" header.
 */
public class AmazonOAuthHttpInterceptor extends OAuthAuthenticatingHttpInterceptor {

    public AmazonOAuthHttpInterceptor(final @Nonnull TokenCache tokenCache, final @Nonnull Optional<TokenKey> tokenKey) {
        super(tokenCache, tokenKey);
    }

    /**
     * set() replaces any existing value for this header instead of adding a second one.
     */
    @Override
    void setAuthenticationHeader(final @Nonnull Headers.Builder headersBuilder, final @Nonnull String tokenString) {
        headersBuilder.set("x-amz-access-token", tokenString);
    }
}
