package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Requests a seek to a media time. Only the cause is checked for null; the target time and
 * outgoing state may be null.
 */
public class SeekAction extends Action {

    /**
     * What caused the seek action?
     */
    public enum SeekCause {
        /**
         * MANUAL is the default reason for seek.
         */
        MANUAL,

        /**
         * Seek because playback fell out of the live time window.
         */
        LIVE_OUT_OF_WINDOW,

        /**
         * Variant of LIVE_OUT_OF_WINDOW where the seek target is slightly out of the live time window.
         */
        LIVE_OUT_OF_WINDOW_BUFFER,

        /**
         * Seek demanded by a stream to skip over a region it cannot play.
         */
        STREAM_SEEK_OVER,

        /**
         * Seek caused by recreating the audio track.
         */
        AUDIO_TRACK_RECREATION,

        /**
         * Seek caused by recreating the video surface.
         */
        VIDEO_SURFACE_RECREATION
    }

    private final TimeSpan mToTime;
    private PlaybackState mOutgoingState;
    private final SeekCause mSeekCause;

    public SeekAction(final TimeSpan toTime,
                      final PlaybackState outgoingState,
                      @Nonnull final SeekCause seekCause) {
        mToTime = toTime;
        mOutgoingState = outgoingState;
        mSeekCause = Preconditions.checkNotNull(seekCause, "seekCause");
    }

    public TimeSpan getToTime() {
        return mToTime;
    }

    public PlaybackState getOutgoingState() {
        return mOutgoingState;
    }

    /**
     * Buffering states call this so a seek issued while buffering resumes in Playing or Paused,
     * depending on the deferred action.
     */
    public void setOutgoingState(final PlaybackState state) {
        mOutgoingState = state;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Seek;
    }

    @Nonnull
    public SeekCause getSeekCause() {
        return mSeekCause;
    }

}
