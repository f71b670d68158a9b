package com.amazon.avod.sync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the Android sync framework binds to run the app's {@link SyncAdapter}.
 */
public class SyncService extends Service {
    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
