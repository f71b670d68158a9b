package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Position and protection header helpers shared by the content session and its protocol.
 */
public final class StreamingUtils {
    private StreamingUtils() {
    }

    /**
     * Resolves a position to the start of the video chunk that holds it, so playback starts on a video chunk
     * boundary. When the audio stream only starts after that chunk (its chunk holding the time begins later), the
     * next video chunks are taken until audio covers the start, so both streams refer to the same time.
     *
     * @param positionNanos the position to resolve
     * @param videoStream the selected video stream
     * @param audioStream the selected audio stream
     * @return the start time of the video chunk to start at
     * @throws ContentException VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE when the position lies outside the streams
     */
    public static long resolveTimeToVideoStreamBoundary(final long positionNanos,
                                                        @Nonnull final StreamIndex videoStream,
                                                        @Nonnull final StreamIndex audioStream) throws ContentException {
        Preconditions.checkNotNull(videoStream, "videoStream");
        Preconditions.checkNotNull(audioStream, "audioStream");
        try {
            int videoChunkIndex = videoStream.getChunkIndexFromNanos(positionNanos);
            long videoChunkTimeNanos = videoStream.getChunkTimeInNanos(videoChunkIndex);
            long audioChunkTimeNanos = audioStream.getChunkTimeInNanos(audioStream.getChunkIndexFromNanos(videoChunkTimeNanos));
            while (audioChunkTimeNanos > videoChunkTimeNanos && !videoStream.isLastPlayableChunk(videoChunkIndex)) {
                videoChunkIndex++;
                videoChunkTimeNanos = videoStream.getChunkTimeInNanos(videoChunkIndex);
                audioChunkTimeNanos = audioStream.getChunkTimeInNanos(audioStream.getChunkIndexFromNanos(videoChunkTimeNanos));
            }
            return videoChunkTimeNanos;
        } catch (final IndexOutOfBoundsException e) {
            throw new ContentException(ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                    String.format("Position %s ns is outside the streams", positionNanos), e);
        }
    }

    /**
     * @return the protection header (PSSH payload) the manifest carries, or null when it has none
     */
    @Nullable
    public static ProtectionHeader getPsshPayloadFromManifest(@Nonnull final Manifest manifest) {
        return Preconditions.checkNotNull(manifest, "manifest").getProtectionHeader();
    }
}
