/*
 * Holds waiting download requests in one priority heap per tier and hands out the most urgent one
 * that is allowed to start. enqueue snapshots each request's current priority, and that snapshot
 * picks both its tier and its place inside the tier. dequeue walks the tiers in the enum's
 * declaration order and polls the first non-empty one whose gate is open. The gates for the
 * secondary and background tiers depend on two flags, on whether primary requests are waiting, and
 * on the primary buffer reported to the shared statistics tracker. Every non-private method is
 * synchronized on the queue, so the flags and heaps change under one lock.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The waiting download requests, one queue per {@link PriorityTier}, each ordered by the priority the request
 * had when it was queued. PRIMARY and AUXILIARY_REQUIRED requests always go first; AUXILIARY (secondary)
 * requests wait while secondary downloads are disabled, BACKGROUND requests while background downloads are
 * restricted, and both while primary requests wait or the playing content's buffer is below a threshold.
 */
class DownloadServiceQueue {
    /**
     * Compares the snapshot taken at enqueue, not the live priority. A PriorityQueue's heap order
     * breaks if an element's key changes while it is queued.
     */
    private static final Comparator<DownloadRequest> BY_ENQUEUE_PRIORITY = new Comparator<DownloadRequest>() {
        @Override
        public int compare(final DownloadRequest left, final DownloadRequest right) {
            return left.getEnqueuePriority().compareTo(right.getEnqueuePriority());
        }
    };

    private final TimeSpan mPrimaryBufferBeforeSecondaryDownloads;
    private final DownloadServiceStatisticsTracker mStatisticsTracker;
    private final Map<PriorityTier, PriorityQueue<DownloadRequest>> mQueues = new EnumMap<>(PriorityTier.class);
    private boolean mSecondaryDownloadsEnabled = true;
    private boolean mBackgroundDownloadsRestricted = false;

    DownloadServiceQueue(@Nonnull final TimeSpan primaryBufferBeforeSecondaryDownloads,
                         @Nonnull final DownloadServiceStatisticsTracker statisticsTracker) {
        mPrimaryBufferBeforeSecondaryDownloads = Preconditions.checkNotNull(primaryBufferBeforeSecondaryDownloads, "primaryBuffer");
        mStatisticsTracker = Preconditions.checkNotNull(statisticsTracker, "statisticsTracker");
        // Every tier gets its queue up front, so later mQueues.get calls never return null.
        for (final PriorityTier tier : PriorityTier.values()) {
            mQueues.put(tier, new PriorityQueue<>(11, BY_ENQUEUE_PRIORITY));
        }
    }

    synchronized void enqueue(@Nonnull final DownloadRequest request) {
        Preconditions.checkNotNull(request, "request");
        // The snapshot's tier chooses the queue. A later priority change therefore neither moves
        // the request to another tier nor disturbs its heap.
        request.setEnqueuePriority(request.getPriority());
        mQueues.get(request.getEnqueuePriority().getTier()).add(request);
    }

    /**
     * @return the most urgent request that may run now, taken off the queue, or null.
     */
    @Nullable
    synchronized DownloadRequest dequeue() {
        for (final PriorityTier tier : PriorityTier.values()) {
            final PriorityQueue<DownloadRequest> queue = mQueues.get(tier);
            // A blocked tier is skipped, not waited on, so a later tier that may run is still
            // served. When every non-empty tier is blocked, the result is null.
            if (!queue.isEmpty() && mayRun(tier)) {
                return queue.poll();
            }
        }
        return null;
    }

    /**
     * @return every waiting request of the tier, taken off the queue.
     */
    @Nonnull
    synchronized ImmutableList<DownloadRequest> dequeue(@Nonnull final PriorityTier tier) {
        final PriorityQueue<DownloadRequest> queue = mQueues.get(tier);
        // The copy follows the heap's iteration order, which is not sorted by priority.
        final ImmutableList<DownloadRequest> requests = ImmutableList.copyOf(queue);
        queue.clear();
        return requests;
    }

    synchronized boolean remove(@Nonnull final DownloadRequest request) {
        for (final PriorityQueue<DownloadRequest> queue : mQueues.values()) {
            // Matches by equals and removes one element from the first queue that holds it.
            if (queue.remove(request)) {
                return true;
            }
        }
        return false;
    }

    synchronized void enableSecondaryDownloads(final boolean enable) {
        mSecondaryDownloadsEnabled = enable;
    }

    synchronized boolean areSecondaryDownloadsEnabled() {
        return mSecondaryDownloadsEnabled;
    }

    synchronized void restrictBackgroundDownloads(final boolean restrict) {
        mBackgroundDownloadsRestricted = restrict;
    }

    /**
     * Called only from the synchronized dequeue(), so it reads the flags and queues under the
     * queue's lock.
     */
    private boolean mayRun(final PriorityTier tier) {
        switch (tier) {
            case PRIMARY:
            case AUXILIARY_REQUIRED:
                return true;
            case AUXILIARY:
                return mSecondaryDownloadsEnabled && isPrimaryContentSatisfied();
            case BACKGROUND:
                return !mBackgroundDownloadsRestricted && isPrimaryContentSatisfied();
            default:
                // A tier without a case here is never returned by dequeue().
                return false;
        }
    }

    private boolean isPrimaryContentSatisfied() {
        // Any waiting primary request holds back secondary and background work, whatever the
        // buffer.
        if (!mQueues.get(PriorityTier.PRIMARY).isEmpty()) {
            return false;
        }
        final long bufferNanos = mStatisticsTracker.getBufferLengthInNanos();
        // With a 10 s threshold, a buffer of 4 s (4,000,000,000 ns) blocks and one of 12 s passes.
        // NO_PRIMARY_BUFFER (-1), which means no buffer has been reported, also passes.
        return bufferNanos == DownloadServiceStatisticsTracker.NO_PRIMARY_BUFFER
                || bufferNanos >= mPrimaryBufferBeforeSecondaryDownloads.getTotalNanoSeconds();
    }
}
