/*
 * Both builders resolve the FourCC through the shared default media configuration, which returns
 * an ordered list of mime types. An empty list fails with a codec-config PlaybackException before
 * any format is made.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaFormat;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the decoder formats of a renderer's tracks from their codec settings. The mime type comes
 * from the track's FourCC; Dolby audio is decoded as Dolby Digital Plus where the device supports
 * it and as Dolby Digital otherwise.
 */
class MediaFormatFactory {
    /**
     * Consulted only on the audio path, to ask whether Dolby Digital Plus decoding is available.
     */
    private final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    private final MediaDefaultConfiguration mMediaConfig = MediaDefaultConfiguration.getInstance();

    MediaFormatFactory(@Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        mCapabilityDetector = Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
    }

    @Nonnull
    MediaFormat newVideoFormat(@Nonnull final VideoConfig videoConfig) throws PlaybackException {
        // Video always takes the first mime type in the list and ignores any others.
        final List<String> mimeTypes = getMimeTypes(videoConfig.getFourCC());
        final VideoResolution resolution = videoConfig.getVideoResolution();
        final MediaFormat format = MediaFormat.createVideoFormat(mimeTypes.get(0),
                resolution.getWidth(), resolution.getHeight());
        final VideoResolution maxResolution = videoConfig.getMaxVideoResolution();
        // The max width and height are set only when the config gives a max resolution, for
        // example 1920x1080 for a stream starting at 960x540. These keys tell the decoder the
        // largest size it must handle.
        if (maxResolution != null) {
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, maxResolution.getWidth());
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxResolution.getHeight());
        }
        return format;
    }

    @Nonnull
    MediaFormat newAudioFormat(@Nonnull final AudioConfig audioConfig) throws PlaybackException {
        final List<String> mimeTypes = getMimeTypes(audioConfig.getFourCC());
        // Picks the second mime type only when all three hold: the list contains E-AC-3, the
        // device lacks Dolby Digital Plus support, and a second entry exists. For example, a list
        // of E-AC-3 then AC-3 on a device without DD+ yields AC-3. On a device with DD+, or with a
        // one-entry list, the first entry is used.
        final String mimeType = mimeTypes.contains(MediaFormat.MIMETYPE_AUDIO_EAC3)
                && !mCapabilityDetector.isDolbyDigitalPlusSupported() && mimeTypes.size() > 1
                ? mimeTypes.get(1) : mimeTypes.get(0);
        final MediaFormat format = MediaFormat.createAudioFormat(mimeType, audioConfig.getSampleRate(),
                audioConfig.getChannels());
        // The bit rate is copied from the config as is.
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.getBitRate());
        return format;
    }

    @Nonnull
    private List<String> getMimeTypes(@Nonnull final String fourCC) throws PlaybackException {
        final List<String> mimeTypes = mMediaConfig.getMimeTypesByFourCC(fourCC);
        // Guards the get(0) calls of both builders against an empty list.
        if (mimeTypes.isEmpty()) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,
                    String.format("No decoder mime type for FourCC %s", fourCC));
        }
        return mimeTypes;
    }
}
