/*
 * Supplies the bearer header for the parent interceptor, which holds the token cache and the
 * optional token key passed in here.
 */
package com.amazon.avod.service;

import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

import okhttp3.Headers;

public class StandardOAuthHttpInterceptor extends OAuthAuthenticatingHttpInterceptor {
    public StandardOAuthHttpInterceptor(@Nonnull final TokenCache tokenCache,
            @Nonnull final Optional<TokenKey> tokenKeyOptional) {
        super(tokenCache, tokenKeyOptional);
    }

    @Override
    void setAuthenticationHeader(@Nonnull final Headers.Builder headersBuilder, @Nonnull final String token) {
        // Headers.Builder.set replaces any earlier Authorization value, so token abc yields
        // exactly one header, "Bearer abc".
        headersBuilder.set("Authorization", "Bearer ".concat(token));
    }
}
