/*
 * Turns the system's media broadcasts into mounted and unmounted calls on its registered
 * listeners. register must be called with a Context before any broadcast arrives, and listeners
 * can be added or removed at any time. Each broadcast is logged and then passed to every listener
 * on the thread that runs onReceive.
 */
package com.amazon.avod.fileio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Receives the system's media mount broadcasts and tells its
 * {@link ExternalStorageStatusChangeListener}s that the external storage was mounted or unmounted.
 */
public class ExternalStorageStatusChangeReceiver extends BroadcastReceiver {
    /**
     * A copy-on-write set, so adding or removing a listener while onReceive loops over it is
     * harmless; a listener added twice is kept only once.
     */
    private final Set<ExternalStorageStatusChangeListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Registers this receiver for the media mount broadcasts.
     */
    public void register(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // The media broadcasts carry a file URI, and an IntentFilter with no data scheme would not
        // match intents that carry data.
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }

    public void addExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        DLog.logf("External storage status changed: %s", action);
        // Only ACTION_MEDIA_MOUNTED counts as mounted; unmounted, removed, bad removal and eject
        // all lead to onExternalStorageUnmounted.
        final boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(action);
        for (final ExternalStorageStatusChangeListener listener : mListeners) {
            if (mounted) {
                listener.onExternalStorageMounted();
            } else {
                listener.onExternalStorageUnmounted();
            }
        }
    }
}
