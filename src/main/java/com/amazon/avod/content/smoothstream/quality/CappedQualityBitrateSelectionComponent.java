/*
 * Caps the quality level the heuristic picked for a video stream. The bitrate ceiling comes from
 * the config, looked up by the session's media quality, or by a live-cache cap when that session
 * state asks for it, together with the context's max resolution and the heuristic level's FourCC.
 * The component then scans the stream's sorted levels for one within both the bitrate ceiling and
 * the session's resolution band, and returns that level only when the heuristic's bitrate is
 * higher. initialize must run first, because selectQuality reads the context and the cached
 * live-cache cap.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Component that enforces a bitrate cap for streaming. Does not boost quality for the current resolution of the session.
 */
public class CappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private ContentSessionContext mContext;
    @Nonnull
    private final MediaQualityConfig mConfig;
    /**
     * Read once from the config in initialize and reused on every selection.
     */
    private MediaQuality mLiveCacheQualityCapPrePlayerBind;


    /**
     * Creates a CappedQualityBitrateSelectionComponent to enforce bitrate caps based on the MediaQuality and VideoResolution of the session.
     */
    public CappedQualityBitrateSelectionComponent(@Nonnull final MediaQualityConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
        mLiveCacheQualityCapPrePlayerBind = mConfig.getLiveCacheQualityCapPrePlayerBind();
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        // Audio and other non-video streams pass through unchanged.
        if (!state.getStream().isVideo()) {
            return heuristic;
        }
        final ContentSessionState contentSessionState = mContext.getState();
        final MediaQuality quality;
        // Live-cache sessions use the cap captured at initialize only while the session state asks
        // for it; every other case uses the session's current media quality.
        if (mContext.getSessionType() == ContentSessionType.LIVE_CACHE && contentSessionState.shouldUseLiveCacheQualityCap()) {
            quality = mLiveCacheQualityCapPrePlayerBind;
        } else {
            quality = contentSessionState.getMediaQuality();
        }

        final VideoResolution.ResolutionBand resolution = contentSessionState.getMaxResolution();
        final String fourCC = heuristic.getFourCC();
        // The bitrate ceiling uses the context's max resolution, while the width and height filter
        // below uses the resolution band from the session state.
        final int maxBitrate = mConfig.getVideoStreamingBitrateCap(quality, mContext.getMaxResolution(), fourCC);
        // Fallback when no level qualifies is the first sorted level, so the sorted array at the
        // consumption head must not be empty.
        QualityLevel maxQuality = state.getStream().getSortedQualityLevels(
                contentSessionState.getConsumptionHead(state.getStream().getIndex()))[0];

        // The last qualifying level in sorted order wins; for example, with levels 1000, 2500 and
        // 4000 in that order and a 3000 ceiling, the result is 2500.
        for (final QualityLevel qualityLevel : state.getStream()
                .getSortedQualityLevels(contentSessionState.getConsumptionHead(state.getStream().getIndex()))) {
            // The cast holds because non-video streams returned earlier.
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            if (videoQualityLevel.getBitrate() <= maxBitrate
                    && (resolution == VideoResolution.ResolutionBand.UNKNOWN || resolution.doesNotExceed(videoQualityLevel.getMaxWidth(),
                            videoQualityLevel.getMaxHeight()))) {
                maxQuality = qualityLevel;
            }
        }

        // Only ever lowers quality; a heuristic at exactly the capped bitrate is returned as-is.
        if (heuristic.getBitrate() > maxQuality.getBitrate()) {
            DLog.devf("CAPPED QUALITY! heuristic: %s, capped: %s, maxBitrate %s, resolution %s",
                    heuristic,
                    maxQuality,
                    maxBitrate,
                    resolution);
            return maxQuality;
        } else {
            return heuristic;
        }
    }

}
