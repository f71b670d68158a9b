/*
 * Publishes the playback metadata it is given: the resolutions on offer, the video frame rate in
 * frames per second, and the video quality levels.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class PlaybackMetadataAvailableEvent {
    @Nonnull private final VideoResolution[] mAvailableResolutions;
    private final double mVideoFramerateFps;
    @Nonnull private final VideoQualityLevel[] mSortedVideoQualityLevels;

    public PlaybackMetadataAvailableEvent(@Nonnull final VideoResolution[] availableResolutions, final double videoFramerateFps, @Nonnull final VideoQualityLevel[] sortedVideoQualityLevels) {
        // Both arrays are null-checked but stored by reference rather than copied. The getters
        // hand out the very arrays passed in, so a change to one is seen by every holder.
        mAvailableResolutions = Preconditions.checkNotNull(availableResolutions, "availableResolutions");
        mVideoFramerateFps = videoFramerateFps;
        // The constructor does not sort the levels; whatever order they arrive in is what
        // getSortedVideoQualityLevels returns.
        mSortedVideoQualityLevels = Preconditions.checkNotNull(sortedVideoQualityLevels, "sortedVideoQualityLevels");
    }

    @Nonnull
    public VideoResolution[] getAvailableResolutions() {
        return mAvailableResolutions;
    }

    public double getVideoFramerateFps() {
        return mVideoFramerateFps;
    }

    @Nonnull
    public VideoQualityLevel[] getSortedVideoQualityLevels() {
        return mSortedVideoQualityLevels;
    }
}
