package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constructs {@link com.amazon.avod.content.smoothstream.SampleStream}s for a given content session.
 */
public class SampleStreamFactory {
    /**
     * Starting byte sizes for pooled parsing buffers, per track type: 128 kilobytes for audio, 1
     * megabyte for video and 64 kilobytes for subtitles.
     */
    private static final int INITIAL_BUFFER_SIZE_AUDIO_BYTES = (int)DataUnit.KILOBYTES.toBytes(128);
    private static final int INITIAL_BUFFER_SIZE_VIDEO_BYTES = (int)DataUnit.MEGABYTES.toBytes(1);
    private static final int INITIAL_BUFFER_SIZE_SUBTITLE_BYTES = (int)DataUnit.KILOBYTES.toBytes(64);
    /**
     * Each pool starts with this many buffers.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    private final Mp4FragmentParser mMp4FragmentParser;
    private final ContentManagementEventBus mContentTransport;
    private final DrmScheme mDrmScheme;
    private final SampleStreamState mSampleStreamState;

    private final SurgingResourcePool<DirectBuffer> mAudioFragmentParsingBufferPool;
    private final SurgingResourcePool<DirectBuffer> mVideoFragmentParsingBufferPool;
    private final SurgingResourcePool<DirectBuffer> mSubtitleFragmentParsingBufferPool;

    /**
     * Create a new instance. The returned object can be used to create sample streams for a given content session.
     *
     * @param mp4FragmentReader reads raw bytes from the content download and parses it into complete MP4 fragments
     * @param contentTransport bus for setting/getting events regarding MP4 content download and fragment download
     * @param drmScheme drm scheme to pass to an audio/video stream that is used for decrypting content samples
     */
    public SampleStreamFactory(final Mp4FragmentParser mp4FragmentReader,
                               final ContentManagementEventBus contentTransport,
                               @Nonnull final DrmScheme drmScheme) {
        this.mMp4FragmentParser = mp4FragmentReader;
        this.mContentTransport = contentTransport;
        this.mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // One SampleStreamState is created per factory and handed to every audio, video and
        // subtitle stream it builds, so all of those streams share it.
        this.mSampleStreamState = new SampleStreamState();
        // Each pool is created once per factory. Every stream of a given type built by this
        // factory draws from the same pool.
        this.mAudioFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY,
                INITIAL_BUFFER_SIZE_AUDIO_BYTES);
        this.mVideoFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY,
                INITIAL_BUFFER_SIZE_VIDEO_BYTES);
        this.mSubtitleFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY,
                INITIAL_BUFFER_SIZE_SUBTITLE_BYTES);
    }

    /**
     * Create an {@link com.amazon.avod.content.smoothstream.SampleStream} that provides audio samples for the content session.
     *
     * @param contentSessionContext information that describes the content to stream
     * @param contentAccessor facilitates downloading content from the network or local storage
     * @return a sample stream that provides audio samples
     */
    public SampleStream newAudioStream(final ContentSessionContext contentSessionContext, final ContentAccessor contentAccessor) {
        // Only the primary audio selection gets a stream here. The other audio pairs in the
        // selections are not used by this method.
        StreamIndex stream = contentSessionContext.getStreamSelections().getAudioStream();
        // Each stream gets its own new codec data object, while the pool and state are shared.
        return new SampleStream(contentSessionContext, stream, mMp4FragmentParser, contentAccessor, new AudioCodecData(), mContentTransport,
                mAudioFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }

    /**
     * Create an {@link com.amazon.avod.content.smoothstream.SampleStream} that provides video samples for the content session.
     *
     * @param contentSessionContext information that describes the content to stream
     * @param contentAccessor facilitates downloading content from the network or local storage
     * @return a sample stream that provides video samples
     */
    public SampleStream newVideoStream(final ContentSessionContext contentSessionContext, final ContentAccessor contentAccessor) {
        StreamIndex stream = contentSessionContext.getStreamSelections().getVideoStream();
        return new SampleStream(contentSessionContext, stream, mMp4FragmentParser, contentAccessor, new VideoCodecData(), mContentTransport,
                mVideoFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }

    /**
     * Create an {@link com.amazon.avod.content.smoothstream.SampleStream} that provides subtitle samples for the content session.
     *
     * @param contentSessionContext information that describes the content to stream
     * @param contentAccessor facilitates downloading content from the network or local storage
     * @return a sample stream that provides subtitle samples
     */
    @Nullable
    public SampleStream newSubtitleStream(final ContentSessionContext contentSessionContext, final ContentAccessor contentAccessor) {
        StreamIndex stream = contentSessionContext.getStreamSelections().getSubtitleStream();
        // No subtitle selection means no subtitle stream, so callers must handle null.
        if (stream == null) {
            return null;
        }
        return new SampleStream(contentSessionContext, stream, mMp4FragmentParser, contentAccessor, new SubtitleCodecData(), mContentTransport,
                mSubtitleFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }
}
