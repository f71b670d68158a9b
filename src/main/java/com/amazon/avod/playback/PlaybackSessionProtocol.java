package com.amazon.avod.playback;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides service for playback stream management to a playback session.
 */
public interface PlaybackSessionProtocol {

    /*
     * Prepare resources needed for the session to start.
     *
     * @param sessionContext The context associated with this playback session.
     * @param contentFacade The content to be provided by this session.
     * @param readyToWatch An instance providing region-specific 'ready-to-watch' logic.
     */
    public void initialize(ContentSessionContext sessionContext, ContentAccessor contentFacade, ReadyToWatch readyToWatch);

    /**
     * No arguments are taken and nothing is returned or declared thrown.
     */
    public void dispose();

    /**
     * Start playback at given time specified as TimeSpan.
     *
     * @param startingPosition A relative position from start in media timeline, or {@link
     * TimeSpan#INVALID}, for session to determine the playable position based on content metadata.
     * @return The actual start position in the media timeline.
     */
    public TimeSpan start(TimeSpan startingPosition) throws ContentException;

    /**
     * Seeks to given time specified as TimeSpan.
     *
     * @param newPosition New position in the media timeline starts at zero.
     * @param isFineSeek True for fine positioning on the fly, for example by scrubbing, false for
     *  "clean" positioning, for example with video rendering reset.
     * @return Actual position that playback will start from.
     */
    public TimeSpan seekTo(TimeSpan newPosition, boolean isFineSeek) throws ContentException;

    /** Stop content streaming and fragment requests. */
    public void stop();

    /**
     * Implementations must return a non-null string, even when there is no debug information.
     */
    @Nonnull
    public String getContentDebugInfo();

    /**
     * This is a TimeSpan, while the stream-position methods below work in raw nanosecond longs.
     */
    public TimeSpan getContentLength();

    public boolean hasDownloadErrors();

    public boolean hasUpdatesForContentView();

    public boolean isDownload();

    public boolean isStreamingSubtitlesSupported();

    /** Code to execute when playback buffering starts. */
    public void onBufferingStart();

    /** Code to execute when playback buffering stops. */
    public void onBufferingStop();

    /**
     * Non-null. Unlike getAudioConfig, this declares no MediaException, so implementations must
     * not fail with a checked media error here.
     */
    @Nonnull
    public VideoConfig getVideoConfig();

    /**
     * May throw MediaException, so callers must handle a failed audio configuration lookup.
     */
    public AudioConfig getAudioConfig() throws MediaException;

    /**
     * Reports whether the content is encrypted. The two encryption accessors below are declared
     * separately and can each throw.
     */
    public boolean isEncryptedContent();

    /**
     * Declared to throw MediaException, so callers cannot assume a header is always obtainable.
     */
    public String getEncodedEncryptionHeader() throws MediaException;

    /**
     * Raw bytes declared alongside the encoded header, and it can also fail with MediaException.
     */
    public byte[] getEncryptionInitializationData() throws MediaException;

    /**
     * @param timeInNanos The timeStamp to check in nanos
     *                    The timeStamp is to be relative to the first sample
     * @return true if starting at the specified time is supported by currently used media source
     */
    public boolean canStartWatchingFromTimeInNanos(long timeInNanos);

    /**
     * @param timeInNanos The timeStamp to check in nanos
     *                    The timeStamp is to be relative to the first sample
     * @return true if seeking to the specified time is supported by currently used media source
     */
    public boolean canResumeFromTimeInNanos(long timeInNanos);

    /* Get the first available position in the stream where streaming can be stopped and restarted at a later point without rendering disturbance. */
    public long getFirstAvailablePositionInNanos(@Nullable StreamType streamType);

    /** Get the last available position in the stream that can be streamed without rendering disturbance. */
    public long getLastAvailablePositionInNanos(@Nullable StreamType streamType);

    /**
     * start receiving request fragments, possibly starting with a specified position inside the stream.
     *
     * @param type specified stream type for fragment requests
     * @param startingToFetchPosition specified in nanoseconds.
     *        fetching requests will start from the fragment that contains this position
     *        Relative to the first sample.(has to be relative to window start)
     */
    public void startStream(@Nonnull StreamType type, long startingToFetchPosition);

    /**
     * stop receiving requests for a certain stream type
     *
     * @param type specifies the stream which we want to stop.
     */
    public void stopStream(@Nonnull StreamType type);

    /* ---------------- SessionVideoRenderer management --------------------- */
    /**
     * Set the start time position for the next sample to be returned.
     *
     * @param startingToplayPositionNs specified in nanoseconds.
     *        Relative to the first sample.(has to be relative to window start)
     */
    public void setPlayPositionInNanos(long startingToplayPositionNs);

    /**
     * Retrieves the next sample -and its index- from the given media type.
     *
     * @param incomingSampleHolder     Holder for the sample
     * @param type                     Type of independent sample/stream to get
     * @return The outcome of the sample retrieve operation
     */
    public SampleReadResult getNextSample (SampleType type, SampleHolder incomingSampleHolder) throws MediaException;

    /**
     * Used to indicate a sample has been fully consumed
     *
     * Returns the fragment with the given fragment index back to the
     * pool. Note it is back to caller to make sure the client does not hold
     * any references into that (now recycled) fragment.
     *
     * @param type The type of sample to be released
     * @param incomingSampleHolder Sample to be released
     */
    public void releaseFragment(SampleType type, SampleHolder incomingSampleHolder);

    /**
     * @return Maximum size of the front buffer.
     */
    public long getMaxFrontBufferSizeInMillis();

    /**
     * @return Maximum size of the back buffer.
     */
    public long getMaxBackBufferSizeInMillis();
}
