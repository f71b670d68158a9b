/*
 * Lets a QA intent set the simulated failure mode used for account token fetches, then invalidates
 * the current account's cached token. handleIntent turns the "command" extra into a mode, ignoring
 * case, and falls back to OFF when the extra is missing or matches no constant. It then hands the
 * mode to a background task. The task stores the mode on the identity's bearer token cache and
 * invalidates the current user's account token; with no current user it only logs.
 */
package com.amazon.avod.http.internal;

import android.content.Intent;

import com.amazon.avod.http.internal.BearerTokenFetcher.QASimulatedFailureMode;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.qahooks.QATestFeature;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.util.DLog;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Sets Token Management error simulation mode, so reported errors can be forced.
 */
public class QAOAuthTokenSimulateFailureFeature implements QATestFeature {

    private static final String COMMAND_KEY = "command";
    private static final String TAG = "BearerTokenFetcher-QASimulatedFailureMode";

    private final Identity mIdentity;

    public QAOAuthTokenSimulateFailureFeature() {
        this(Identity.getInstance());
    }

    QAOAuthTokenSimulateFailureFeature(final @Nonnull Identity identity) {
        this.mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void handleIntent(final Intent intent) {
        String mapToUseParam = intent.getStringExtra(COMMAND_KEY);
        QASimulatedFailureMode failureMode;
        if (mapToUseParam == null) {
            failureMode = QASimulatedFailureMode.OFF;
        } else {
            // Locale.US keeps uppercasing independent of the device locale. For example,
            // "recovery" becomes "RECOVERY" and maps to RECOVERY, while "bogus" matches no
            // constant, so or() yields OFF.
            failureMode = Enums.getIfPresent(QASimulatedFailureMode.class, mapToUseParam.toUpperCase(Locale.US)).or(QASimulatedFailureMode.OFF);
        }
        DLog.logf("%s: %s --> %s", TAG, mapToUseParam, failureMode);
        // The cache calls run in an async task rather than on the thread that delivers the intent.
        new ResetOAuthTokenTask().execute(failureMode);
    }

    private class ResetOAuthTokenTask extends ATVAndroidAsyncTask<QASimulatedFailureMode, Void, Void> {

        @Override
        protected Void doInBackground(final QASimulatedFailureMode... params) {
            // execute is always given exactly one mode, so only the first element is read.
            QASimulatedFailureMode failureMode = params[0];
            Preconditions.checkNotNull(failureMode, "failureMode");

            Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
            if (currentUser.isPresent()) {
                TokenKey tokenKey = TokenKey.forAccount(currentUser.get());
                DLog.logf("%s: setting mode to: %s", TAG, failureMode);
                // The mode is set before invalidation, so any fetch that follows already sees the
                // new mode.
                mIdentity.getBearerTokenCache().setSimulatedFailureMode(failureMode);
                // The current cached value is read and passed in so the cache drops exactly that
                // token. Only the account key is invalidated, because the simulated failure
                // applies only on the fetcher's account-token path.
                mIdentity.getBearerTokenCache().invalidateBearerToken(tokenKey, mIdentity.getBearerTokenCache().getBearerToken(tokenKey));
            } else {
                DLog.logf("%s: no user", TAG);
            }
            return null;
        }

    }
}
