package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Decides whether a renderer plays tunneled: the device's decoder for the video decodes straight
 * to the display, timed by the audio output. That is so when the decoder for the video's mime
 * type has the tunneled playback feature.
 */
class TunneledPlaybackEvaluator {
    private final DeviceResources mDeviceResources;
    private final MediaCodecEnumerator mCodecEnumerator = MediaCodecEnumerator.getInstance();

    TunneledPlaybackEvaluator(@Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector,
            @Nonnull final DeviceResources deviceResources) {
        Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
    }

    boolean evaluateTunneledPlaybackCapability(@Nonnull final VideoConfig videoConfig,
            @Nonnull final MediaFormat videoFormat) {
        final String mimeType = videoFormat.getString(MediaFormat.KEY_MIME);
        final MediaCodecInfo codecInfo = mimeType == null ? null : mCodecEnumerator.getSupportedCodec(mimeType);
        final boolean isTunneled = codecInfo != null
                && codecInfo.getCapabilitiesForType(mimeType)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
        DLog.logf("Tunneled playback %s for %s (%s, content type %s)", isTunneled ? "available" : "unavailable",
                videoConfig, mimeType, mDeviceResources.getContentType());
        return isTunneled;
    }

    /**
     * In tunneled playback the audio output takes its codec settings from the format, so the
     * audio track header is not sent as a sample of its own.
     */
    boolean shouldSkipSendingAudioTrackHeaderAsStandaloneSample(final boolean isTunneledPlayback,
            @Nonnull final MediaFormat audioFormat) {
        return isTunneledPlayback && audioFormat.getString(MediaFormat.KEY_MIME) != null;
    }
}
