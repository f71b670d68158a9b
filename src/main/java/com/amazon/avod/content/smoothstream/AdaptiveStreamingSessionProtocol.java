package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Adaptive streaming session protocol - implements SmoothStreaming protocol logic. */
public class AdaptiveStreamingSessionProtocol implements PlaybackSessionProtocol {

    /**
     * Marks that no safe time stamp exists, i.e. the end of the stream has been reached.
     */
    private static final long INVALID_TIME = -1;

    /**
     * volatile, so a flag written by initialize or dispose on one thread is seen by guarded calls
     * on another.
     */
    private volatile boolean mIsInitialized = false;
    private SampleStreamFactory mStreamFactory;
    private ReadyToWatch mReadyToWatch;
    private ContentAccessor mAccessor;

    private StreamIndex mVideoStreamIndex;
    private StreamIndex mAudioStreamIndex;
    private ContentSessionContext mContext;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final Mp4FragmentParser mMp4FragmentParser;
    private final FragmentEventMessageListener mFragmentEventMessageListener;
    private SampleStream mVideoStream;
    private SampleStream mAudioStream;
    private SampleStream mSubtitleStream;
    private final DefaultQualityConfiguration mQualityConfiguration;

    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveConfig;

    public AdaptiveStreamingSessionProtocol(final Mp4FragmentParser mp4FragmentParser,
                                            final SampleStreamFactory streamFactory,
                                            final SmoothStreamingPlaybackConfig config,
                                            final LiveStreamingPlaybackConfig liveConfig,
                                            final DefaultQualityConfiguration qualityConfiguration,
                                            final ContentManagementEventBus eventBus) {
        mQualityConfiguration = qualityConfiguration;
        mMp4FragmentParser = mp4FragmentParser;
        mStreamFactory = streamFactory;
        mContentManagementEventBus = eventBus;
        mConfig = config;
        mLiveConfig = liveConfig;
        mFragmentEventMessageListener = new FragmentEventMessageListener();
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context,
                           @Nonnull final ContentAccessor accessor,
                           @Nonnull final ReadyToWatch readyToWatch) {

        mContext = context;
        mVideoStreamIndex = context.getStreamSelections().getVideoStream();
        mAudioStreamIndex = context.getStreamSelections().getAudioStream();
        mAccessor = accessor;
        mReadyToWatch = readyToWatch;

        // New streams are created on each initialize. A null subtitle stream is treated as absent
        // everywhere it is used.
        mVideoStream = mStreamFactory.newVideoStream(context, mAccessor);
        mAudioStream = mStreamFactory.newAudioStream(context, mAccessor);
        mSubtitleStream = mStreamFactory.newSubtitleStream(context, mAccessor);

        mIsInitialized = true;
    }

    @Override
    public boolean canResumeFromTimeInNanos(final long playPositionNanos) {
        checkInitialized();
        return mReadyToWatch.canResumeFromTimeInNanos(playPositionNanos).isReadyToWatch();
    }

    @Override
    public boolean canStartWatchingFromTimeInNanos(final long playPositionNanos) {
        checkInitialized();
        return mReadyToWatch.canStartWatchingFromTimeInNanos(playPositionNanos).isReadyToWatch();
    }

    @Override
    public long getFirstAvailablePositionInNanos(@Nullable final StreamType streamType) {
        checkInitialized();
        return mAccessor.getFirstAvailableTimeInNanos(streamType);
    }

    @Override
    public long getLastAvailablePositionInNanos(@Nullable final StreamType streamType) {
        checkInitialized();
        return mAccessor.getLastAvailableTimeInNanos(streamType);
    }

    @Override
    public long getMaxFrontBufferSizeInMillis() {
        checkInitialized();

        final long futureBufferSizeInSeconds;

        // Live and VOD read the front buffer size from different configs. Both take the session
        // heuristics.
        if (mContext.getSpecification().isLiveStream()) {
            futureBufferSizeInSeconds = mLiveConfig.getLiveStreamingFutureBufferSizeSeconds(mContext.getHeuristics());
        } else {
            futureBufferSizeInSeconds = mConfig.getStreamingFutureBufferSizeSeconds(mContext.getHeuristics());
        }

        // Seconds are converted to milliseconds, for example 30 s gives 30000.
        return TimeUnit.SECONDS.toMillis(futureBufferSizeInSeconds);
    }

    @Override
    public long getMaxBackBufferSizeInMillis() {
        checkInitialized();

        final long backBufferSizeInSeconds;
        if (mContext.getSpecification().isLiveStream()) {
            // For live, the back buffer is the minimum time-window duration, with no heuristics.
            backBufferSizeInSeconds = mLiveConfig.getLiveStreamingMinTimeWindowDurationSeconds();
        } else {
            backBufferSizeInSeconds = mConfig.getStreamingPastBufferSizeSeconds(mContext.getHeuristics());
        }

        return TimeUnit.SECONDS.toMillis(backBufferSizeInSeconds);
    }

    @Override
    public void stopStream(@Nonnull final StreamType streamType) {
        Preconditions.checkNotNull(streamType, "streamType");
        // Only non-audio/video types are accepted. The call always acts on the subtitle stream,
        // has no initialization check, and does nothing when that stream is null.
        Preconditions.checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
                "streamType should not be audio/video");

        if (mSubtitleStream != null) {
            mSubtitleStream.stop();
        }
    }

    @Override
    public void startStream(@Nonnull final StreamType streamType, final long playPositionNanos) {
        Preconditions.checkNotNull(streamType, "streamType");
        // Same rule as stopStream: audio and video are rejected, and a null subtitle stream makes
        // this a no-op.
        Preconditions.checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
                "streamType should not be audio/video");

        if (mSubtitleStream != null) {
            mSubtitleStream.startAtNanos(playPositionNanos);
        }
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        checkInitialized();
        return mContext.getStreamSelections().getSubtitleStream() != null;
    }

    @Override
    public boolean hasUpdatesForContentView() {
        checkInitialized();
        return mAccessor.hasUpdatesForContentView();
    }

    @Override
    public boolean hasDownloadErrors() {
        checkInitialized();
        return mAccessor.hasDownloadErrors();
    }

    // Not guarded by checkInitialized().
    @Override
    @Nonnull
    public String getContentDebugInfo() {
        final StringBuilder builder = new StringBuilder();

        // When debug info is disabled, an empty string is still logged and returned.
        if (mConfig.isContentDebugInfoEnabled()) {
            appendDirectoryInformation(builder);
            appendSelectedStreamsInformation(builder);
            appendAdaptationSetsInformation(builder);

            builder.append(mContext.getSpecification());
        }

        final String debugInfo = builder.toString();

        DLog.warnf("SSSP - DebugInfo: %s", debugInfo);
        return debugInfo;
    }

    private void appendAdaptationSetsInformation(@Nonnull final StringBuilder builder) {
        builder.append("adaptationSets{");
        final List<StreamIndex> streams = mContext.getManifest().getStreams();
        final int numStreams = streams.size();
        final List<String> streamDetails = Lists.newArrayList();
        for (int streamIndex = 0; streamIndex < numStreams; streamIndex++) {
            final StreamIndex stream = streams.get(streamIndex);
            // Each entry has the form "index=" followed by the FourCC joined directly with the
            // audio format.
            streamDetails.add(String.format("%s=%s", streamIndex, getFourCCTag(stream)));
        }
        Joiner.on(", ").appendTo(builder, streamDetails);
        builder.append("}");
    }

    private String getFourCCTag(@Nullable final StreamIndex stream) {
        // A stream that was not selected prints NOT_FOUND instead of failing.
        if (stream == null) {
            return "NOT_FOUND";
        }
        return String.format("%s%s", stream.getFourCC(), stream.getAudioFormat());
    }

    private void appendSelectedStreamsInformation(@Nonnull final StringBuilder builder) {
        builder.append("selectedStreams{");
        builder.append("video=");
        builder.append(getFourCCTag(mVideoStreamIndex));
        builder.append(", ");
        builder.append("audio=");
        builder.append(getFourCCTag(mAudioStreamIndex));
        builder.append("}");
    }

    private void appendDirectoryInformation(@Nonnull final StringBuilder builder) {
        // Appends nothing when no context is set.
        if (mContext == null) {
            return;
        }
        final File directory = mContext.getStoragePath();
        builder.append("directory{");
        builder.append("path=");
        // A missing or nonexistent storage directory prints NOT_FOUND and skips the file listing.
        if (directory == null || !directory.exists()) {
            builder.append("NOT_FOUND");
        } else {
            builder.append(directory.getAbsolutePath());
            builder.append(", ");
            builder.append("files=");
            if (mConfig.isDetailedContentDebugInfoEnabled()) {
                getDetailedDirectoryInformation(builder, directory);
            } else {
                getSimpleDirectoryInformation(builder, directory);
            }
        }

        builder.append("}");
    }

    private void getDetailedDirectoryInformation(@Nonnull final StringBuilder builder,
                                                 @Nonnull final File directory) {
        final List<String> childStrings = Lists.newArrayList();

        // For each direct child, the output is "name|entries|sum", where sum adds the entry counts
        // of its sub-entries that are directories. Example: a child with 3 entries, two of them
        // directories holding 5 and 7 entries, gives "name|3|12".
        for (final File child : children(directory)) {
            int fileCount = 0;
            int bytes = 0;
            for (final File file : children(child)) {
                fileCount++;
                // listFiles can return null, and nullSafeSizeOf counts that as 0.
                bytes += file.isDirectory() ? nullSafeSizeOf(file.listFiles()) : 0;
            }
            final String childString = String.format("%s|%s|%s",
                    child.getName(),
                    fileCount,
                    bytes);
            childStrings.add(childString);
        }

        Joiner.on(", ").appendTo(builder, childStrings);
    }

    private int nullSafeSizeOf(final Object[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * The direct children of a directory (none for a file), as Guava's removed
     * Files.fileTreeTraverser().children(file) gave them; Guava's Files.fileTraverser() only walks whole trees.
     */
    private static List<File> children(@Nonnull final File file) {
        final File[] children = file.listFiles();
        return children == null ? Collections.<File>emptyList() : Arrays.asList(children);
    }

    private void getSimpleDirectoryInformation(@Nonnull final StringBuilder builder,
                                               @Nonnull final File directory) {
        final List<String> childStrings = Lists.newArrayList();

        // Only the names of direct children are listed, in traversal order.
        for (final File child : children(directory)) {
            childStrings.add(child.getName());
        }

        Joiner.on(", ").appendTo(builder, childStrings);
    }

    @Override
    public void releaseFragment(final SampleType type, @Nonnull final SampleHolder holder) {
        // There is no initialization check here, and a missing stream is ignored.
        final SampleStream stream = getStreamForType(type);
        if (stream != null) {
            stream.releaseFragment();
        }
    }

    @Override
    public SampleReadResult getNextSample(final SampleType type, @Nonnull final SampleHolder holder)
            throws MediaException {
        checkInitialized();
        final SampleStream sampleStream = getStreamForType(type);
        // A null stream for the type, for example absent subtitles, yields NO_STREAM_AVAILABLE.
        if (sampleStream != null) {
            SampleReadResult result;
            try {
                result = sampleStream.readSampleToHolder(holder);
            } catch (CorruptDataStreamException e) {
                final SmoothStreamingURI streamInfo = e.getURI();

                // Check whether content was downloaded past the corrupt chunk.
                final long positionAfterCorruptChunk = streamInfo.getPresentationTimeInNanos() + streamInfo.getDurationInNanos();
                // Data exists beyond the corrupt chunk only if the downloaded time after its end
                // is above zero. For example, a chunk starting at 10 s that lasts 2 s ends at 12
                // s, so at least some content past 12 s must already be downloaded.
                final boolean isContentAvailableAfterCorruptPosition =
                        mAccessor.getDownloadedTimeAfterPositionInNanos(positionAfterCorruptChunk) > 0;
                // Skipping over a corrupt chunk is done only for downloaded content with data
                // after it. In every other case the wrapped cause is rethrown, not the
                // CorruptDataStreamException itself.
                if (mContext.isDownload() && isContentAvailableAfterCorruptPosition) {
                    final long startOfStreamChunkCausingCorruption = streamInfo.getStream().getChunkTimeInNanos(streamInfo.getChunkIndex());
                    final long endOfStreamChunkTimeStamp =
                            getNextSafeVideoTimeStampInNanos(e.getURI().getStream(), e.getURI().getChunkIndex());
                    String message = String.format("Downloaded stream corrupt due to %s; Seeking from %s ns to %s ns",
                            e,
                            startOfStreamChunkCausingCorruption,
                            endOfStreamChunkTimeStamp == INVALID_TIME ? "End of stream" : String.valueOf(endOfStreamChunkTimeStamp));
                    // INVALID_TIME means the corrupt chunk is the last playable one, so there is
                    // nothing to seek to. Reading then ends with NO_MORE_DATA instead of an
                    // exception.
                    if (endOfStreamChunkTimeStamp != INVALID_TIME) {
                        // The seek-over target is clamped to the time window and then aligned to a
                        // video boundary, the same resolution that start and seekTo use. The
                        // stream type is taken from the URI's audio flag, and anything not audio
                        // is reported as video.
                        throw new StreamSeekOverException(message,
                                ContentException.ContentError.DISK_ERROR,
                                e.getCause(),
                                streamInfo.isAudio()  ? StreamType.AUDIO : StreamType.VIDEO,
                                startOfStreamChunkCausingCorruption,
                                resolveTimeToVideoStreamBoundary(resolveToTimeWindow((endOfStreamChunkTimeStamp))));
                    } else {
                        return SampleReadResult.NO_MORE_DATA;
                    }
                } else {
                    throw e.getCause();
                }
            }
            return result;
        } else {
            return SampleReadResult.NO_STREAM_AVAILABLE;
        }
    }

    /**
     * This method finds that time stamp of the video frame with which the given chunk of the stream ends. If the stream index is Video,
     * endTimeStamp = stream.getChunkTime(chunkIndex + 1).
     *
     * However if the stream is audio the endTimeStamp of this chunk maps to the start time stamp of a video frame that is between the video chunk n and video
     * chunk n+ 1. Ex- The audio chunk may end at time stamp X which maps to Video nth chunk and X < chunk start time of video chunk n + 1, the frame we are
     * looking for is always the frame that maps to the video chunk with chunk start time>= X. Hence we find the first frame which belongs to video chunk h such
     * that (h>n and (time stamp of h> X or X does not map to any other chunk)).
     *
     * Deal with edge cases at the end of the stream: if we have reached the end of all streams no point in seeking over the non-existent data in the stream.
     *
     * @param steadyStreamIndex the stream containing the chunk
     * @param chunkIndex the index of the chunk in that stream
     * @return endTimeStamp, or INVALID_TIME at the end of the stream
     */
    protected long getNextSafeVideoTimeStampInNanos(final StreamIndex steadyStreamIndex, final int chunkIndex) {
        checkInitialized();

        // If this happens to be the last chunk in the stream, we should break here.
        if (steadyStreamIndex.isLastPlayableChunk(chunkIndex)) {
            return INVALID_TIME;
        }
        // get steady stream current chunk time span
        if (steadyStreamIndex.isVideo()) {
            // For video the chunk ends where the next one starts. With chunks at 0 s, 2 s and 4 s,
            // chunk 1 ends at 4 s.
            return steadyStreamIndex.getChunkTimeInNanos(chunkIndex + 1);
        } else {
            // For audio this is the end of the audio chunk. It is then moved forward to the first
            // video chunk start that is not earlier than it.
            long endTimeStamp = steadyStreamIndex.getChunkTimeInNanos(chunkIndex + 1);
            /*
             * If the steady stream is audio, begin from the video chunk index that will have the frame we re looking for.The stream does not have details
             * about the samples it has , so we have to do getChunkTime(index) to get time again.
             */
            int startChunkIndex = mVideoStreamIndex.getChunkIndexFromNanos(endTimeStamp);
            // This starts from the video chunk containing the audio end, whose start can be
            // earlier than that end.
            long startTimeStamp = mVideoStreamIndex.getChunkTimeInNanos(startChunkIndex);
            // Example: the audio ends at 5 s and the video chunks start at 4 s and 6 s. The search
            // starts at 4 s, advances once and returns 6 s. If the audio end equals a video chunk
            // start, the loop does not run and that start is returned.
            while (startTimeStamp < endTimeStamp) {
                // Returns INVALID_TIME instead of advancing once isLastPlayableChunk reports this
                // index as last.
                if (mVideoStreamIndex.isLastPlayableChunk(startChunkIndex)) {
                    return INVALID_TIME;
                }
                startChunkIndex++;
                startTimeStamp = mVideoStreamIndex.getChunkTimeInNanos(startChunkIndex);
            }
            return startTimeStamp;
        }
    }

    @Override
    public TimeSpan seekTo(final TimeSpan position, final boolean seekToExactPosition) throws ContentException {
        checkInitialized();

        // On an exact seek the streams go to the raw requested position, without time-window
        // clamping. Only the recorded and returned play position is aligned to a video boundary.
        if (seekToExactPosition) {
            // set all media tracks to the position of the exact seek.
            final long seekPosition = position.getTotalNanoSeconds();

            DLog.warnf("Protocol seek-over to exact seek position: %s, translates to videoChunkIndex: %s audioChunkIndex: %s",
                    seekPosition,
                    mVideoStreamIndex.getChunkIndexFromNanos(seekPosition),
                    mAudioStreamIndex.getChunkIndexFromNanos(seekPosition));

            // Video and audio seek before the boundary is resolved. A negative position therefore
            // reaches the streams before resolveTimeToVideoStreamBoundary rejects it.
            mVideoStream.seekToNanos(seekPosition);
            mAudioStream.seekToNanos(seekPosition);

            if (mSubtitleStream != null) {
                mSubtitleStream.seekToNanos(seekPosition);
            }

            // The returned TimeSpan is the aligned boundary, which can differ from the requested
            // position.
            final long exactPlayPositionNanos = resolveTimeToVideoStreamBoundary(seekPosition);
            setPlayPositionInNanos(exactPlayPositionNanos);

            return new TimeSpan(exactPlayPositionNanos);
        } else {
            // if we are in a live stream, adjust seek position to the current time window on the server.
            final long smoothSeekPosition = resolveToTimeWindow(position.getTotalNanoSeconds());
            // search for video position that is at a start offset boundary.
            final long seekResultPosition = resolveTimeToVideoStreamBoundary(smoothSeekPosition);
            // update the play position to the resolved boundary before seeking the streams
            setPlayPositionInNanos(seekResultPosition);
            // All streams seek to the same resolved position, so audio, video and subtitles stay
            // aligned.
            mVideoStream.seekToNanos(seekResultPosition);
            mAudioStream.seekToNanos(seekResultPosition);

            if (mSubtitleStream != null) {
                mSubtitleStream.seekToNanos(seekResultPosition);
            }

            return new TimeSpan(seekResultPosition);
        }
    }

    @Override
    public boolean isEncryptedContent() {
        checkInitialized();
        return mContext.getManifest().isEncrypted();
    }

    @Override
    public boolean isDownload() {
        checkInitialized();
        return mContext.isDownload();
    }

    @Override
    public String getEncodedEncryptionHeader() {
        checkInitialized();

        final ProtectionHeader header = mContext.getState().getVideoProtectionHeader();
        if (header == null) {
            return null;
        } else {
            return header.getBase64EncodedData();
        }
    }

    @Override
    public byte[] getEncryptionInitializationData() throws ContentException {
        // No protection header means no initialization data: null is returned, not an empty array.
        final String base64 = getEncodedEncryptionHeader();
        if (base64 == null) {
            return null;
        }
        try {
            return Base64.decode(base64);
        } catch (final IOException e) {
            // Bad Base64 surfaces as INVALID_BASE64_DATA, and the IOException is kept as the
            // cause.
            throw new ContentException(ContentException.ContentError.INVALID_BASE64_DATA, e);
        }
    }

    @Override
    public TimeSpan getContentLength() {
        checkInitialized();
        return mContext.getDuration();
    }

    @Override
    public AudioConfig getAudioConfig() {
        checkInitialized();

        // get stream format config for codec, number of channels, bit-rate and sample-rate
        final AudioQualityLevel audioLevel = mQualityConfiguration.getAudioQuality(mContext, mAudioStreamIndex);
        return new AudioConfig(audioLevel.getFourCC(), audioLevel.getSampleRate(), audioLevel.getNumChannels(), audioLevel.getBitrate());
    }

    @Override
    @Nonnull
    public VideoConfig getVideoConfig() {
        checkInitialized();

        final Manifest manifest = mContext.getManifest();
        final double manifestDisplayAspectRatio = manifest.getVideoStream().getDisplayAspectRatio();
        final VideoQualityLevel maxQuality = mQualityConfiguration.getVideoQuality(mContext);

        // Fall back to the max quality supported by the device if the display aspect ratio is not set (-1)
        final double displayAspectRatioToSet;
        // The display aspect ratio is a double, so the -1 sentinel is matched within 0.01 rather
        // than with ==. In that case the ratio comes from the maximum quality, for example 1920 /
        // 1080 = 1.777.
        if (Math.abs(manifestDisplayAspectRatio - -1) < 0.01) {
            displayAspectRatioToSet = (double)maxQuality.getMaxWidth() / (double)maxQuality.getMaxHeight();
        } else {
            displayAspectRatioToSet = manifestDisplayAspectRatio;
        }

        // Initial video resolution which would be same as Maximum supported by product and clip.
        final VideoResolution initialVideoResolution = new VideoResolution(maxQuality.getMaxWidth(), maxQuality.getMaxHeight(),
                displayAspectRatioToSet);

        // Maximum video resolution supported by clip.
        final QualityLevel[] qualityLevels = manifest.getVideoStream().getSortedQualityLevels(
                mContext.getState().getConsumptionHead(manifest.getVideoStream().getIndex()));
        // The last entry of the sorted levels is taken as the clip's maximum. An empty array
        // throws ArrayIndexOutOfBoundsException.
        final VideoQualityLevel clipMaxVideoQuality = ((VideoQualityLevel) (qualityLevels[qualityLevels.length - 1]));
        final VideoResolution maxVideoResolution = new VideoResolution(clipMaxVideoQuality.getMaxWidth(),
                clipMaxVideoQuality.getMaxHeight(), displayAspectRatioToSet);

        final String codecData = maxQuality.getCodecData();
        // Null or empty codec data yields a null SampleCodecData instead of being parsed.
        final SampleCodecData sampleCodecData = Strings.isNullOrEmpty(codecData) ? null :
                SampleCodecData.fromHexString(codecData);

        return new VideoConfig(maxQuality.getFourCC(), initialVideoResolution, maxVideoResolution, sampleCodecData,
                manifest.isHdr(), manifest.isDynamic(), displayAspectRatioToSet, maxQuality.getFrameRate());
    }

    @Override
    public TimeSpan start(final TimeSpan startOffset) throws ContentException {
        checkInitialized();

        // if we are in a live stream, adjust seek position to the current time window on the server.
        final long smoothSeekPosition = resolveToTimeWindow(startOffset.getTotalNanoSeconds());
        // search for video position that is at a start offset boundary.
        final long playPositionNanos = resolveTimeToVideoStreamBoundary(smoothSeekPosition);
        // The session state's play position is set before the streams start, at the same resolved
        // time.
        setPlayPositionInNanos(playPositionNanos);

        mVideoStream.startAtNanos(playPositionNanos);
        mAudioStream.startAtNanos(playPositionNanos);
        // The listener is registered only after both streams have started. stop removes it again.
        mMp4FragmentParser.addEventMessageListener(mFragmentEventMessageListener);

        return new TimeSpan(playPositionNanos);
    }

    @Override
    public void stop() {
        checkInitialized();

        DLog.logf("Stopping SmoothStreamingSession.");

        // Streams stop before the parser's listener is removed and the parser is released.
        mAudioStream.stop();
        mVideoStream.stop();

        if (mSubtitleStream != null) {
            mSubtitleStream.stop();
        }

        // The listener is removed before release, so no event is posted through a released parser.
        mMp4FragmentParser.removeEventMessageListener(mFragmentEventMessageListener);
        mMp4FragmentParser.release();
    }

    /**
     * Guards every public call that needs the context, accessor or streams. It throws
     * IllegalStateException before initialize and after dispose.
     */
    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("AdaptiveStreamingSessionProtocol is uninitialized");
        }
    }

    @Override
    public void dispose() {
        // The flag is cleared first, so guarded calls after dispose fail with
        // IllegalStateException rather than touching nulled fields.
        mIsInitialized = false;
        mStreamFactory = null;
        mReadyToWatch = null;
        mAccessor = null;
        mVideoStream = null;
        mAudioStream = null;
        mSubtitleStream = null;
        mVideoStreamIndex = null;
        mContext = null;
    }

    /**
     * Sets the play position in the session state.
     *
     * @param playPositionInNanos the desired new play position time.
     */
    @Override
    public void setPlayPositionInNanos(final long playPositionInNanos) {
        checkInitialized();
        mContext.getState().setPlayPositionInNanos(playPositionInNanos);
    }

    /**
     * Resolves the given position to a video stream boundary, taking the selected video and audio streams into account.
     *
     * @param offsetPositionNanos
     *           the non-negative position to resolve
     * @return the resolved boundary time offset to start at
     */
    long resolveTimeToVideoStreamBoundary(final long offsetPositionNanos) throws ContentException {
        // Negative positions are rejected with IllegalArgumentException before any stream lookup.
        Preconditions.checkArgument(offsetPositionNanos >= 0, "Negative seek position %s", offsetPositionNanos);
        long seekPositionNanos = StreamingUtils.resolveTimeToVideoStreamBoundary(offsetPositionNanos, mVideoStreamIndex, mAudioStreamIndex);
        DLog.logf("Original seek position %s nanoseconds, calculated position = %s nanoseconds", offsetPositionNanos, seekPositionNanos);
        return seekPositionNanos;
    }

    /** Resolves content time to the actual time window boundary */
    long resolveToTimeWindow(final long historicalPositionNanos) throws ContentException {
        // Negative positions are rejected for both live and VOD.
        Preconditions.checkArgument(historicalPositionNanos >= 0, "Negative position %s", historicalPositionNanos);

        final long seekPositionNanos;
        // Only live streams are moved into the current time window. VOD positions pass through
        // unchanged.
        if (mContext.getSpecification().isLiveStream()) {
            // for live streams, pass this request down to state's method to find a seek position based on the current time window
            seekPositionNanos = mContext.getState().resolveToMediaTimeWindowBoundary(historicalPositionNanos, false);
        } else {
            // for VOD, use the requested time as there is no dynamic time window
            seekPositionNanos = historicalPositionNanos;
        }
        return seekPositionNanos;
    }

    private SampleStream getStreamForType(final SampleType sampleType) {
        switch (sampleType) {
            case VIDEO_SAMPLE:
                return mVideoStream;
            case AUDIO_SAMPLE:
                return mAudioStream;
            case SUBTITLE_SAMPLE:
                return mSubtitleStream;
        }
        // checkState(false) always throws IllegalStateException, so the null return is never
        // reached for an unlisted type.
        Preconditions.checkState(false, String.format("cannot get stream type for SampleType: %s", sampleType));
        return null;
    }

    @Override
    public void onBufferingStart() {
        // There is no initialization check here. This relies on mContext still being set.
        mContext.getQoeEvaluator().onBufferingStart();
    }

    @Override
    public void onBufferingStop() {
        mContext.getQoeEvaluator().onBufferingStop();
    }

    // Posts received event messages over the ContentManagementEventBus
    private class FragmentEventMessageListener implements Mp4FragmentParser.EventMessageListener {
        @Override
        public void onEventMessage(@Nonnull final Collection<EventMessage> messages) {
            // Each message is posted separately, in collection order.
            for (final EventMessage event : messages) {
                mContentManagementEventBus.postEvent(event);
            }
        }
    }
}
