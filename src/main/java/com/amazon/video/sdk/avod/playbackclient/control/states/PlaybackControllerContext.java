package com.amazon.video.sdk.avod.playbackclient.control.states;

import com.amazon.video.sdk.avod.playbackclient.control.PlaybackProgressEventListener;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackSpeedScrubResultListener;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state a playback controller shares with its listeners: where the seek thumb is and who is
 * told when the user moves it.
 */
public class PlaybackControllerContext {
    private final String mName;
    @Nullable
    private PlaybackProgressEventListener mProgressEventListener;
    @Nullable
    private PlaybackSpeedScrubResultListener mScrubEventListener;
    private volatile long mThumbPositionMillis;

    /**
     * @param name names the controller in logs
     */
    public PlaybackControllerContext(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    public void setPlaybackProgressEventListener(@Nonnull final PlaybackProgressEventListener listener) {
        mProgressEventListener = Preconditions.checkNotNull(listener, "listener");
    }

    public void setPlaybackScrubEventListener(@Nonnull final PlaybackSpeedScrubResultListener listener) {
        mScrubEventListener = Preconditions.checkNotNull(listener, "listener");
    }

    public void setThumbPosition(final long thumbPositionMillis) {
        mThumbPositionMillis = thumbPositionMillis;
    }

    /**
     * Tells the progress listener, if one is set, that the thumb moved.
     */
    public void notifyProgressChanged() {
        final PlaybackProgressEventListener listener = mProgressEventListener;
        if (listener != null) {
            listener.onProgressChanged();
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", mName).add("thumbPosition", mThumbPositionMillis).toString();
    }
}
