package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A downloaded fragment as the diagnostics see it: its bitrate (and the cap and quality level it
 * was chosen under), the bandwidth it came at, how far ahead of the renderer the buffer was, and
 * the time to its first byte.
 */
public class DiagnosticDataPoint extends DataPoint {
    private final int mBitrate;
    private final Optional<Integer> mVideoStreamingBitrateCap;
    private final Optional<String> mQualityLevelDescriptor;
    private final long mDownloadRate;
    private final long mAveragedDownloadRate;
    private final long mBufferPositionInNanos;
    private final long mBufferEndPositionInNanos;
    private final FragmentType mFragmentType;
    private final StreamType mStreamType;
    private final long mLatencyInNanos;

    public DiagnosticDataPoint(@Nonnull final TimeSpan timeStamp, final int bitrate,
            @Nonnull final Optional<Integer> videoStreamingBitrateCap, @Nonnull final Optional<String> qualityLevelDescriptor,
            final long downloadRate, final long averagedDownloadRate, final long bufferPositionInNanos,
            final long bufferEndPositionInNanos, final FragmentType fragmentType, final StreamType streamType,
            final long latencyInNanos) {
        super(timeStamp);
        mBitrate = bitrate;
        mVideoStreamingBitrateCap = Preconditions.checkNotNull(videoStreamingBitrateCap, "videoStreamingBitrateCap");
        mQualityLevelDescriptor = Preconditions.checkNotNull(qualityLevelDescriptor, "qualityLevelDescriptor");
        mDownloadRate = downloadRate;
        mAveragedDownloadRate = averagedDownloadRate;
        mBufferPositionInNanos = bufferPositionInNanos;
        mBufferEndPositionInNanos = bufferEndPositionInNanos;
        mFragmentType = fragmentType;
        mStreamType = streamType;
        mLatencyInNanos = latencyInNanos;
    }

    /**
     * @return the bandwidth the fragment was downloaded at, in bits per second
     */
    public long getDownloadRate() {
        return mDownloadRate;
    }

    /**
     * @return the time to the fragment's first byte
     */
    public long getLatencyInNanos() {
        return mLatencyInNanos;
    }
}
