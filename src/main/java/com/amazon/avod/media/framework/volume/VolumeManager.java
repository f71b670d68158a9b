/*
 * Reads the music-stream volume range and current level through AudioManager. While listening, it
 * keeps one ContentObserver on the system settings; its onChange rereads the volume on the main
 * thread and reports only real changes, with the old and new value. startListening and
 * stopListening are synchronized and share mObserver.
 */
package com.amazon.avod.media.framework.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Reads the media (music stream) volume and tells one listener at a time when it changes; the
 * system settings are watched for the change.
 */
public class VolumeManager {
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * The single registered observer, or null when not listening.
     */
    private ContentObserver mObserver;

    @Inject
    public VolumeManager(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaximumVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMinimumVolume() {
        return mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Replaces the listener that was listening before, if any.
     */
    public synchronized void startListening(@Nonnull final VolumeChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        // Unregisters any earlier observer first, so at most one observer is registered at a time.
        stopListening();
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // The baseline is taken when listening starts. onChange fires for any system setting,
            // so comparing against the last value filters out unrelated changes. For example, a
            // change from 5 to 7 reports (5, 7).
            private int mLastVolume = getCurrentVolume();

            @Override
            public void onChange(final boolean selfChange) {
                final int volume = getCurrentVolume();
                if (volume != mLastVolume) {
                    final int previous = mLastVolume;
                    mLastVolume = volume;
                    listener.onVolumeChange(previous, volume);
                }
            }
        };
        // Passing true also watches descendant URIs, so every system setting change triggers
        // onChange.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mObserver);
    }

    public synchronized void stopListening() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
