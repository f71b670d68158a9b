package com.amazon.avod.sdk;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.MediaConsumptionEstimator;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playbackclient.config.DownloadQualityPreferenceConfig;
import com.amazon.avod.settings.DownloadQuality;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Public utility functions related to downloading
 */
public class DownloadSdkUtils
{
    /** A set of supported video formats */
    private static final ImmutableSet<VideoFormat> SUPPORTED_FORMATS = ImmutableSet.copyOf(new VideoFormat[] {
            VideoFormat.UHD_VIDEO,
            VideoFormat.HD_VIDEO,
            VideoFormat.SD_VIDEO
    });

    /** These variables are used to determine the download bitrate.  See {@link #getDownloadBitsPerSecond} */
    private static final VideoResolution mUhdVideoResolution =
            new VideoResolution(VideoResolution.ResolutionBand.ULTRA_HD.getMinWidth(),
                    VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight());
    /**
     * Each resolution is the minimum width and height of its band, so the bitrate estimate is for
     * the smallest frame size in that band.
     */
    private static final VideoResolution mHdVideoResolution =
            new VideoResolution(VideoResolution.ResolutionBand.HD.getMinWidth(),
                    VideoResolution.ResolutionBand.HD.getMinHeight());
    private static final VideoResolution mSdVideoResolution =
            new VideoResolution(VideoResolution.ResolutionBand.SD.getMinWidth(),
                    VideoResolution.ResolutionBand.SD.getMinHeight());

    /**
     * Get estimated download bitrate that corresponds to the given choice of quality and video format
     * based on devices downloading capabilities.
     *
     * @param quality
     *        The requested download quality.
     * @param videoFormat
     *        The requested download video format.
     * @param deviceIdentity
     *        The {@link DeviceIdentity} of the device downloading videos
     *
     * @return Bits per second
     *
     * @throws UnsupportedOperationException if the device does not support the given video format
     */
    public static int getDownloadBitsPerSecond(@Nonnull final MediaQuality quality, @Nonnull final VideoFormat videoFormat,
            @Nonnull final DeviceIdentity deviceIdentity) throws UnsupportedOperationException {

        // The @Nonnull annotations are not enforced at runtime, so these checks throw
        // NullPointerException with the parameter name as the message.
        Preconditions.checkNotNull(quality, "quality");
        Preconditions.checkNotNull(videoFormat, "videoFormat");
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");

        // Any format outside SUPPORTED_FORMATS fails here, before the device capability lookup
        // runs.
        if (!SUPPORTED_FORMATS.contains(videoFormat)) {
            throw new UnsupportedOperationException("Device does not support the requested video format");
        }

        // SD is default, then check for HD, then UHD
        VideoResolution videoResolution = mSdVideoResolution;
        // HD and UHD both count as HD for the capability check below. SD never needs it.
        Boolean hdVideo = false;
        if (videoFormat == VideoFormat.UHD_VIDEO) {
            videoResolution = mUhdVideoResolution;
            hdVideo = true;
        } else if (videoFormat == VideoFormat.HD_VIDEO) {
            videoResolution = mHdVideoResolution;
            hdVideo = true;
        }

        // verify device can actually download HD video if user requested HD or UHD
        if (hdVideo && !DeviceCapabilityConfig.getInstance().canPlayHD(deviceIdentity)) {
            // This uses the same exception type as an unsupported format, so callers can tell the
            // two apart only by the message.
            throw new UnsupportedOperationException("Device does not support HD playback");
        }

        // use H.264
        return (int)MediaConsumptionEstimator.getInstance().getEstimatedDownloadBitrate(quality,
                videoResolution, "AVC1");
    }

    /**
     * Returns the quality held by DownloadQualityPreferenceConfig, independent of any user's
     * registered preference.
     */
    public static DownloadQuality getPreferredDownloadQuality() {
        return DownloadQualityPreferenceConfig.getInstance().getDownloadQuality();
    }

    /**
     * DownloadQualityPreferenceConfig decides whether the registered preference or its own value
     * is returned.
     */
    public static DownloadQuality getUserPreferredDownloadQuality(final DownloadQuality registeredUserPref) {
        return DownloadQualityPreferenceConfig.getInstance().getDownloadQualityWithFallback(registeredUserPref);
    }
}
