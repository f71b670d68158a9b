package com.amazon.avod.identity;

import com.amazon.avod.http.internal.TokenCache;

import javax.annotation.Nonnull;

/**
 * Abstraction for Android Identity provider.
 */
public interface AndroidIdentity {
    /**
     * Wait for the IdentityProvider to be done initializing.  If the provider is already 
     * initialized, this will return immediately.
     */
    void waitOnInitializationUninterruptibly();

    /**
     * If the identity has completely finished hydrating. 
     * If it is false, then it shouldn't be used to make calls to any app services.
     */
    boolean isInitialized();

    /**
     * Bearer tokens that are acquired for users are stored here to allow them to be
     * retrieved for outbound authenticated service calls.
     */
    @Nonnull
    TokenCache getBearerTokenCache();

    /**
     * Exposes information about the currently active device account, which may be shared by
     * multiple users on the account.
     */
    HouseholdInfo getHouseholdInfo();

    /**
     * Subscribe to this class to receive notifications of changes to identity, which is
     * any change that would invalidate the account the app is using or the users on that account.
     */
    @Nonnull
    IdentityChangeBroadcaster getIdentityChangeBroadcaster();

}
