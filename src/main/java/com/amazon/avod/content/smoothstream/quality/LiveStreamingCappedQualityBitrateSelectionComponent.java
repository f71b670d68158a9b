/*
 * Serves as one bitrate-capping step of the selection chain, acting only on the video of live
 * streams. initialize must run first, because selectQuality reads the live flag, media quality and
 * maximum resolution from the stored context. The cap is the smaller of two config values, and a
 * chosen level above it is replaced from the fragment's sorted levels, with a debug log of the
 * change.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Caps the video of live streams at the live streaming baseline bitrate cap, or at the session's
 * streaming cap where that is lower. Other sessions pass through.
 */
public class LiveStreamingCappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final MediaQualityConfig mMediaQualityConfig;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private ContentSessionContext mContext;

    public LiveStreamingCappedQualityBitrateSelectionComponent(@Nonnull final MediaQualityConfig mediaQualityConfig,
                                                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig) {
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo() || !mContext.getState().getVideoSpecification().isLiveStream()) {
            return heuristic;
        }
        // Example: a baseline cap of 6000000 and a streaming cap of 4000000 for this media
        // quality, resolution and codec give maxBitrate 4000000. The streaming cap is looked up
        // with the chosen level's FourCC.
        final int maxBitrate = Math.min(mLiveStreamingPlaybackConfig.getLiveStreamingBaselineBitrateCap(),
                mMediaQualityConfig.getVideoStreamingBitrateCap(mContext.getState().getMediaQuality(),
                        mContext.getMaxResolution(), heuristic.getFourCC()));
        // A level exactly at the cap is kept.
        if (heuristic.getBitrate() <= maxBitrate) {
            return heuristic;
        }
        // The highest level within the cap; the lowest level when none is.
        final QualityLevel[] levels = stream.getSortedQualityLevels(state.getFragmentNumber());
        // Starting from levels[0] gives the fallback when no level fits, and an empty level array
        // throws ArrayIndexOutOfBoundsException here.
        QualityLevel capped = levels[0];
        // Levels are sorted by rising bitrate, so the last level within the cap is the highest
        // one.
        for (final QualityLevel level : levels) {
            if (level.getBitrate() <= maxBitrate) {
                capped = level;
            }
        }
        DLog.devf("LIVE CAPPED QUALITY! heuristic: %s, capped: %s, maxBitrate %s", heuristic, capped, maxBitrate);
        return capped;
    }
}
