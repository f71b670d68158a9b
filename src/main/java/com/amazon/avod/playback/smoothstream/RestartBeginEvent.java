/*
 * Immutable payload that pairs the old and new VideoSpecification with the audio stream that was
 * selected and the PlaybackRestartEvent that caused the restart. RestartPlaybackSessionTask posts
 * it before any shutdown. Its matching end is RestartEndEvent.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a playback session starts restarting: the specification played so far, the one to
 * play next, the audio stream that was playing and why the restart happens.
 */
public class RestartBeginEvent extends PlaybackEvent {
    private final VideoSpecification mOldSpec;
    private final VideoSpecification mNewSpec;
    private final String mAudioLanguage;
    private final String mAudioFourCC;
    /**
     * This is 0 when the old session was still restarting and had no stream selections. In that
     * case RestartPlaybackSessionTask also passes "unknown" for the audio strings and the params,
     * and the new spec stands in as the old one.
     */
    private final int mAudioBitrate;
    private final String mStreamSelectionParams;
    private final PlaybackRestartEvent mCause;

    public RestartBeginEvent(@Nonnull final VideoSpecification oldSpec,
                             @Nonnull final VideoSpecification newSpec,
                             @Nullable final String audioLanguage,
                             @Nullable final String audioFourCC,
                             final int audioBitrate,
                             @Nullable final String streamSelectionParams,
                             @Nonnull final PlaybackRestartEvent cause) {
        // Passes TimeSpan.ZERO to PlaybackEvent, the same value RestartEndEvent passes.
        super(TimeSpan.ZERO);
        // The two specs and the cause are required and fail fast with a NullPointerException
        // naming the argument. The audio strings and the selection params are stored as given,
        // null included, so readers of the getters must handle null.
        mOldSpec = Preconditions.checkNotNull(oldSpec, "oldSpec");
        mNewSpec = Preconditions.checkNotNull(newSpec, "newSpec");
        mAudioLanguage = audioLanguage;
        mAudioFourCC = audioFourCC;
        mAudioBitrate = audioBitrate;
        mStreamSelectionParams = streamSelectionParams;
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    @Nonnull
    public VideoSpecification getOldSpec() {
        return mOldSpec;
    }

    @Nonnull
    public VideoSpecification getNewSpec() {
        return mNewSpec;
    }

    @Nullable
    public String getAudioLanguage() {
        return mAudioLanguage;
    }

    @Nullable
    public String getAudioFourCC() {
        return mAudioFourCC;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    @Nullable
    public String getStreamSelectionParams() {
        return mStreamSelectionParams;
    }

    @Nonnull
    public PlaybackRestartEvent getCause() {
        return mCause;
    }
}
