package com.amazon.avod.media.playback;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Pair;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps the {@link MediaCodecList} API to look up decoders supporting given mime types.
 */
public class MediaCodecEnumerator {

    // Create a single instance of this class.
    private static final MediaCodecEnumerator INSTANCE = new MediaCodecEnumerator();

    /**
     * All callers share one instance. The empty constructor keeps class loading from touching
     * MediaCodecList.
     */
    @Nonnull
    public static MediaCodecEnumerator getInstance() {
        return INSTANCE;
    }

    private MediaCodecEnumerator() {
        // Nothing must be instantiated in this private constructor.
        // Calling MediaCodecList functions in this constructor may adversely affect performance.
    }

    /**
     * Checks if a codec supporting a given {@code mimeType} is supported.
     *
     * @param mimeType {@link String} representing a mime type for which we are looking for a codec.
     * @return {@link MediaCodecInfo} for a found supported codec or null if no codec supporting the given mime type is found.
     */
    @Nullable
    public MediaCodecInfo getSupportedCodec(@Nonnull final String mimeType) {
        // Codecs are scanned in platform list order, so the first matching decoder wins. The count
        // is re-read on every iteration.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            final MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            final String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
            for (final String supportedType : supportedTypes) {
                // The match ignores case, so "video/AVC" matches a codec listing "video/avc".
                if (mimeType.equalsIgnoreCase(supportedType)) {
                    // Encoders are skipped because only decoders are wanted. The loop then goes on
                    // to the codec's remaining types and to later codecs.
                    if (mediaCodecInfo.isEncoder()) {
                        continue;
                    }
                    return mediaCodecInfo;
                }
            }
        }
        // Null means no decoder lists this type.
        return null;
    }

    /**
     * Checks if a codec supporting one of a given {@code mimeTypes} is supported.
     *
     * @param mimeTypes {@link List} of mime types for which we are looking for a codec.
     * @return {@link Pair} where its first component is the mime type for which a supported codec was found. The
     * second component of the pair is an instance of {@link MediaCodecInfo} for the codec. If no supported codec
     * is found {@code null} is returned.
     */
    @Nullable
    public Pair<String, MediaCodecInfo> getSupportedCodec(@Nonnull final List<String> mimeTypes) {
        // The caller's list order is the preference order: the first type with any decoder is
        // returned. An empty list returns null.
        for (final String mimeType : mimeTypes) {
            final MediaCodecInfo mediaCodecInfo = getSupportedCodec(mimeType);
            if (mediaCodecInfo != null) {
                return Pair.create(mimeType, mediaCodecInfo);
            }
        }
        return null;
    }
}
