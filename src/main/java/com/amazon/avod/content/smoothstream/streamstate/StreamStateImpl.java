/*
 * Tracks one stream's downloaded fragments and answers both the downloader and the reader. Media
 * fragments are kept one per chunk index, at the best bitrate obtained so far. Init fragments are
 * kept in a separate set. Readers take a counted hold on a fragment while they use it. Trimming
 * runs on the executor after downloads, releases and seeks, and drops fragments the retention
 * policy rejects unless a reader holds them. All state lives behind this object's monitor, and
 * observers are always called outside it.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicy;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of one stream of a content session: which fragments are downloaded, which are being read, and which
 * the retention policy keeps. The downloader asks it what to fetch next; the reader takes fragments from it.
 */
public class StreamStateImpl implements StreamDownloaderState, StreamReaderState, ContentSizeEstimator {
    /**
     * The play head is read from this context's state on each use; no position is cached here.
     */
    private final ContentSessionContext mContext;
    private final StreamIndex mStreamIndex;
    private final SmoothStreamingContentStore mContentStore;
    private final RetentionPolicy mRetentionPolicy;
    private final ExecutorService mExecutorService;
    /**
     * A copy-on-write list, so notifications can iterate it without the lock while another thread
     * registers an observer.
     */
    private final List<StreamStateObserver> mObservers = new CopyOnWriteArrayList<>();

    // Downloaded media fragments by chunk index (the best quality obtained for each), and init fragments.
    private final TreeMap<Integer, SmoothStreamingURI> mDownloaded = new TreeMap<>();
    /**
     * Init fragments are stored by full URI, with no per-chunk collapsing. Trimming never removes
     * them; only markAsErrored does.
     */
    private final Set<SmoothStreamingURI> mDownloadedInits = new HashSet<>();
    // Fragments handed to the reader and not yet released, with how many times each is out.
    private final Map<SmoothStreamingURI, Integer> mBeingRead = new HashMap<>();

    /**
     * When set, new requests and size estimates use this quality. When null, requests carry no
     * quality level and estimates use each chunk's highest bitrate.
     */
    @Nullable
    private QualityLevel mRestrictedQuality;
    /**
     * A negative value means no live point is known, and getNextRequest then does no live-edge
     * check.
     */
    private long mLivePointNanos = -1;

    StreamStateImpl(@Nonnull final ContentSessionContext context,
                    @Nonnull final StreamIndex streamIndex,
                    @Nonnull final SmoothStreamingContentStore contentStore,
                    @Nonnull final RetentionPolicy retentionPolicy,
                    @Nonnull final ExecutorService executorService) {
        mContext = Preconditions.checkNotNull(context, "context");
        mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mRetentionPolicy = Preconditions.checkNotNull(retentionPolicy, "retentionPolicy");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    @Nonnull
    StreamIndex getStreamIndex() {
        return mStreamIndex;
    }

    @Override
    public void registerObserver(final StreamStateObserver observer) {
        mObservers.add(Preconditions.checkNotNull(observer, "observer"));
    }

    /**
     * The result feeds retention checks and the chunk where scanning starts.
     */
    private long getPlayHeadNanos() {
        return mContext.getState().getPlayPositionInNanos();
    }

    /**
     * A negative index from the stream index is clamped to chunk 0, so scans still start at the
     * first chunk.
     */
    private int getChunkIndexAt(final long positionInNanos) {
        return Math.max(0, mStreamIndex.getChunkIndexFromNanos(positionInNanos));
    }

    @Nullable
    @Override
    public synchronized SmoothStreamingURI getNextRequest() {
        // The play head is read once, so the scan and the retention check see the same position.
        final long playHead = getPlayHeadNanos();
        // Scanning starts at the play head's chunk; chunks behind the play head are never
        // requested here.
        for (int chunk = getChunkIndexAt(playHead); chunk < mStreamIndex.getNumChunks(); chunk++) {
            if (mDownloaded.containsKey(chunk)) {
                continue;
            }
            // For example, with the live point at 600s, a missing chunk that starts at 602s
            // returns null. The scan stops there and does not look further ahead.
            if (mLivePointNanos >= 0 && mStreamIndex.getChunkTimeInNanos(chunk) > mLivePointNanos) {
                // Not published yet: past the live point.
                return null;
            }
            // Only the first missing chunk is considered. If the policy rejects it, the result is
            // null, even when later chunks are missing too.
            final SmoothStreamingURI uri = mRestrictedQuality == null
                    ? new SmoothStreamingURI(mStreamIndex, chunk)
                    : new SmoothStreamingURI(mStreamIndex, mRestrictedQuality, chunk);
            // The first missing fragment is the next one, unless the policy would not keep it.
            return mRetentionPolicy.shouldRetain(uri, playHead, mContext) ? uri : null;
        }
        return null;
    }

    /**
     * The map is ordered by chunk index, so this is the fragment with the highest chunk index, not
     * the most recently downloaded one.
     */
    @Nullable
    @Override
    public synchronized SmoothStreamingURI getLatestExistingUri() {
        return mDownloaded.isEmpty() ? null : mDownloaded.lastEntry().getValue();
    }

    /**
     * Reentrant locking lets this call isUriDownloaded while already holding the monitor.
     */
    @Override
    public synchronized boolean shouldDownloadUri(final SmoothStreamingURI uri) {
        return !isUriDownloaded(uri) && mRetentionPolicy.shouldRetain(uri, getPlayHeadNanos(), mContext);
    }

    @Override
    public synchronized boolean isUriDownloaded(final SmoothStreamingURI uri) {
        if (uri.isInitFragment()) {
            return mDownloadedInits.contains(uri);
        }
        final SmoothStreamingURI downloaded = mDownloaded.get(uri.getChunkIndex());
        // A URI without a quality level matches any stored fragment for its chunk. A URI with one
        // matches only if it equals the stored fragment exactly.
        return downloaded != null && (uri.getQualityLevel() == null || downloaded.equals(uri));
    }

    @Override
    public void onSuccessfulDownload(final SmoothStreamingURI uri) {
        // The map is changed under the lock, but trimming and notifying happen after it is
        // released.
        synchronized (this) {
            if (uri.isInitFragment()) {
                mDownloadedInits.add(uri);
            } else {
                final SmoothStreamingURI previous = mDownloaded.get(uri.getChunkIndex());
                // The stored fragment is replaced only when the new one's bitrate is at least as
                // high. For example, 800k stored and 1500k arriving is replaced, while 1500k
                // stored and 800k arriving is kept. A fragment with no quality level counts as
                // bitrate 0.
                if (previous == null || getBitrate(previous) <= getBitrate(uri)) {
                    mDownloaded.put(uri.getChunkIndex(), uri);
                }
            }
        }
        // A new fragment may push older ones outside the retention window, so a trim is scheduled
        // before observers are told.
        trimAsync();
        notifyStateChanged();
    }

    /**
     * Counts whole chunks only while they are contiguous from the chunk that contains the
     * position. For example, with 2s chunks and chunks 3, 4 and 5 downloaded but not 6, a position
     * inside chunk 3 gives 6s. The full length of the first chunk is counted even when the
     * position falls mid-chunk, and a gap at that first chunk gives 0.
     */
    @Override
    public synchronized long getDurationAfterPositionInNanos(final long positionInNanos) {
        long duration = 0;
        for (int chunk = getChunkIndexAt(positionInNanos); mDownloaded.containsKey(chunk); chunk++) {
            duration += mStreamIndex.getChunkDurationInNanos(chunk);
        }
        return duration;
    }

    @Override
    public synchronized int getHighestObtainedQualityBitrate(final SmoothStreamingURI uri) {
        int highest = 0;
        // For init fragments, the result is the highest bitrate among all stored init fragments,
        // whichever URI was asked about.
        if (uri.isInitFragment()) {
            for (final SmoothStreamingURI init : mDownloadedInits) {
                highest = Math.max(highest, getBitrate(init));
            }
        } else if (mDownloaded.containsKey(uri.getChunkIndex())) {
            // For media fragments, the result is the stored fragment's bitrate for that chunk; it
            // is 0 when nothing is stored there.
            highest = getBitrate(mDownloaded.get(uri.getChunkIndex()));
        }
        return highest;
    }

    private static int getBitrate(final SmoothStreamingURI uri) {
        return uri.getQualityLevel() == null ? 0 : uri.getQualityLevel().getBitrate();
    }

    @Nullable
    @Override
    public FragmentStreamRequestResult getFragment(final SmoothStreamingURI uri, @Nullable final String cookie)
            throws ContentException {
        final SmoothStreamingURI stored;
        synchronized (this) {
            // A media request is answered with whatever quality is stored for its chunk, which may
            // differ from the quality requested. The Result records both URIs.
            stored = uri.isInitFragment() ? (mDownloadedInits.contains(uri) ? uri : null) : mDownloaded.get(uri.getChunkIndex());
            if (stored == null) {
                return null;
            }
            // The hold is counted under the lock before loading starts, so a concurrent trim
            // cannot release the fragment while it is being read.
            final Integer count = mBeingRead.get(stored);
            mBeingRead.put(stored, count == null ? 1 : count + 1);
        }
        // Loading happens outside the lock, so a slow store does not block the downloader.
        try {
            final ByteBuffer buffer = mContentStore.loadFragment(mContext, stored);
            return new Result(uri, stored, buffer);
        } catch (final ContentException | RuntimeException e) {
            // If the load fails, the hold taken above is dropped before rethrowing, so the
            // fragment does not stay pinned forever.
            releaseReadHold(stored);
            throw e;
        }
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult fragment) {
        // The buffer goes back to the store first; the hold is then released against the URI the
        // data actually came from.
        mContentStore.releaseBuffer(mContext.getSessionType(), fragment.getByteBuffer());
        // Dropping the last hold makes the fragment eligible for trimming again, which is why a
        // trim is scheduled next.
        releaseReadHold(fragment.getResponseURI());
        trimAsync();
    }

    private synchronized void releaseReadHold(final SmoothStreamingURI uri) {
        final Integer count = mBeingRead.get(uri);
        // A missing entry, or a count of one or less, removes the entry outright, so an extra
        // release never leaves a zero or negative count.
        if (count == null || count <= 1) {
            mBeingRead.remove(uri);
        } else {
            mBeingRead.put(uri, count - 1);
        }
    }

    @Override
    public void onSeek(final long presentationTimeInNanos) {
        // Only the trim runs on the executor; the seek position itself is not stored, because
        // trimming reads the play head from the context.
        trimAsync();
        // Observers hear about the position change first and the state change after it.
        for (final StreamStateObserver observer : mObservers) {
            observer.onStreamPositionChanged();
        }
        notifyStateChanged();
    }

    @Override
    public void markAsErrored(final SmoothStreamingURI uri) {
        synchronized (this) {
            if (uri.isInitFragment()) {
                mDownloadedInits.remove(uri);
            } else {
                mDownloaded.remove(uri.getChunkIndex());
            }
        }
        // The store deletion and the notification happen outside the lock. The chunk now reads as
        // missing, so getNextRequest can offer it again.
        mContentStore.deleteErroredFragment(mContext, uri);
        notifyStateChanged();
    }

    /**
     * Later requests carry this quality level. Fragments already downloaded at other qualities
     * stay stored.
     */
    @Override
    public void restrictToQuality(@Nonnull final QualityLevel qualityLevel, final long maxVideoBandwidthBps) {
        synchronized (this) {
            mRestrictedQuality = Preconditions.checkNotNull(qualityLevel, "qualityLevel");
        }
        notifyStateChanged();
    }

    @Override
    public void notifyLivePointUpdated(final long livePointNanos) {
        synchronized (this) {
            mLivePointNanos = livePointNanos;
        }
        // Fragments up to the new live point may be downloadable now.
        notifyStateChanged();
    }

    /**
     * Releases, off the caller's thread, the downloaded fragments the retention policy no longer keeps and no
     * reader holds.
     */
    private void trimAsync() {
        // Each call submits its own task, so several trims can be queued at once. Every trim takes
        // the lock and checks state afresh.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                trim();
            }
        });
    }

    private void trim() {
        final List<SmoothStreamingURI> released = new ArrayList<>();
        synchronized (this) {
            final long playHead = getPlayHeadNanos();
            // The loop runs over a copy because entries are removed from the map during the scan.
            // Removing from the live values view would throw ConcurrentModificationException.
            for (final SmoothStreamingURI uri : new ArrayList<>(mDownloaded.values())) {
                // A fragment some reader still holds is kept even when the policy rejects it; a
                // later release schedules another trim.
                if (!mBeingRead.containsKey(uri) && !mRetentionPolicy.shouldRetain(uri, playHead, mContext)) {
                    mDownloaded.remove(uri.getChunkIndex());
                    released.add(uri);
                }
            }
        }
        // Store releases run outside the lock, so slow store work does not block other callers.
        for (final SmoothStreamingURI uri : released) {
            mContentStore.releaseFragment(mContext, uri);
        }
        // Observers are notified only when something was actually released.
        if (!released.isEmpty()) {
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (final StreamStateObserver observer : mObservers) {
            observer.onStreamStateChanged();
        }
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long positionInNanos) {
        return getDurationAfterPositionInNanos(positionInNanos);
    }

    /**
     * The whole method holds the lock, and getNextRequest re-enters it safely.
     */
    @Override
    public synchronized boolean isFullyDownloadedFromNanos(final long nanosStartTime) {
        if (mContext.getSessionType() == ContentSessionType.CONTENT_CACHE) {
            // A cache session holds only its window (its retention policy's): done when none of it is left to request.
            return getNextRequest() == null;
        }
        // Outside cache sessions, every chunk from the start position to the stream's end must be
        // stored. A stream with no chunks at or after that point counts as fully downloaded.
        for (int chunk = getChunkIndexAt(nanosStartTime); chunk < mStreamIndex.getNumChunks(); chunk++) {
            if (!mDownloaded.containsKey(chunk)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts from chunk 0, so missing chunks behind the play head count too. Each missing chunk
     * uses getExpectedSize.
     */
    @Override
    public synchronized long getRemainingNeededSizeInBytes() {
        long size = 0;
        for (int chunk = 0; chunk < mStreamIndex.getNumChunks(); chunk++) {
            if (!mDownloaded.containsKey(chunk)) {
                size += getExpectedSize(chunk);
            }
        }
        return size;
    }

    @Override
    public synchronized long getTotalNeededSizeInBytes() {
        long size = 0;
        for (int chunk = 0; chunk < mStreamIndex.getNumChunks(); chunk++) {
            final SmoothStreamingURI downloaded = mDownloaded.get(chunk);
            // Stored chunks count at their stored quality's expected size. Missing chunks, and
            // stored ones without a quality level, use getExpectedSize.
            size += downloaded != null && downloaded.getQualityLevel() != null
                    ? mStreamIndex.getExpectedChunkSizeInBytes(downloaded.getQualityLevel(), chunk)
                    : getExpectedSize(chunk);
        }
        return size;
    }

    /**
     * Called only from synchronized methods, so its read of mRestrictedQuality is consistent with
     * theirs.
     */
    private long getExpectedSize(final int chunk) {
        QualityLevel quality = mRestrictedQuality;
        if (quality == null) {
            final QualityLevel[] levels = mStreamIndex.getSortedQualityLevels(chunk);
            // A chunk with no quality levels adds 0 bytes to the estimates.
            if (levels == null || levels.length == 0) {
                return 0;
            }
            // Picks the highest bitrate whatever the array order. For example, levels at 300k,
            // 1500k and 800k pick 1500k.
            for (final QualityLevel level : levels) {
                if (quality == null || level.getBitrate() > quality.getBitrate()) {
                    quality = level;
                }
            }
        }
        return mStreamIndex.getExpectedChunkSizeInBytes(quality, chunk);
    }

    /** The first time the stream makes available: its start in the manifest (for live, the window's start). */
    @Override
    public long getFirstAvailableTimeInNanos() {
        return mStreamIndex.getStreamStartTimestampNanos();
    }

    /** The last time the stream makes available: its end in the manifest (for live, the live edge). */
    @Override
    public long getLastAvailableTimeInNanos() {
        return mStreamIndex.getStreamEndTimestampNanos();
    }

    /**
     * Pairs the URI a reader asked for with the URI actually stored for that chunk and the loaded
     * bytes.
     */
    private static final class Result implements FragmentStreamRequestResult {
        private final SmoothStreamingURI mRequested;
        private final SmoothStreamingURI mResponse;
        private final ByteBuffer mBuffer;

        Result(final SmoothStreamingURI requested, final SmoothStreamingURI response, final ByteBuffer buffer) {
            mRequested = requested;
            mResponse = response;
            mBuffer = buffer;
        }

        @Nonnull
        @Override
        public SmoothStreamingURI getRequestedURI() {
            return mRequested;
        }

        @Nonnull
        @Override
        public SmoothStreamingURI getResponseURI() {
            return mResponse;
        }

        @Nonnull
        @Override
        public ByteBuffer getByteBuffer() {
            return mBuffer;
        }

        @Override
        public int getFragmentLength() {
            // This is the buffer's remaining byte count, so it shrinks as the reader advances the
            // buffer's position.
            return mBuffer.remaining();
        }
    }
}
