/*
 * Carries a video quality switch as a playback event: the new bitrate, the resolution if known,
 * and the resolutions available, stamped with the playback position. Its session id is null.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VideoQualityChangeEvent extends PlaybackEvent {
    private final int mBitrate;
    @Nullable private final VideoResolution mResolution;
    @Nonnull private final VideoResolution[] mAvailableResolutions;

    public VideoQualityChangeEvent(@Nonnull final TimeSpan eventTimeStamp, final int bitrate, @Nullable final VideoResolution resolution, @Nonnull final VideoResolution[] availableResolutions) {
        super(eventTimeStamp);
        mBitrate = bitrate;
        mResolution = resolution;
        // The available resolutions array must be non-null and is kept by reference, so callers
        // share it with this event.
        mAvailableResolutions = Preconditions.checkNotNull(availableResolutions, "availableResolutions");
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nullable
    public VideoResolution getResolution() {
        return mResolution;
    }

    @Nonnull
    public VideoResolution[] getAvailableResolutions() {
        return mAvailableResolutions;
    }
}
