package com.amazon.avod.media;

import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Estimates how much data playing or downloading a title takes, from the bitrate caps of the
 * media quality settings.
 */
public final class MediaConsumptionEstimator {
    private static final MediaConsumptionEstimator INSTANCE = new MediaConsumptionEstimator(MediaQualityConfig.INSTANCE);

    private final MediaQualityConfig mQualityConfig;

    MediaConsumptionEstimator(@Nonnull final MediaQualityConfig qualityConfig) {
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
    }

    @Nonnull
    public static MediaConsumptionEstimator getInstance() {
        return INSTANCE;
    }

    /**
     * @param fourCC the video format, e.g. "AVC1"
     * @return bits per second of a download at the quality: the video download cap for the
     * resolution and format plus the audio cap, grown by the quality's overhead factor
     */
    public long getEstimatedDownloadBitrate(@Nonnull final MediaQuality quality, @Nonnull final VideoResolution resolution,
            @Nonnull final String fourCC) {
        Preconditions.checkNotNull(quality, "quality");
        final long bitsPerSecond = (long) mQualityConfig.getVideoDownloadBitrateCap(quality, resolution, fourCC)
                + mQualityConfig.getAudioBitrateCap(quality);
        return Math.round(bitsPerSecond * (1 + mQualityConfig.getBitsPerSecondOverheadFactor(quality)));
    }
}
