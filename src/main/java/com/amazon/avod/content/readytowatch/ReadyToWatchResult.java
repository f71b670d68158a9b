package com.amazon.avod.content.readytowatch;

/**
 * The wait before playback can go on from a position (zero when it can go on now) and the
 * estimated time to download what is still needed.
 */
public class ReadyToWatchResult {
    private final long mNanosUntilCanWatch;
    private final long mEstimatedDownloadTimeNanos;

    public ReadyToWatchResult(final long nanosUntilCanWatch, final long estimatedDownloadTimeNanos) {
        mNanosUntilCanWatch = nanosUntilCanWatch;
        mEstimatedDownloadTimeNanos = estimatedDownloadTimeNanos;
    }

    public boolean isReadyToWatch() {
        return mNanosUntilCanWatch <= 0;
    }
}
