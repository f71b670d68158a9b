package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * Limits the video quality levels of a manifest that may be played to those whose bitrate,
 * width and height lie in the given ranges.
 */
public class QualityLevelClamper {
    private final Manifest mManifest;
    private final Range<Integer> mBitrateRange;
    private final Range<Integer> mHorizontalResolutionRange;
    private final Range<Integer> mVerticalResolutionRange;

    public QualityLevelClamper(@Nonnull final Manifest manifest, @Nonnull final Range<Integer> bitrateRange,
            @Nonnull final Range<Integer> horizontalResolutionRange, @Nonnull final Range<Integer> verticalResolutionRange) {
        mManifest = Preconditions.checkNotNull(manifest, "manifest");
        mBitrateRange = Preconditions.checkNotNull(bitrateRange, "bitrateRange");
        mHorizontalResolutionRange = Preconditions.checkNotNull(horizontalResolutionRange, "horizontalResolutionRange");
        mVerticalResolutionRange = Preconditions.checkNotNull(verticalResolutionRange, "verticalResolutionRange");
    }

    /**
     * @return whether the quality level lies within the clamped ranges
     */
    public boolean isPlayable(@Nonnull final QualityLevel qualityLevel) {
        if (!mBitrateRange.contains(qualityLevel.getBitrate())) {
            return false;
        }
        if (qualityLevel instanceof VideoQualityLevel) {
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            return mHorizontalResolutionRange.contains(videoQualityLevel.getMaxWidth())
                    && mVerticalResolutionRange.contains(videoQualityLevel.getMaxHeight());
        }
        return true;
    }

    /**
     * @return the highest-bitrate playable video quality level, or the lowest level of the stream
     * when none is within the ranges
     */
    @Nonnull
    public QualityLevel getHighestPlayableQuality() {
        final QualityLevel[] levels = getSortedVideoQualityLevels();
        for (int i = levels.length - 1; i >= 0; i--) {
            if (isPlayable(levels[i])) {
                return levels[i];
            }
        }
        return levels[0];
    }

    /**
     * @return the lowest-bitrate playable video quality level, or the lowest level of the stream
     * when none is within the ranges
     */
    @Nonnull
    public QualityLevel getLowestPlayableQuality() {
        final QualityLevel[] levels = getSortedVideoQualityLevels();
        for (final QualityLevel level : levels) {
            if (isPlayable(level)) {
                return level;
            }
        }
        return levels[0];
    }

    private QualityLevel[] getSortedVideoQualityLevels() {
        final StreamIndex videoStream = Preconditions.checkNotNull(mManifest.getVideoStream(), "manifest has no video stream");
        return videoStream.getSortedQualityLevels(0);
    }
}
