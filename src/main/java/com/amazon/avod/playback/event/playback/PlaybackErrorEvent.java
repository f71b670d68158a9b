/*
 * Holds the shared data of a playback error: the position it happened at, the media exception, an
 * optional consumption id, an int HTTP error code and optional extra text.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback error event; subclasses tell whether the error can be retried.
 */
public abstract class PlaybackErrorEvent extends PlaybackEvent {
    @Nonnull private final MediaException mPlaybackException;
    @Nullable private final String mConsumptionId;
    private final int mHttpErrorCode;
    @Nullable private final String mExtraInfo;

    public PlaybackErrorEvent(@Nonnull final TimeSpan playbackPosition, @Nonnull final MediaException playbackException, @Nullable final String consumptionId, final int httpErrorCode, @Nullable final String extraInfo) {
        // The playback position becomes the event timestamp; the base class rejects null and
        // leaves the session id null.
        super(playbackPosition);
        mPlaybackException = Preconditions.checkNotNull(playbackException, "playbackException");
        mConsumptionId = consumptionId;
        // Not validated, so callers with no HTTP status pass a value of their choosing;
        // RetriablePlaybackErrorEvent passes 0.
        mHttpErrorCode = httpErrorCode;
        mExtraInfo = extraInfo;
    }

    @Nonnull
    public MediaException getPlaybackException() {
        return mPlaybackException;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    public int getHttpErrorCode() {
        return mHttpErrorCode;
    }

    @Nullable
    public String getExtraInfo() {
        return mExtraInfo;
    }

    public abstract boolean isRetriable();
}
