package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The activity and view playback is shown in, as the display reporter reads them for the player
 * size and window mode. Held weakly so the screen can go away; null until known.
 */
public class PlaybackDisplayContext {
    private static final PlaybackDisplayContext INSTANCE = new PlaybackDisplayContext();

    private volatile WeakReference<Activity> mActivity;
    private volatile WeakReference<View> mPlaybackView;

    @Nonnull
    public static PlaybackDisplayContext getInstance() {
        return INSTANCE;
    }

    private PlaybackDisplayContext() {
    }

    @Nullable
    public WeakReference<Activity> getActivity() {
        return mActivity;
    }

    @Nullable
    public WeakReference<View> getPlaybackView() {
        return mPlaybackView;
    }

    /**
     * Set by the player when it renders into a screen's view; a null activity leaves the window
     * mode unknown.
     */
    public void setPlaybackDisplay(@Nullable final Activity activity, @Nonnull final View playbackView) {
        mActivity = new WeakReference<>(activity);
        mPlaybackView = new WeakReference<>(playbackView);
    }
}
