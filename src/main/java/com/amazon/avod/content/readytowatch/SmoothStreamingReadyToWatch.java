package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Provide implementation for determining if playback can start or resume using the minimum needed buffer
 * size for Smooth Streaming content.
 */
public final class SmoothStreamingReadyToWatch implements ReadyToWatch {
    /**
     * All four values stay zero until setDurations and setInitialEstimates are called, and a zero
     * requirement makes any cached content enough.
     */
    private long mDurationNeededForStartInNanoseconds;
    private long mDurationNeededForResumeInNanoseconds;
    private long mInitialBandwidthEstimationKbps;
    private long mInitialBitrateEstimationKbps;

    private final ContentAccessor mContentAccessor;

    /**
     * @param accessor The ContentAccessor for which this ReadyToWatch instance is evaluating progress.
     */
    public SmoothStreamingReadyToWatch(final ContentAccessor accessor) {
        mContentAccessor = accessor;
    }

    /**
     * Sets the minimum duration needed to resume playback from cache or start playback.
     * 
     * @param neededForResumeDuration The amount of cached content for resuming playback.
     * @param neededForStartDuration The amount of cached content for starting playback.
     * @throws NullPointerException For any null parameter.
     */
    public void setDurations(final TimeSpan neededForResumeDuration, final TimeSpan neededForStartDuration) {
        mDurationNeededForStartInNanoseconds = neededForStartDuration.getTotalNanoSeconds();
        mDurationNeededForResumeInNanoseconds = neededForResumeDuration.getTotalNanoSeconds();
    }

    /**
     * Both values are treated as kbps; the factory passes the default video quality's bitrate as
     * the second one.
     */
    public void setInitialEstimates(final long initalBandwidthEstimateKbps, final long initialVideoQuality) {
        mInitialBandwidthEstimationKbps = initalBandwidthEstimateKbps;
        mInitialBitrateEstimationKbps = initialVideoQuality;
    }

    /**
     * Return the estimated bandwidth in bits per seconds
     */
    private long getEstimatedBandwidthBps() {
        final int averageVideoBandwidthBps = mContentAccessor.getAverageVideoBandwidthBps();
        // A non-positive average means no bandwidth has been measured yet, so the configured
        // initial estimate is used instead.
        if (averageVideoBandwidthBps <= 0) {
            return (int) DataUnit.KILOBITS.toBits(mInitialBandwidthEstimationKbps);
        } else {
            return averageVideoBandwidthBps;
        }
    }

    /**
     * Return the current encoding bitrate of predicted streamed content in bits per seconds
     */
    private long getCurrentBitrateBps() {
        // Uses the video bitrate configured once at start up
        return DataUnit.KILOBITS.toBits(mInitialBitrateEstimationKbps);
    }

    /**
     * Answer whether playback can start or resume from the given position within the title. Playback can proceed if there is
     * more than durationNeededToWatch of content cached after the position, or if the rest of the title is fully downloaded.
     * 
     * @param seekPositionNanos Given seek position in nanoseconds.
     * @param durationNeededToWatch Duration of cached content required to start or resume playback.
     * @return Amount of time to wait before playback can resume based on current and initial estimates and state of both the network and local cache.
     */
    private ReadyToWatchResult getFromTime(final long seekPositionNanos, final long durationNeededToWatch) {
        final long totalBytesToDownload = mContentAccessor.getRemainingNeededSizeInBytes();
        final long estimatedBandwidthBps = getEstimatedBandwidthBps();

        // Math.max avoids division by zero. For example, 10,000,000 bytes is 80,000,000 bits,
        // which at 8,000,000 bps takes 10 seconds.
        final double totalEstimatedDownloadTimeSec = (double) DataUnit.BYTES.toBits(totalBytesToDownload) / Math.max(estimatedBandwidthBps, 1);
        // The fractional seconds are dropped, so an estimate of 10.9 s is reported as 10 s.
        final long totalEstimatedDownloadTimeNanos = TimeUnit.SECONDS.toNanos((long) totalEstimatedDownloadTimeSec);

        final long remainingSeekContentNanos = mContentAccessor.getDownloadedTimeAfterPositionInNanos(seekPositionNanos);
        // Exactly the required amount cached still counts as not ready. A fully downloaded
        // remainder allows playback even when less is cached.
        if (remainingSeekContentNanos <= durationNeededToWatch && !mContentAccessor.isFullyDownloadedFromNanos(seekPositionNanos)) {
            /*
             * Not enough content cached yet: estimate the wait from the missing seconds of content, scaled by the ratio of
             * the content bitrate to the download bandwidth.
             */
            final long currentBitrateBps = getCurrentBitrateBps();
            // The shortfall is truncated to whole seconds, so a gap under one second gives a zero
            // wait. For example, needing 10 s with 4.5 s cached gives 5.
            final int requiredCacheSizeSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(Math.abs(durationNeededToWatch - remainingSeekContentNanos));
            // For example, 4,000,000 bps content over 2,000,000 bps bandwidth gives a factor of 2,
            // so a 5 s shortfall waits 10 s.
            final double downloadToPlaybackRateChangeFactor = (double) currentBitrateBps / Math.max(estimatedBandwidthBps, 1);
            final double amountOfWaitSeconds = requiredCacheSizeSeconds * downloadToPlaybackRateChangeFactor;
            final long nanosUntilCanWatch = TimeUnit.SECONDS.toNanos((long) amountOfWaitSeconds);
            return new ReadyToWatchResult(nanosUntilCanWatch, totalEstimatedDownloadTimeNanos);
        }

        // Even when no wait is needed, the total download estimate is still reported.
        return new ReadyToWatchResult(0, totalEstimatedDownloadTimeNanos);
    }

    @Override
    public ReadyToWatchResult canResumeFromTimeInNanos(final long seekPositionNanos) {
        return getFromTime(seekPositionNanos, mDurationNeededForResumeInNanoseconds);
    }

    @Override
    public ReadyToWatchResult canStartWatchingFromTimeInNanos(final long seekPositionNanos) {
        return getFromTime(seekPositionNanos, mDurationNeededForStartInNanoseconds);
    }
}
