package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The samples of one stream (audio, video or subtitles) of a content session, read one by one from the fragments
 * its {@link FragmentStream} fetches. A fragment is kept until the reader releases it after its last sample
 * ({@link #releaseFragment()}), or until the stream is seeked or stopped.
 */
class SampleStream {
    private final ContentSessionContext mContext;
    private final StreamIndex mStream;
    private final CodecData mCodecData;
    private final SurgingResourcePool<DirectBuffer> mFragmentParsingBufferPool;
    private final SampleStreamState mSampleStreamState;
    private final FragmentStream mFragmentStream;
    private final Object mMutex = new Object();

    private FragmentStream.FragmentWrapper mCurrentFragment;
    private SampleCodecData mCurrentCodecData;
    private URL mCurrentFragmentUrl;
    private int mNextSampleIndex;
    private long mNextDecodeTimeNanos;
    private long mStartPositionNanos;

    SampleStream(@Nonnull final ContentSessionContext context,
                 @Nonnull final StreamIndex stream,
                 @Nonnull final Mp4FragmentParser parser,
                 @Nonnull final ContentAccessor accessor,
                 @Nonnull final CodecData codecData,
                 @Nonnull final ContentManagementEventBus eventBus,
                 @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
                 @Nonnull final DrmScheme drmScheme,
                 @Nonnull final SampleStreamState sampleStreamState) {
        mContext = Preconditions.checkNotNull(context, "context");
        mStream = Preconditions.checkNotNull(stream, "stream");
        mCodecData = Preconditions.checkNotNull(codecData, "codecData");
        mFragmentParsingBufferPool = Preconditions.checkNotNull(fragmentParsingBufferPool, "fragmentParsingBufferPool");
        mSampleStreamState = Preconditions.checkNotNull(sampleStreamState, "sampleStreamState");
        mFragmentStream = new FragmentStream(context, stream, parser, accessor, eventBus, fragmentParsingBufferPool,
                drmScheme);
    }

    void startAtNanos(final long positionNanos) {
        synchronized (mMutex) {
            releaseCurrentFragment();
            mSampleStreamState.clear(mCodecData.getSampleType());
            mStartPositionNanos = positionNanos;
            mFragmentStream.startAtNanos(positionNanos);
        }
    }

    void seekToNanos(final long positionNanos) {
        synchronized (mMutex) {
            DLog.logf("%s stream seeking to %s ns (last sample read at %s ns)", mCodecData.getSampleType(), positionNanos,
                    mSampleStreamState.getLastSampleTimeNanos(mCodecData.getSampleType()));
            releaseCurrentFragment();
            mSampleStreamState.clear(mCodecData.getSampleType());
            mStartPositionNanos = positionNanos;
            mFragmentStream.seekToNanos(positionNanos);
        }
    }

    void stop() {
        synchronized (mMutex) {
            releaseCurrentFragment();
            mFragmentStream.stop();
        }
    }

    /**
     * Gives the fragment whose last sample was read back to its pool.
     */
    void releaseFragment() {
        synchronized (mMutex) {
            releaseCurrentFragment();
        }
    }

    /**
     * Puts the next sample of the stream into the holder.
     *
     * @return SAMPLE_READY when the holder got a sample, WAITING_FOR_IO when the next fragment is not read yet,
     * NO_MORE_DATA at the end of the stream (or when the stream is not running)
     * @throws ContentException when a fragment could not be read or parsed (a CorruptDataStreamException for a corrupt
     * fragment) or a sample is malformed
     */
    @Nonnull
    SampleReadResult readSampleToHolder(@Nonnull final SampleHolder holder) throws ContentException {
        Preconditions.checkNotNull(holder, "holder");
        synchronized (mMutex) {
            while (mCurrentFragment == null || mNextSampleIndex >= mCurrentFragment.getFragment().getSampleCount()) {
                // A fragment read to its end whose release the reader skipped is given back here.
                releaseCurrentFragment();
                if (!mFragmentStream.hasNext()) {
                    return SampleReadResult.NO_MORE_DATA;
                }
                final FragmentStream.FragmentWrapper wrapper = mFragmentStream.readNext();
                if (wrapper == null) {
                    return SampleReadResult.WAITING_FOR_IO;
                }
                setCurrentFragment(wrapper);
            }
            readSample(holder);
            return SampleReadResult.SAMPLE_READY;
        }
    }

    private void setCurrentFragment(@Nonnull final FragmentStream.FragmentWrapper wrapper) {
        mCurrentFragment = wrapper;
        mNextSampleIndex = 0;
        final SmoothStreamingURI uri = wrapper.getURI();
        final long timeScale = uri.getQualityLevel().getTimeScale();
        mNextDecodeTimeNanos = TimeSpan.nanosecondsFromTimeScale(wrapper.getFragment().getFragmentPresentationTime(), timeScale);
        // Audio samples that end before the start or seek position are passed over: playback starts there (video at
        // the sync sample the position is resolved to), not at the start of the audio fragment holding it.
        final Fragment fragment = wrapper.getFragment();
        while (mCodecData.getSampleType() == SampleType.AUDIO_SAMPLE && mNextSampleIndex < fragment.getSampleCount()
                && TimeSpan.nanosecondsFromTimeScale(fragment.getPresentationTime(mNextSampleIndex)
                        + fragment.getSampleDuration(mNextSampleIndex), timeScale) <= mStartPositionNanos) {
            mNextDecodeTimeNanos += TimeSpan.nanosecondsFromTimeScale(fragment.getSampleDuration(mNextSampleIndex), timeScale);
            mNextSampleIndex++;
        }
        // Codec data comes from the init fragment when the stream has one, else from the fragment, else from the
        // manifest's quality level.
        SampleCodecData codecData = null;
        if (wrapper.getInitFragment() != null && wrapper.getInitURI() != null) {
            codecData = mCodecData.getSampleCodecData(wrapper.getInitURI(), wrapper.getInitFragment());
        }
        if (codecData == null) {
            codecData = mCodecData.getSampleCodecData(uri, wrapper.getFragment());
        }
        if (codecData == null) {
            codecData = mCodecData.getSampleCodecData(uri.getQualityLevel());
        }
        mCurrentCodecData = codecData;
        mCurrentFragmentUrl = getFragmentUrl(uri);
    }

    private void readSample(@Nonnull final SampleHolder holder) throws ContentException {
        final Fragment fragment = mCurrentFragment.getFragment();
        final SmoothStreamingURI uri = mCurrentFragment.getURI();
        final QualityLevel qualityLevel = uri.getQualityLevel();
        final long timeScale = qualityLevel.getTimeScale();
        final int index = mNextSampleIndex;
        final URL fragmentUrl = mCurrentFragmentUrl;

        final ByteBuffer data = fragment.getSampleData(index);
        final long sampleSize = fragment.getSampleSize(index);
        final ByteBuffer sampleView = data.duplicate();
        sampleView.limit((int) Math.min(sampleView.capacity(), sampleView.position() + sampleSize));
        final int size = (int) mCodecData.ValidateSample(sampleView.slice(), sampleSize, fragmentUrl);

        final long presentationTimeNanos = TimeSpan.nanosecondsFromTimeScale(fragment.getPresentationTime(index), timeScale);
        final long durationNanos = TimeSpan.nanosecondsFromTimeScale(fragment.getSampleDuration(index), timeScale);
        final long decodeTimeNanos = mNextDecodeTimeNanos;
        final boolean isLastInFragment = index == fragment.getSampleCount() - 1;
        final boolean isLastInStream = isLastInFragment && !mContext.getSpecification().isLiveStream()
                && mStream.isLastPlayableChunk(uri.getChunkIndex());

        holder.setSample(data, size, decodeTimeNanos, presentationTimeNanos, durationNanos, isLastInStream, isLastInFragment,
                mCurrentCodecData, qualityLevel.getBitrate(), mCodecData.getSampleType(), false, fragmentUrl);
        holder.setEncryptionInfo(fragment.getEncryptionInfo(index));

        mNextDecodeTimeNanos += durationNanos;
        mNextSampleIndex++;
        mSampleStreamState.setLastSampleTimeNanos(mCodecData.getSampleType(), presentationTimeNanos);
    }

    @Nullable
    private URL getFragmentUrl(@Nonnull final SmoothStreamingURI uri) {
        final String url = uri.getAbsoluteUrl(mContext.getContentUrl() == null ? null : mContext.getContentUrl().getUrl());
        if (url == null) {
            return null;
        }
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    private void releaseCurrentFragment() {
        if (mCurrentFragment != null) {
            mCurrentFragment.getFragment().release(mFragmentParsingBufferPool);
            mCurrentFragment = null;
            mCurrentCodecData = null;
            mCurrentFragmentUrl = null;
            mNextSampleIndex = 0;
        }
    }
}
