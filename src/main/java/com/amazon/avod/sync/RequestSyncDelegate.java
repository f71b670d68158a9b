/*
 * Looks up the shared sync account, creating it on demand if none exists yet, then asks the
 * content resolver to run a sync for the given authority with the caller's extras. Without an
 * account the request is only logged and dropped.
 */
package com.amazon.avod.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Hands a sync request (its trigger and flags in the extras) to the Android sync framework for the
 * app's sync account; {@link RequestSyncJobService} and {@link RequestSyncService} both end here.
 */
final class RequestSyncDelegate {
    private RequestSyncDelegate() {
    }

    static void requestSync(@Nonnull final Context context, @Nonnull final String syncAuthority,
            @Nonnull final Bundle extras) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(syncAuthority, "syncAuthority");
        Preconditions.checkNotNull(extras, "extras");

        final SyncAccount syncAccount = SyncAccount.getInstance();
        Account account = syncAccount.getAccount();
        // A missing account is set up lazily here; a failed setup is logged and leaves account
        // null, which the next check handles.
        if (account == null) {
            try {
                account = syncAccount.refreshAccount(context);
            } catch (final InitializationException e) {
                DLog.exceptionf(e, "Sync Framework: could not set up the sync account");
            }
        }
        // Reached when no account existed and refreshAccount either threw or returned null; the
        // request is not retried or queued.
        if (account == null) {
            DLog.warnf("Sync Framework: no sync account, dropping sync request with extras %s", extras);
            return;
        }
        ContentResolver.requestSync(account, syncAuthority, extras);
    }
}
