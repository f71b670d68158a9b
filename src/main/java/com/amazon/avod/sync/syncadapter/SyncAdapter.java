package com.amazon.avod.sync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.avod.sync.SyncScheduler;

import javax.annotation.Nonnull;

/**
 * Runs the syncs that the Android sync framework performs for the app's sync account and
 * authority (the requests of {@link com.amazon.avod.sync.RequestSyncServiceLauncher} and the
 * periodic syncs {@link SyncScheduler} schedules): the extras carry the sync trigger, and
 * {@link SyncScheduler#performSync(Bundle)} runs the components registered for it.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(@Nonnull final Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
                              final ContentProviderClient provider, final SyncResult syncResult) {
        SyncScheduler.getInstance().performSync(extras);
    }
}
