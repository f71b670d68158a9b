/*
 * Invalidates and immediately refetches the current account's bearer token on a background task
 * started by a QA intent. It does the same for the current profile's token when there is one. With
 * no current user, nothing is reset.
 */
package com.amazon.avod.http.internal;

import android.content.Intent;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.qahooks.QATestFeature;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * QA-only Identity feature that invalidates the current account (and profile) OAuth tokens and fetches new ones.
 */
public class QAResetOAuthTokenFeature implements QATestFeature {
    private final Identity mIdentity;

    public QAResetOAuthTokenFeature() {
        this(Identity.getInstance());
    }

    QAResetOAuthTokenFeature(final @Nonnull Identity identity) {
        this.mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    /**
     * Runs the reset in the background, off the main thread.
     */
    @Override
    public void handleIntent(final Intent intent) {
        DLog.logf("Resetting OAuth token.");
        new ResetOAuthTokenTask().execute();
    }

    private class ResetOAuthTokenTask extends ATVAndroidAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
            if (householdInfo.getCurrentUser().isPresent()) {
                resetToken(TokenKey.forCurrentAccount(householdInfo));
                // Checking for a current profile first avoids the IllegalArgumentException that
                // forCurrentProfile throws when profiles are available but none is current.
                if (householdInfo.getCurrentProfile().isPresent()) {
                    resetToken(TokenKey.forCurrentProfile(householdInfo));
                }
            }
            return null;
        }

        private void resetToken(@Nonnull final TokenKey tokenKey) {
            // The value returned by getBearerToken is passed to invalidate so the cache drops that
            // exact token. The later getBearerToken call then fills the entry again.
            mIdentity.getBearerTokenCache()
                    .invalidateBearerToken(tokenKey, mIdentity.getBearerTokenCache().getBearerToken(tokenKey));
            // Fetch a fresh token right away.
            mIdentity.getBearerTokenCache().getBearerToken(tokenKey);
        }

    }
}
