/*
 * Wraps a StreamIndex so that callers keep one object while the index behind it is replaced with
 * newer ones. Each query takes the shared read lock, forwards to the current delegate and releases
 * the lock. refresh takes the exclusive write lock, copies the period view from the outgoing index
 * to the incoming one when both are PeriodAwareStreamIndex, and then swaps the delegate. Because
 * of this, a query never overlaps a swap, but each query stands on its own and is not tied to the
 * delegate used by earlier calls.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A stream index that delegates to the latest stream index it was refreshed with.
 */
class RefreshableStreamIndex implements Refreshable<StreamIndex>, StreamIndex {

    /**
     * Many queries can hold the read side at once, while refresh holds the write side alone, so a
     * swap waits until every query already in progress has returned.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();
    /**
     * Never null: the constructor rejects null, and refresh checks its argument before assigning.
     * Every access except release reads or writes it under mLock.
     */
    private StreamIndex mLatestStreamIndex;

    /**
     * Private, so instances are built only through the static factory below.
     */
    private RefreshableStreamIndex(@Nonnull final StreamIndex originalStreamIndex) {
        mLatestStreamIndex = Preconditions.checkNotNull(originalStreamIndex, "originalStreamIndex");
    }

    /**
     * Checks for null before constructing, so a null argument throws NullPointerException and no
     * instance is created.
     */
    static RefreshableStreamIndex newStringIndex(@Nonnull final StreamIndex originalStreamIndex) {
        Preconditions.checkNotNull(originalStreamIndex, "originalStreamIndex");

        return new RefreshableStreamIndex(originalStreamIndex);
    }

    @Override
    public void refresh(@Nonnull final StreamIndex streamIndex) throws ContentException {
        // Taken before anything else so that the period-view copy and the swap form one step that
        // no reader can see halfway through.
        mLock.writeLock().lock();
        try {
            // Checked inside the try so that a null argument still unlocks in the finally block;
            // the current delegate stays in place.
            Preconditions.checkNotNull(streamIndex, "streamIndex");
            // The period view moves only when both the old and the new index are period-aware.
            // Otherwise the new index is installed as it came. The copy runs before the
            // assignment, so any exception it throws leaves the previous delegate current.
            if (streamIndex instanceof PeriodAwareStreamIndex && mLatestStreamIndex instanceof PeriodAwareStreamIndex) {
                ((PeriodAwareStreamIndex) streamIndex).applyPeriodView(((PeriodAwareStreamIndex) mLatestStreamIndex)
                        .getPeriodView());
            }

            // Readers that follow this assignment see the new index. Nothing here releases the old
            // one.
            mLatestStreamIndex = streamIndex;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public int getIndex() {
        // Every query below follows this pattern. The finally block releases the read lock even if
        // the delegate throws. Two calls in a row, such as getNumChunks and then getUrl, can be
        // answered by different delegates if refresh runs between them.
        readLock();
        try {
            return mLatestStreamIndex.getIndex();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isAudio() {
        readLock();
        try {
            return mLatestStreamIndex.isAudio();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isVideo() {
        readLock();
        try {
            return mLatestStreamIndex.isVideo();
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getSortedQualityLevels(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final int bitrateKbps) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(chunkIndex, bitrateKbps);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int index, final QualityLevel curQualityLevel) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(index, curQualityLevel);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int chunkIndex, final int bitrateKbps) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelLessThanEqual(chunkIndex, bitrateKbps);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int chunkIndex, final int bitrateKbps) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelGreaterThanEqual(chunkIndex, bitrateKbps);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int chunkIndex, final int bitrateKbps) {
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevel(chunkIndex, bitrateKbps);
        } finally {
            unlock();
        }
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkIndex, final int bitrateKbps,
                                                                     @Nonnull final VideoResolution resolution) {
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevelWithResolutionCap(chunkIndex, bitrateKbps, resolution);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeOffsetInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public int getChunkIndexFromNanos(final long timeInNanos) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkIndexFromNanos(timeInNanos);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunksDurationInNanos(final int startChunkIndex, final int endChunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunksDurationInNanos(startChunkIndex, endChunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkDurationInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isLastPlayableChunk(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isLastDownloadableChunk(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumChunks() {
        readLock();
        try {
            return mLatestStreamIndex.getNumChunks();
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimestamp(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimestamp(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean requiresInitFragments() {
        readLock();
        try {
            return mLatestStreamIndex.requiresInitFragments();
        } finally {
            unlock();
        }
    }

    @Override
    public String getInitUrl(final String playReadyHeader, final QualityLevel qualityLevel, final int numChunks) {
        readLock();
        try {
            return mLatestStreamIndex.getInitUrl(playReadyHeader, qualityLevel, numChunks);
        } finally {
            unlock();
        }
    }

    @Override
    public String getUrl(final String playReadyHeader, final QualityLevel qualityLevel, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getUrl(playReadyHeader, qualityLevel, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        readLock();
        try {
            // The map is returned as the delegate gives it, and the lock covers only the call.
            return mLatestStreamIndex.getInitHeaders(qualityLevel);
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull final QualityLevel qualityLevel, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getHeaders(qualityLevel, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedInitChunkSizeInBytes(qualityLevel);
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int chunkNum) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedChunkSizeInBytes(qualityLevel, chunkNum);
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public StreamType getType() {
        readLock();
        try {
            return mLatestStreamIndex.getType();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamDurationInNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamDurationInNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public String getLanguage() {
        readLock();
        try {
            return mLatestStreamIndex.getLanguage();
        } finally {
            unlock();
        }
    }

    @Override
    public String getAudioTrackId() {
        readLock();
        try {
            return mLatestStreamIndex.getAudioTrackId();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamHandle() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isOutOfWindow(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isOutOfWindow(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public double getDisplayAspectRatio() {
        readLock();
        try {
            return mLatestStreamIndex.getDisplayAspectRatio();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isHdr() {
        readLock();
        try {
            return mLatestStreamIndex.isHdr();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        readLock();
        try {
            return mLatestStreamIndex.getAudioFormat();
        } finally {
            unlock();
        }
    }

    @Nonnull
    @Override
    public String getFourCC() {
        readLock();
        try {
            return mLatestStreamIndex.getFourCC();
        } finally {
            unlock();
        }
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        readLock();
        try {
            // May return null, as the interface annotation allows. The array is passed back
            // exactly as the delegate returns it.
            return mLatestStreamIndex.getDefaultKeyId();
        } finally {
            unlock();
        }
    }

    @Override
    public void release() {
        // Calls release only on whichever delegate is current at that moment, and does so without
        // taking mLock.
        mLatestStreamIndex.release();
    }

    @Override
    public long getStreamEndTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamEndTimestampNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamStartTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamStartTimestampNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getEncodeTimeMillis(final long mediaTimeInMillis) {
        readLock();
        try {
            return mLatestStreamIndex.getEncodeTimeMillis(mediaTimeInMillis);
        } finally {
            unlock();
        }
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTime) {
        readLock();
        try {
            return mLatestStreamIndex.getMediaTimeFromEncodeTimeMillis(encodeTime);
        } finally {
            unlock();
        }
    }

    @Override
    public float getMaxFrameRate() {
        readLock();
        try {
            return mLatestStreamIndex.getMaxFrameRate();
        } finally {
            unlock();
        }
    }

    /**
     * Acquires only the read side. refresh uses the write side directly and does not go through
     * these helpers.
     */
    private void readLock() {
        mLock.readLock().lock();
    }

    /**
     * Releases the read side only, so it must pair with readLock in the same thread; calling it
     * without a matching readLock makes ReentrantReadWriteLock throw IllegalMonitorStateException.
     */
    private void unlock() {
        mLock.readLock().unlock();
    }
}
