/*
 * Works out the highest video bitrate the player should use from a resolution cap and a media
 * quality cap. getMaxBitrate picks a track that fits within the smaller of the configured
 * high-frame-rate band and any display band, then returns the lower of that track's bitrate and
 * the bitrate that the media quality config allows for the quality cap, the maximum content
 * resolution and the codec. The two setters only store caps. getMaxBitrate also needs the shared
 * video tracks holder to already hold a non-empty sorted track list, or it throws.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A helper class to set maximum video bitrate based on display width and media quality settings.
 */
class BitrateFilter {

    /**
     * Both caps are null until their setters run. When the display cap is null, the
     * high-frame-rate cap applies on its own.
     */
    private MediaQuality mMediaQualityCap;
    private VideoResolution.ResolutionBand mDisplayResolutionCap;

    private final VideoTracksHolder mVideoTracksHolder;
    private final MediaQualityConfig mMediaQualityConfig;
    private final SyeConfig mSyeConfig;
    private final VideoResolution.ResolutionBand mHighFrameRateResolutionCap;

    BitrateFilter(@Nonnull final VideoTracksHolder videoTracksHolder) {
        this(videoTracksHolder, MediaQualityConfig.INSTANCE, SyeConfig.getInstance());
    }

    BitrateFilter(@Nonnull final VideoTracksHolder videoTracksHolder,
            @Nonnull final MediaQualityConfig mediaQualityConfig,
            @Nonnull final SyeConfig syeConfig) {
        mVideoTracksHolder = Preconditions.checkNotNull(videoTracksHolder, "videoTracksHolder");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");
        // Derived once from the configured high-frame-rate width and height, so config changes
        // after construction do not affect it.
        mHighFrameRateResolutionCap = new VideoResolution(syeConfig.getMaxHFRDisplayWidth(), syeConfig.getMaxHFRDisplayHeight()).getResolutionBand();
    }

    void setQualityCap(@Nonnull final MediaQuality mediaQuality) {
        mMediaQualityCap = Preconditions.checkNotNull(mediaQuality, "quality");
    }

    void setDisplayResolutionCap(@Nonnull final VideoResolution.ResolutionBand displayResolutionCap) {
        mDisplayResolutionCap = Preconditions.checkNotNull(displayResolutionCap, "displayResolutionCap");
    }

    int getMaxBitrate() {
        final VideoResolution.ResolutionBand displayResolutionBand;
        // if display resolution cap is set, take the smaller one between high frame rate resolution cap and display resolution cap
        if (mDisplayResolutionCap != null) {
            // Compares minimum heights only: with a high-frame-rate band at 720 and a display band
            // at 1080, the high-frame-rate band is used; on equal heights the display band is
            // used.
            displayResolutionBand = mHighFrameRateResolutionCap.getMinHeight() < mDisplayResolutionCap.getMinHeight()
                ? mHighFrameRateResolutionCap : mDisplayResolutionCap;
        } else {
            displayResolutionBand = mHighFrameRateResolutionCap;
        }
        // Throws when tracks are still null or empty, that is, before the session has reported its
        // video tracks.
        final List<ISyeVideoTrack> tracks = Preconditions.checkNotNull(mVideoTracksHolder.getSortedVideoTracks(),
                "This method must be called after session is prepared");
        Preconditions.checkState(!tracks.isEmpty(), "This method must be called after session is prepared");
        int cappedWidth = displayResolutionBand.getMinWidth();
        int cappedHeight = displayResolutionBand.getMinHeight();
        // As sorted video tracks must not be empty, video track here must not be null.
        ISyeVideoTrack videoTrack = tracks.get(0);
        // Keeps the last track in list order whose width and height both fit within the band's
        // minimum dimensions. If none fits, the first track stays selected. For tracks 640x360,
        // 1280x720 and 1920x1080 with a band of 1280x720, the 1280x720 track is chosen.
        for (ISyeVideoTrack track : tracks) {
            if (track.getWidth() <= cappedWidth && track.getHeight() <= cappedHeight) {
                videoTrack = track;
            }
        }
        final int resolutionFilteredBitrate = videoTrack.getBitrate();
        final VideoResolution maxContentResolution = new VideoResolution(mSyeConfig.getMaxContentWidth(), mSyeConfig.getMaxContentHeight());
        final int qualityFilteredBitrate = mMediaQualityConfig.getVideoStreamingBitrateCap(mMediaQualityCap, maxContentResolution,
                mVideoTracksHolder.getCodecName());
        // For example, 4,000,000 from resolution and 2,500,000 from quality yields a cap of
        // 2,500,000.
        return Math.min(resolutionFilteredBitrate, qualityFilteredBitrate);
    }
}
