package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for classes which provide access to information per audio track and video bitrate.
 */
public interface StreamIndex {
    /**
     * StreamTypeComparator looks this value up as an AudioStreamType to order audio streams.
     */
    @Nonnull
    String getFourCC();

    int getIndex();

    boolean isAudio();

    boolean isVideo();

    long getStreamDurationInNanos();

    long getStreamEndTimestampNanos();

    long getStreamStartTimestampNanos();

    /**
     * RefreshableStreamIndex forwards this to its current delegate only.
     */
    void release();

    // chunks
    long getChunkTimeInNanos(final int chunkIndex);

    long getChunkTimeOffsetInNanos(final int chunkIndex);

    int getChunkIndexFromNanos(final long streamPositionT);

    /**
     * Returns playback duration from the start of one chunk, to the end of another chunk (inclusive).
     * Note that this does not take into account internal chunk components, and instead uses the
     * nominal duration of any intervening full chunk.
     * To compute the duration of an arbitrary period of time, compute the endpoints using
     * {@link #getChunkTimeInNanos(int)} and compute the durations using the difference between
     * those endpoints. In this case, the only gaps are those during which the offset changed.
     */
    long getChunksDurationInNanos(final int startChunkIndex, final int endChunkIndex);

    /** Nominal duration of the given chunk. For Last chunks, this is only approximate. */
    long getChunkDurationInNanos(final int chunkIndex);

    /** Returns true if the chunk is the last one with valid content to be decoded and played back. */
    boolean isLastPlayableChunk(final int chunkIndex);

    /**
     * Returns true if the chunk is the last one with valid content to be downloaded.
     * Note: Any {@link #isLastPlayableChunk(int)} chunk is also last downloadable chunk, but
     * a chunk which is last downloadable chunk may not always be a {@link #isLastPlayableChunk(int)} chunk
     */
    boolean isLastDownloadableChunk(final int chunkIndex);

    int getNumChunks();

    long getChunkTimestamp(final int chunkIndex);

    // Quality levels
    QualityLevel[] getSortedQualityLevels(final int chunkIndex);

    QualityLevel getQualityLevel(final int chunkIndex, final int bitrateKbps);

    /**
     * Same lookup as the bitrate overload, but keyed by an existing quality level instead of a
     * bitrate.
     */
    QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel curQualityLevel);

    QualityLevel getQualityLevelLessThanEqual(final int chunkIndex, final int bitrateKbps);

    QualityLevel getQualityLevelGreaterThanEqual(final int chunkIndex, final int bitrateKbps);

    QualityLevel getClosestQualityLevel(final int chunkIndex, final int bitrateKbps);

    /**
     * Applies both a bitrate cap and a resolution cap. The result is typed VideoQualityLevel, so
     * callers can read its max width, max height and HD flag.
     */
    VideoQualityLevel getClosestQualityLevelWithResolutionCap(int chunkIndex, int deviceBitrateCap, @Nonnull VideoResolution maxResolution);

    // urls
    // Are chunks immediately after an end-of-Period or a representation switch going to need init fragment
    boolean requiresInitFragments();

    /**
     * drmHeaderStr may be null. RefreshableStreamIndex passes its playReadyHeader argument here.
     */
    String getInitUrl(@Nullable String drmHeaderStr, QualityLevel qualityLevel, int startChunk);

    String getUrl(@Nullable String drmHeaderStr, final QualityLevel qualityLevel, final int chunkNum);

    @Nonnull
    Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel);

    @Nonnull
    Map<String, String> getHeaders(@Nonnull final QualityLevel qualityLevel, final int chunkNum);

    long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel);

    long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int chunkNum);

    /**
     * StreamTypeComparator orders on this value, so it must stay the same while a sort is running.
     */
    StreamType getType();

    String getLanguage();

    String getAudioTrackId();

    long getStreamHandle();

    boolean isOutOfWindow(final int chunkNum);

    double getDisplayAspectRatio();

    boolean isHdr();

    @Nonnull
    AudioFormat getAudioFormat();

    /**
     * May return null, and callers must handle that.
     */
    @Nullable
    byte[] getDefaultKeyId();

    long getEncodeTimeMillis(final long mediaTimeInMillis);

    long getMediaTimeFromEncodeTimeMillis(final long encodeTime);

    float getMaxFrameRate();
}
