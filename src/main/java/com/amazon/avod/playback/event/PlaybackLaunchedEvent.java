/*
 * Records how a playback launch began: the start time, whether the player was already prepared,
 * and the optional surface handling mode. It does not extend PlaybackEvent, so it has no session
 * id.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.SurfaceHandlingMode;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackLaunchedEvent {
    @Nonnull private final TimeSpan mStartTime;
    private final boolean mIsPrepared;
    @Nullable private final SurfaceHandlingMode mSurfaceHandlingMode;

    public PlaybackLaunchedEvent(@Nonnull final TimeSpan startTime, final boolean isPrepared, @Nullable final SurfaceHandlingMode surfaceHandlingMode) {
        // A null start time throws NullPointerException; the surface handling mode may stay null.
        mStartTime = Preconditions.checkNotNull(startTime, "startTime");
        mIsPrepared = isPrepared;
        mSurfaceHandlingMode = surfaceHandlingMode;
    }

    @Nonnull
    public TimeSpan getStartTime() {
        return mStartTime;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Nullable
    public SurfaceHandlingMode getSurfaceHandlingMode() {
        return mSurfaceHandlingMode;
    }
}
