package com.amazon.avod.media.playback.source;

import android.media.MediaCodec;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Adapts {@link SampleHolder}s producing {@link SampleMetadata} instances.
 */
public class ByteBuffersMediaSourceAdapter implements MediaSource {

    /** Indicates that a timestamp doesn't have a valid value. */
    private static final long INVALID_TIME = -1L;

    /** Used to synchronize the {@link #mSampleQueue} access. */
    private final Object mMutex = new Object();

    /** Samples waiting to be read, in submission order. */
    private Queue<SampleMetadata> mSampleQueue = new ArrayDeque<>();

    /** The presentation time of the last {@link SampleHolder} submitted in nano seconds. */
    private volatile long mLastSubmittedTimeInNanoseconds = INVALID_TIME;

    /** Last seen codec data. */
    private SampleCodecData mLastSubmittedCodecData = null;

    /** Have we read the last {@link SampleHolder}. */
    private boolean mHasReadEndOfStream = false;

    /** Skip sending the audio track header as a standalone sample. */
    private final boolean mSkipSendingAudioTrackHeaderAsStandaloneSample;

    /** Adapts the submitted sample data into the output buffer. */
    private final TrackAdapter mTrackAdapter;

    /** A reference to the media configuration. */
    private final MediaDefaultConfiguration mConfig;

    /** Maximum buffered time held by this object. */
    private final long mBufferedTimeThrottleMicros;

    /**
     * One status object is reused for every read and is only touched under mMutex, so its error is
     * checked right after each adaptation.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    /**
     * Construct a new instance.
     *
     * @param trackAdapter The track adapter.
     * @param config The media configuration to use. Not allowed to be null.
     */
    public ByteBuffersMediaSourceAdapter(final boolean skipSendingAudioTrackHeaderAsStandaloneSample, @Nonnull final TrackAdapter trackAdapter,
                                         @Nonnull final MediaDefaultConfiguration config) {
        this.mSkipSendingAudioTrackHeaderAsStandaloneSample = skipSendingAudioTrackHeaderAsStandaloneSample;
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        mConfig = Preconditions.checkNotNull(config, "config");
        // The throttle is read once here, so later changes to the configuration do not affect this
        // instance.
        mBufferedTimeThrottleMicros = mConfig.getBufferedTimeMicroSecsThrottle().getTotalMicroseconds();
    }


    /**
     * Construct a new instance using the default configuration.
     *
     * @param trackAdapter The track adapter. Not allowed to be null.
     */
    public ByteBuffersMediaSourceAdapter(final boolean skipSendingAudioTrackHeaderAsStandaloneSample, @Nonnull final TrackAdapter trackAdapter) {
        this(skipSendingAudioTrackHeaderAsStandaloneSample, trackAdapter, MediaDefaultConfiguration.getInstance());
    }

    /**
     * Get the sample data from {@link SampleHolder}. If the {@link SampleHolder} needs backing, its data is
     * copied into a heap buffer that can be read by {@link MediaSource#readSampleData(ByteBuffer)}
     * from the {@link #mSampleQueue}.
     *
     * @param sampleHolder source sample holder.
     * @return a heap backed copy, or the {@link ByteBuffer} from {@link SampleHolder} itself when no backing is needed.
     */
    private ByteBuffer getSampleByteBuffer(final SampleHolder sampleHolder) {

        final ByteBuffer sampleHolderData = sampleHolder.getData();

        if (sampleHolder.getNeedsBacking()) {
            // The copy is sized to the capacity, so the put below cannot overflow.
            final ByteBuffer backedBuffer = ByteBuffer.allocate(sampleHolderData.capacity());
            // Rewind first so the copy starts at byte 0 even if the source was already read.
            sampleHolderData.rewind();
            backedBuffer.put(sampleHolderData);
            // Flip so readers start from the beginning of the copy and stop at the copied bytes.
            backedBuffer.flip();

            return backedBuffer;
        }

        return sampleHolderData;
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample) throws PlaybackException {

        synchronized (mMutex) {
            // Truncating conversion, e.g. 1,999 ns becomes 1 µs.
            final long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(sample.getPresentationTime());
            // Add a codecData sample if there is one.
            final SampleCodecData codecData = sample.getCodecData();
            ByteBuffer sampleByteBuffer = getSampleByteBuffer(sample);
            int codecDataAdditionalSize = 0;
            // Codec data is only emitted when it differs from the last submitted sample's. A
            // repeat is sent once, and after a flush it is sent again.
            if (codecData != null && !codecData.equals(mLastSubmittedCodecData)) {
                final byte[] codecDataRawBytes = codecData.getRawBytes();
                switch (sample.getType()) {
                    // The codec bytes are written ahead of the sample in readSampleData, so the
                    // declared size grows by their length, e.g. 20 + 1000 = 1020.
                    case VIDEO_SAMPLE:
                        // Append a copy of codec data to the video sample directly.
                        codecDataAdditionalSize = codecDataRawBytes.length;
                        break;
                    case AUDIO_SAMPLE:
                        // With this flag set, no audio header reaches the queue, yet
                        // mLastSubmittedCodecData is still updated below, so it is not retried on
                        // the next sample.
                        if (mSkipSendingAudioTrackHeaderAsStandaloneSample) {
                            DLog.logf("skip sending standalone sample with audio track header");
                            break;
                        }
                        // Create a new sample by wrapping the codec data.
                        final SampleMetadata codecMetaData = SampleMetadata.newSampleMetaData(
                                codecDataRawBytes.length,
                                presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                                sample.getType(),
                                sample.getBitrate(),
                                codecDataRawBytes,
                                null,
                                sample.getFragmentUrl());

                        // The config sample is queued before its media sample with the same
                        // timestamp, so it is read first.
                        this.mSampleQueue.add(codecMetaData);
                        break;
                    // Other sample types drop changed codec data without queuing anything.
                    default:
                        break;
                }
            }

            final SampleEncryptionInfo encryptionInfo = sample.getEncryptionInfo();

            final SampleMetadata sampleMetadata;
            // Samples with no encrypted regions take the plain path. Otherwise the count of
            // prepended codec bytes is passed along with the encryption info.
            if (encryptionInfo == null || encryptionInfo.getEncryptedRegions().length <= 0) {
                sampleMetadata = SampleMetadata.newSampleMetaData(
                        sample.getSize() + codecDataAdditionalSize,
                        presentationTimeUs,
                        0,
                        sample.getType(),
                        sample.getBitrate(),
                        codecDataAdditionalSize == 0 ? null : codecData.getRawBytes(),
                        sampleByteBuffer,
                        sample.getFragmentUrl());
            } else {
                sampleMetadata = SampleMetadata.newSampleMetaDataWithEncryptionInfo(
                        sample.getSize() + codecDataAdditionalSize,
                        presentationTimeUs,
                        0,
                        sample.getType(),
                        codecDataAdditionalSize,
                        encryptionInfo,
                        sample.getBitrate(),
                        codecDataAdditionalSize == 0 ? null : codecData.getRawBytes(),
                        sampleByteBuffer,
                        sample.getFragmentUrl());
            }

            // The state below is updated only after the sample is queued.
            this.mSampleQueue.add(sampleMetadata);
            this.mLastSubmittedTimeInNanoseconds = sample.getPresentationTime();
            // A sample without codec data stores null here, so the next codec data is treated as
            // new and emitted again.
            this.mLastSubmittedCodecData = sample.getCodecData();
            // Each submission overwrites the flag, so a sample after the last one clears it again.
            this.mHasReadEndOfStream = sample.getIsLastInStream();
        }
    }

    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mMutex) {
            // Uses <=, so a source exactly at the throttle still accepts a sample, and buffered
            // time can exceed the throttle by one sample's span.
            return getBufferedTimeUs() <= mBufferedTimeThrottleMicros;
        }
    }

    @Override
    public long getCapacityUs() {
        return mBufferedTimeThrottleMicros;
    }

    @Override
    public void dispose() {
        // After this, any method that touches the queue throws NullPointerException.
        synchronized (mMutex) {
            // assume GC will collect all samples in the queue
            mSampleQueue = null;
        }
    }

    @Override
    public long getBufferedTimeUs() {
        synchronized (mMutex) {
            // An empty queue reports 0, which also covers the INVALID_TIME left by a flush.
            if (!hasNext()) {
                return 0L;
            }

            // The span from the head sample to the newest one. For example, last submitted
            // 5,000,000,000 ns (5,000,000 µs) with the head at 3,000,000 µs gives 2,000,000 µs.
            // This assumes timestamps increase.
            return TimeUnit.NANOSECONDS.toMicros(mLastSubmittedTimeInNanoseconds) - mSampleQueue.peek().getPresentationTimeUs();
        }
    }

    @Override
    public void flush() {
        synchronized (mMutex) {
            this.mSampleQueue.clear();
            // This is a new queue so no data was read.
            this.mHasReadEndOfStream = false;
            this.mLastSubmittedTimeInNanoseconds = INVALID_TIME;
            this.mLastSubmittedCodecData = null;
        }
    }

    @Override
    public boolean hasNext() {
        synchronized (mMutex) {
            return !this.mSampleQueue.isEmpty();
        }
    }

    @Override
    public boolean hasReadEndOfStream() {
        synchronized (mMutex) {
            return this.mHasReadEndOfStream;
        }
    }

    @Override
    public SampleMetadata readSampleData(@Nonnull final ByteBuffer byteBuffer) throws PlaybackException {
        synchronized (mMutex) {
            // Peeks without removing. It throws NoSuchElementException when empty, and only
            // advance() consumes the head.
            final SampleMetadata sampleMetadata = this.mSampleQueue.element();
            // Clearing resets the position to 0, so the size check below counts only bytes written
            // for this sample.
            byteBuffer.clear();
            // We write the codecData (if exists) and the sample data to the byteBuffer.
            final byte[] codecDataBytes = sampleMetadata.getCodecData();
            if (codecDataBytes != null) {
                // Codec bytes always precede the sample data, matching the size added in
                // submitSample.
                byteBuffer.put(codecDataBytes);
            }
            final long timestampUs = sampleMetadata.getPresentationTimeUs();
            final ByteBuffer sampleDataBuffer = sampleMetadata.getSampleData();
            if (sampleDataBuffer != null) {
                // Adapt from the start of the sample regardless of its current position.
                sampleDataBuffer.rewind();

                // Write the adapted sample data after the codec data.
                mTrackAdapter.writeAdaptedSample(sampleDataBuffer, byteBuffer, sampleDataBuffer.limit(), mTrackAdaptionStatus);

                if (mTrackAdaptionStatus.getError() != null) {
                    final String errorMessage = String
                            .format("Failed to adapt sample @ %d, Error: %d %d %d %d %d, FragmentUrl: %s",
                                    timestampUs,
                                    mTrackAdaptionStatus.getFragmentBufferSize(),
                                    mTrackAdaptionStatus.getSrcBufferRemaining(),
                                    mTrackAdaptionStatus.getDstBufferRemaining(),
                                    mTrackAdaptionStatus.getBytesWritten(),
                                    mTrackAdaptionStatus.getNALSampleSize(),
                                    sampleMetadata.getFragmentUrl());
                    throw new PlaybackException(mTrackAdaptionStatus.getError(), errorMessage);
                }
            }

            // The bytes written must equal the declared size, including any codec bytes. A
            // standalone audio config sample has no sample data and is matched by its codec bytes
            // alone.
            if (byteBuffer.position() != sampleMetadata.getSize()) {
                throw new PlaybackException(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE,
                        String.format("Failed to adapt sample completely, FragmentUrl: %s", sampleMetadata.getFragmentUrl()));
            }
            // Sample data is released only after every check has passed.
            sampleMetadata.clearSampledata();
            return sampleMetadata;
        }
    }

    @Override
    public long getSampleTimeUs() {

        synchronized (mMutex) {
            // Throws NoSuchElementException when the queue is empty.
            final SampleMetadata sampleMetadata = this.mSampleQueue.element();

            return sampleMetadata.getPresentationTimeUs();
        }
    }

    @Override
    public void advance() {

        synchronized (mMutex) {
            // Throws NoSuchElementException when the queue is empty.
            this.mSampleQueue.remove();
        }
    }

    @Override
    public long getLastSubmittedTimeInNanos() {
        // Read without the lock, which the volatile field allows.
        return this.mLastSubmittedTimeInNanoseconds;
    }

    @Override
    public long getBufferedBytes() {
        // This source does not track bytes, so it always reports 0.
        return 0;
    }

    @Override
    public long getCapacityBytes() {
        // Always 0, for the same reason as getBufferedBytes.
        return 0;
    }
}
