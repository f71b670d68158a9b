package com.amazon.avod.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.framework.R;
import com.amazon.avod.util.DLog;

/**
 * Takes sync requests started by {@link RequestSyncServiceLauncher} below Android O (from O on they
 * go through {@link RequestSyncJobService}) and passes them to the sync framework.
 */
public class RequestSyncService extends IntentService {
    public RequestSyncService() {
        super(RequestSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            RequestSyncDelegate.requestSync(getApplicationContext(), getString(R.string.sync_authority), extras);
        }
        DLog.logf("RequestSyncService has been completed with extras: %s", extras);
    }
}
