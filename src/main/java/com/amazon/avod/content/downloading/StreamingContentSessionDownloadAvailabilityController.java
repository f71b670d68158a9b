/*
 * Decides on each buffer-size callback whether secondary downloads may run. It compares the
 * heuristics' average bandwidth and the buffer fullness against thresholds from
 * HeuristicsPlaybackConfig. One pair of thresholds applies to start downloads while they are off,
 * and another to keep them while they are on. Only a flip of that state calls the download service
 * and posts a ContentEventSecondaryDownloadEligibilityStateChanged. Once the number of flips to
 * off outside seek buffering reaches the configured maximum, downloads stay off for this
 * controller's lifetime. All state is read and written under one mutex.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * DownloadAvailabilityController for streaming content sessions based on domain specific heuristics
 * and dispatches events on secondary download eligibility state change.
 */
public class StreamingContentSessionDownloadAvailabilityController implements DownloadAvailabilityController {

    private final Object mMutex = new Object();
    private final Heuristics mHeuristics;
    private final HeuristicsPlaybackConfig mConfig;
    private final ContentSessionContext mSessionContext;
    private final ContentManagementEventBus mEventDispatcher;
    /**
     * Counts flips to disallowed that did not happen while buffering after a seek; it is never
     * reset.
     */
    private int mSecondaryDownloadCancellationCount;
    /**
     * Starts false, so the first decision uses the start thresholds rather than the maintain
     * thresholds.
     */
    private boolean mSecondaryDownloadsAllowed;

    public StreamingContentSessionDownloadAvailabilityController(@Nonnull final Heuristics heuristics,
                                                                 @Nonnull final ContentSessionContext sessionContext,
                                                                 @Nonnull final ContentManagementEventBus eventDispatcher) {
        this.mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
        this.mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
        this.mEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "eventDispatcher");
        // Reads the config once; a null config throws here, which is why the factory checks for it
        // before building this controller.
        this.mConfig = Preconditions.checkNotNull(heuristics.getHeuristicsPlaybackConfig(), "HeuristicsPlaybackConfig");
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        // Reading under the same mutex as onBufferSizeChange returns the value last written there.
        synchronized (mMutex) {
            return mSecondaryDownloadsAllowed;
        }
    }

    @Override
    public boolean onBufferSizeChange(@Nonnull final DownloadService downloadService,
                                      final long bufferFullnessNanos,
                                      final boolean bufferingAfterSeek) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(downloadService, "downloadService");
            final int maxSecondaryDownloadCancellations = mConfig.getMaxAuxiliaryRequestsCancellation();

            // With a maximum of 3, the third non-seek flip to off makes this return false on every
            // later call, without touching the download service or posting an event. With a
            // maximum of 0, the first call already returns false, and downloads are never enabled
            // here.
            if (mSecondaryDownloadCancellationCount >= maxSecondaryDownloadCancellations) {
                mSecondaryDownloadsAllowed = false;
                return false;
            }

            final long averageBandwidthBytesPerSec = mHeuristics.getBandwidthAverageBytesPerSecond();

            // Current state picks the threshold pair. For example, with a start buffer threshold
            // of 10 seconds, fullness of exactly 10,000,000,000 ns fails because the comparison is
            // strictly greater. Bandwidth is converted from bytes per second to kilobits before
            // comparing against the Kbps thresholds.
            final boolean secondaryDownloadsAllowedThisTick = mSecondaryDownloadsAllowed
                            ? (DataUnit.BYTES.toKiloBits(averageBandwidthBytesPerSec)
                                            >= mConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps()) &&
                                            (bufferFullnessNanos > TimeUnit.SECONDS.toNanos(
                                            mConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds()))
                            : (DataUnit.BYTES.toKiloBits(averageBandwidthBytesPerSec)
                                            >= mConfig.getMinBandwidthToStartAuxiliaryDownloadKbps()) &&
                                            (bufferFullnessNanos > TimeUnit.SECONDS.toNanos(
                                            mConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds()));

            DLog.devf("AuxiliaryDownloadsAllowed %s AverageBW(Bps) %d",
                    secondaryDownloadsAllowedThisTick, averageBandwidthBytesPerSec);

            // Only act when the allowed state flips
            if (mSecondaryDownloadsAllowed ^ secondaryDownloadsAllowedThisTick) {
                mSecondaryDownloadsAllowed = secondaryDownloadsAllowedThisTick;
                // A disallow caused while buffering after a seek does not count toward the
                // cancellation cap.
                if (!mSecondaryDownloadsAllowed && !bufferingAfterSeek) {
                    mSecondaryDownloadCancellationCount++;
                }

                DLog.devf("Secondary downloads allowed state changed to %s, number of cancellations in this session %s",
                        mSecondaryDownloadsAllowed, mSecondaryDownloadCancellationCount);
                // The download service returns the requests it canceled, and they go into the
                // event posted next.
                final Collection<DownloadRequest> canceledDownloadRequests =
                        downloadService.enableSecondaryDownloads(mSecondaryDownloadsAllowed, bufferingAfterSeek);
                // True only on the flip that raised the count to the maximum, because later calls
                // return early above.
                final boolean reachedMaxCancellationCount = (mSecondaryDownloadCancellationCount >= maxSecondaryDownloadCancellations);
                mEventDispatcher.postEvent(
                        new ContentEventSecondaryDownloadEligibilityStateChanged(
                        mSecondaryDownloadsAllowed, bufferingAfterSeek, reachedMaxCancellationCount,
                        canceledDownloadRequests, mSessionContext.getContent(), mSessionContext.getSessionType()));
            }

            // When the state did not flip, this returns the unchanged state and no event is
            // posted.
            return mSecondaryDownloadsAllowed;
        }
    }
}
