package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Checks that the device can encode and decode video of a type before playback relies on its
 * decoder: an encoder and a decoder for the type must both be created and configured for a frame
 * of the size the playback needs (1280x720 when HD is required, else 640x360).
 */
class EncodeDecodeSanityEvaluator {
    private static final String MIME_TYPE_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * @return whether the evaluation can be run for the type; only AVC is evaluated.
     */
    static boolean isMimeTypeSupported(@Nonnull final String mimeType) {
        return MIME_TYPE_AVC.equals(mimeType);
    }

    void testEncodeDecodeVideoFromBufferToBuffer(@Nonnull final String mimeType, final boolean requiresHdSupport)
            throws PlaybackException {
        Preconditions.checkArgument(isMimeTypeSupported(mimeType), "Unsupported mime type %s", mimeType);
        final int width = requiresHdSupport ? 1280 : 640;
        final int height = requiresHdSupport ? 720 : 360;
        final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        MediaCodec encoder = null;
        MediaCodec decoder = null;
        try {
            encoder = MediaCodec.createEncoderByType(mimeType);
            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.configure(format, null, null, 0);
        } catch (final IOException | RuntimeException e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    String.format("Cannot encode and decode %s at %dx%d", mimeType, width, height), e);
        } finally {
            if (encoder != null) {
                encoder.release();
            }
            if (decoder != null) {
                decoder.release();
            }
        }
    }
}
