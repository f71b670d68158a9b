/*
 * Chooses and builds the MediaSource that feeds a decoder its bytes. When both zero-copy flags in
 * the shared media configuration are on, every call returns a ByteBuffersMediaSourceAdapter,
 * whatever the mime type. Otherwise the format's mime type picks the buffer and max sample sizes
 * for a BufferingMediaSourceAdapter, and an unlisted type throws. Callers reach the one shared
 * instance through getInstance.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaFormat;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.source.BufferingMediaSourceAdapter;
import com.amazon.avod.media.playback.source.ByteBuffersMediaSourceAdapter;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Constructs buffer-based MediaSources.
 */
class BufferingMediaSourceAdapterFactory {
    private static final BufferingMediaSourceAdapterFactory INSTANCE = new BufferingMediaSourceAdapterFactory();

    /**
     * Each HEVC size below is 2.5 times its default counterpart: 20 against 8 megabytes of buffer
     * and 5 against 2 megabytes per sample.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(8.0F);
    private static final int DEFAULT_MAX_SAMPLE_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(2.0F);
    private static final int HEVC_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(20.0F);
    private static final int HEVC_MAX_SAMPLE_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(5.0F);

    @Nonnull
    public static BufferingMediaSourceAdapterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The configuration object is held once, but its flags are queried on every newMediaSource
     * call, so a flag change takes effect on the next source created.
     */
    private final MediaDefaultConfiguration mMediaDefaultConfiguration = MediaDefaultConfiguration.getInstance();

    private BufferingMediaSourceAdapterFactory() {
        // singleton
    }

    /**
     * Creates a MediaSource for the decoder of the given format, choosing the buffer sizes by mime type.
     *
     * @param mediaFormat The format of the media bytes to deliver to the decoder.
     * @param mayCopy True if byte contents may be copied internally; false otherwise.
     * @param trackAdapter The media source's {@link TrackAdapter} instance.
     * @return A MediaSource supplying media data to the decoder for the format's mime type.
     */
    @Nonnull
    MediaSource newMediaSource(@Nonnull final MediaFormat mediaFormat, final boolean mayCopy, @Nonnull final TrackAdapter trackAdapter) {
        final String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        Preconditions.checkNotNull(mediaFormat, "mediaFormat");
        Preconditions.checkNotNull(trackAdapter, "trackAdapter");

        // Both flags must be true for this path, and it never looks at the mime type, so a format
        // that would throw below still gets a source here.
        if (mMediaDefaultConfiguration.isMediaCodecZeroMemCopyMediaSourceEnabled()
                && mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()) {

            DLog.logf("Using Byte Buffer reference based media source");
            return new ByteBuffersMediaSourceAdapter(mayCopy, trackAdapter);
        }

        final int bufferSizeBytes;
        final int maxSampleSizeBytes;

        // Switching on a String throws NullPointerException if the format carries no mime type,
        // but only on this buffering path.
        switch (mimeType) {
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            // Dolby Vision streams share the HEVC sizes.
            case "video/dolby-vision":
                bufferSizeBytes = HEVC_BUFFER_SIZE_BYTES;
                maxSampleSizeBytes = HEVC_MAX_SAMPLE_SIZE_BYTES;
                break;
            case MediaFormat.MIMETYPE_VIDEO_AVC:
            case MediaFormat.MIMETYPE_AUDIO_AAC:
            case MediaFormat.MIMETYPE_AUDIO_AC3:
            case MediaFormat.MIMETYPE_AUDIO_EAC3:
            case MediaFormat.MIMETYPE_AUDIO_RAW:
                bufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;
                maxSampleSizeBytes = DEFAULT_MAX_SAMPLE_SIZE_BYTES;
                break;
            default:
                // An unlisted mime type fails here instead of falling back to the default sizes.
                throw new UnsupportedOperationException("newMediaSource mime type unexpected: " + mimeType);
        }

        DLog.logf("Allocating buffer for decoder %s with size %s bytes, max sample size %s bytes", mimeType,
            bufferSizeBytes, maxSampleSizeBytes);

        return new BufferingMediaSourceAdapter(bufferSizeBytes, maxSampleSizeBytes, mayCopy, trackAdapter);
    }
}
