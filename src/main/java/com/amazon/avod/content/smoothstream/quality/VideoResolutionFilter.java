package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Lists the video resolutions a session may play: those of the video stream's quality levels that the clamper
 * lets through.
 */
public class VideoResolutionFilter {
    private final QualityLevelClamper mClamper;
    private final StreamIndex mVideoStream;

    public VideoResolutionFilter(@Nonnull final QualityLevelClamper clamper, @Nonnull final StreamIndex videoStream) {
        mClamper = Preconditions.checkNotNull(clamper, "clamper");
        mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
    }

    /**
     * @param chunkIndex the chunk whose quality levels are read
     * @return the distinct playable resolutions, lowest first (the last one is the highest)
     */
    @Nonnull
    public VideoResolution[] getResolutions(final int chunkIndex) {
        final double aspectRatio = mVideoStream.getDisplayAspectRatio();
        final List<VideoResolution> resolutions = new ArrayList<>();
        for (final QualityLevel qualityLevel : mVideoStream.getSortedQualityLevels(chunkIndex)) {
            if (!(qualityLevel instanceof VideoQualityLevel) || !mClamper.isPlayable(qualityLevel)) {
                continue;
            }
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            if (!contains(resolutions, videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight())) {
                resolutions.add(new VideoResolution(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight(),
                        aspectRatio));
            }
        }
        // Levels are sorted by bitrate; a higher bitrate may still come with a smaller picture.
        resolutions.sort((first, second) -> Long.compare((long) first.getWidth() * first.getHeight(),
                (long) second.getWidth() * second.getHeight()));
        return resolutions.toArray(new VideoResolution[0]);
    }

    private static boolean contains(@Nonnull final List<VideoResolution> resolutions, final int width, final int height) {
        for (final VideoResolution resolution : resolutions) {
            if (resolution.getWidth() == width && resolution.getHeight() == height) {
                return true;
            }
        }
        return false;
    }
}
