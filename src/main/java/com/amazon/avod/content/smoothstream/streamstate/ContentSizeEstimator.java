package com.amazon.avod.content.smoothstream.streamstate;

/**
 * Estimates how much of a stream is downloaded and how much is still needed.
 */
public interface ContentSizeEstimator {
    long getDownloadedTimeAfterPositionInNanos(long positionInNanos);

    boolean isFullyDownloadedFromNanos(long nanosStartTime);

    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();
}
