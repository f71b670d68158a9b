package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown when a stream cannot be read on from where it is, and the player has to seek over the
 * gap: from {@link #getSeekFromPositionInNanoseconds()} (negative when unknown) to
 * {@link #getSeekToPositionInNanoseconds()}.
 */
public class StreamSeekOverException extends ContentException {
    private static final long serialVersionUID = 1L;

    private final StreamType mStreamType;
    private final long mSeekFromPositionInNanoseconds;
    private final long mSeekToPositionInNanoseconds;

    public StreamSeekOverException(@Nullable final String message, @Nonnull final ContentError error,
            @Nullable final Throwable cause, @Nonnull final StreamType streamType,
            final long seekFromPositionInNanoseconds, final long seekToPositionInNanoseconds) {
        super(error, message, cause);
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mSeekFromPositionInNanoseconds = seekFromPositionInNanoseconds;
        mSeekToPositionInNanoseconds = seekToPositionInNanoseconds;
    }

    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;
    }

    public long getSeekFromPositionInNanoseconds() {
        return mSeekFromPositionInNanoseconds;
    }

    public long getSeekToPositionInNanoseconds() {
        return mSeekToPositionInNanoseconds;
    }

    /**
     * @return true when there is no position to wait for (the stream fell out of the manifest's
     * window), so every stream has to seek now rather than when the play head reaches the gap
     */
    public boolean shouldHandleImmediately() {
        return mSeekFromPositionInNanoseconds < 0;
    }
}
