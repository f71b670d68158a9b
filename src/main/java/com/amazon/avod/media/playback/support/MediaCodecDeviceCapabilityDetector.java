package com.amazon.avod.media.playback.support;

import android.media.MediaFormat;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The capabilities of a device that plays through the platform's MediaCodec decoders: HEVC and
 * Dolby Digital Plus are supported when the device has a decoder for them, the audio codecs are the
 * media config's MediaCodec ones; the rest as for any device. The DRM framework is the one the decoders decrypt through.
 */
public class MediaCodecDeviceCapabilityDetector extends DefaultDeviceCapabilityDetector {
    private final MediaCodecEnumerator mCodecEnumerator = MediaCodecEnumerator.getInstance();

    public MediaCodecDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final DrmFramework drmFramework) {
        super(sharedContext);
        Preconditions.checkNotNull(drmFramework, "drmFramework");
    }

    @Override
    public boolean isHevcSupported() {
        return mCodecEnumerator.getSupportedCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return mCodecEnumerator.getSupportedCodec(MediaFormat.MIMETYPE_AUDIO_EAC3) != null;
    }

    @Override
    public List<String> getSupportedAudioCodecs() {
        return MediaDefaultConfiguration.getInstance().getMediaCodecSupportedAudioCodecs();
    }
}
