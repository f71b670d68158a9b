/*
 * Reacts to response handler events whose exception is an HttpStatusCodeException flagged as
 * wrong-region by scheduling a global sync. It first requires an initialized identity with a
 * current user. The account that the request's bearer token key was made for must equal that
 * user's account, so an error from a request signed for another account is ignored. The token key
 * arrives through a future that must already be complete when the event is handled.
 */
package com.amazon.avod.http;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.sync.SyncScheduler;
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
 * Event listener that handles the WRONG_REGION error the service might return.
 */
public class WrongRegionHandler extends EventListener {

    private final Future<TokenKey> mRequestTokenKeyFuture;

    /**
     * @param requestTokenKeyFuture The future populated once we have a bearer token key.
     */
    public WrongRegionHandler(@Nonnull final Future<TokenKey> requestTokenKeyFuture) {
        mRequestTokenKeyFuture = Preconditions.checkNotNull(requestTokenKeyFuture, "requestTokenKeyFuture");
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> request) {
        // Any other exception, or none at all, ends handling here.
        if (!(event.getException() instanceof HttpStatusCodeException)
                || !((HttpStatusCodeException) event.getException()).isWrongRegion()) {
            return;
        }

        final Identity identity = Identity.getInstance();
        if (!identity.isInitialized()) {
            DLog.logf("WrongRegionHandler: skipping - current user not yet known");
            return;
        }

        final User currentUser = identity.getHouseholdInfo().getCurrentUser().orNull();
        if (currentUser == null) {
            DLog.logf("WrongRegionHandler: skipping - no current user");
            return;
        }
        final String currentUserId = currentUser.getAccountId();
        final TokenKey tokenKey = getRequestTokenKey();
        // With no token key the id is null, so the comparison fails and nothing is synced unless
        // the current account id is null as well.
        final String tokenKeyUserId = tokenKey == null ? null : tokenKey.getAccountDirectedId();
        if (!Objects.equal(currentUserId, tokenKeyUserId)) {
            DLog.logf("WrongRegionHandler: skipping - current account (%s) != requesting account (%s)",
                      DLog.maskString(currentUserId), DLog.maskString(tokenKeyUserId));
            return;
        }

        DLog.logf("WrongRegionHandler: service returned wrong_region error, syncing all caches and "
                + "refreshing identity data now");
        SyncScheduler.getInstance().scheduleGlobalSync();
    }

    @Nullable
    private TokenKey getRequestTokenKey() {
        if (!mRequestTokenKeyFuture.isDone()) {
            // An unfinished future means the request reached this handler before its token key was
            // set; this reports it without throwing and lets the account check skip the sync.
            Preconditions2.failWeakly("Reached the handler w/o a populated TokenKey!");
            return null;
        }

        try {
            return Uninterruptibles.getUninterruptibly(mRequestTokenKeyFuture);
        } catch (final ExecutionException e) {
            // Because isDone was checked first, this get does not wait; a future that completed
            // exceptionally surfaces as an IllegalStateException thrown out of the event handler.
            throw new IllegalStateException("Unexpected scenario", e);
        }
    }
}
