/*
 * Cache key for the app startup config, carrying a request priority and an optional token key.
 */
package com.amazon.avod.identity.appstartup;

import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache key of the app startup config: one entry per account (or one without a signed-in account).
 */
public class AppStartupConfigRequest extends PrioritizedRequest {
    /**
     * Every instance reports this one name, whatever its priority or token key.
     */
    private static final String REQUEST_NAME = "AppStartupConfig";

    public AppStartupConfigRequest(@Nonnull final RequestPriority requestPriority, @Nullable final TokenKey tokenKey) {
        super(requestPriority, tokenKey);
    }

    @Nonnull
    @Override
    public String getRequestName() {
        return REQUEST_NAME;
    }

    @Nonnull
    @Override
    public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority) {
        // Keeps the same token key and changes only the priority, possibly to a null key.
        return new AppStartupConfigRequest(requestPriority, getTokenKeyOrNull());
    }
}
