package com.amazon.avod.http;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Catches a service error reporting that a profile has been removed from Prime Video.
 *
 * If the error affects the currently selected profile, switch to the default profile, invalidate
 * the cached profiles list and asynchronously refresh Identity.
 */
public class RemoteProfileRemovalHandler extends EventListener
{
    /**
     * Holds the account and profile key the request was sent for. It is expected to be complete by
     * the time a response is handled.
     */
    private final Future<TokenKey> mRequestTokenKeyFuture;

    public RemoteProfileRemovalHandler(@Nonnull final Future<TokenKey> requestTokenKeyFuture) {
        mRequestTokenKeyFuture = Preconditions.checkNotNull(requestTokenKeyFuture, "requestTokenKeyFuture");
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent responseHandlerEvent, @Nonnull final Request<?> request) {

        // If this was not an HTTP status code error, do nothing and return
        if (!(responseHandlerEvent.getException() instanceof HttpStatusCodeException)) {
            return;
        }

        // If the error didn't relate to remote profile removal, do nothing and return
        if(!(((HttpStatusCodeException) responseHandlerEvent.getException()).isProfileRemovedFromPrimeVideo())) {
            return;
        }

        // The checks run in order: identity initialized, current profile present, not the default
        // profile. Each skip is only logged and changes nothing.
        final Identity identityEngine = Identity.getInstance();
        if (!identityEngine.isInitialized()) {
            DLog.logf("RemoteProfileRemovalHandler: skipping - current user identity not yet known");
            return;
        }

        final HouseholdInfo householdInfo = identityEngine.getHouseholdInfo();

        if (!householdInfo.getCurrentProfile().isPresent()) {
            DLog.logf("RemoteProfileRemovalHandler: skipping - profile data unavailable in %s", householdInfo);
            return;
        }

        if (householdInfo.getCurrentProfile().get().isDefaultProfile()) {
            DLog.logf("RemoteProfileRemovalHandler: skipping - not applicable to the default profile");
            return;
        }

        // Read only after the identity checks, so the weak failure can only fire for removal
        // errors on a non-default profile.
        final TokenKey requestTokenKey = getRequestTokenKey();

        // Make sure the profile removed in this instance was the user's current profile
        final TokenKey currentTokenKey = TokenKey.forCurrentProfile(householdInfo);
        // A null request key never equals a non-null current key, so an unpopulated future leads
        // to a skip here.
        if (!Objects.equal(currentTokenKey, requestTokenKey)) {
            DLog.logf("RemoteProfileRemovalHandler: skipping - current account+profile (%s) != requesting account+profile (%s)",
                    currentTokenKey, requestTokenKey);
            return;
        }

        //The current profile was removed:
        //switch to the default profile, invalidate the cached profiles list and refresh Identity

        DLog.logf("RemoteProfileRemovalHandler: service returned ProfileNotVideoEnabled error, switching to default, and refreshing the profiles list.");

        // householdInfo is the snapshot from before the switch. Only its account key is used for
        // the invalidation below.
        identityEngine.switchToDefaultProfile();

        CacheComponent.getInstance().getRefreshTriggerer().invalidateCache("GetProfiles",
                TokenKey.forCurrentAccount(householdInfo), CacheUpdatePolicy.StaleIfError);
        identityEngine.refreshIdentityAsync(Identity.RefreshSource.LOCAL);
    }

    @Nullable
    private TokenKey getRequestTokenKey() {
        // Checking isDone first means the get below never waits on the response thread.
        if (!mRequestTokenKeyFuture.isDone()) {
            Preconditions2.failWeakly("Reached the handler w/o a populated TokenKey!");
            return null;
        }
        
        try {
            // Interrupts cannot abort the read. A failed future is rethrown unchecked as
            // IllegalStateException.
            return Uninterruptibles.getUninterruptibly(mRequestTokenKeyFuture);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Unexpected scenario", e);
        }
    }
}
