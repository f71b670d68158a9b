/*
 * Immutable record of one network's last stored measurements, as written to and read back from the
 * network history table by NetworkHistoryPersistence.
 */
package com.amazon.avod.media.framework.network;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What is known of one network (Wi-Fi access point, ethernet or mobile network): its last measured
 * bandwidth and the bandwidth heuristic's state and estimate.
 */
public class NetworkHistory {
    private final String mNetworkName;
    /**
     * Stored as an int, while the heuristic figures below are longs in bits per second.
     */
    private final int mBandwidth;
    /**
     * Held by reference as passed in; may be null when no heuristic state was saved.
     */
    private final ByteBuffer mHeuristicsState;
    private final long mHeuristicAverageBandwidthBps;
    private final long mHeuristicStdevBandwidthBps;

    public NetworkHistory(@Nonnull final String networkName,
                          final int bandwidth,
                          @Nullable final ByteBuffer heuristicsState,
                          final long heuristicAverageBandwidthBps,
                          final long heuristicStdevBandwidthBps) {
        // The name is the lookup key in storage, so null is rejected here.
        mNetworkName = Preconditions.checkNotNull(networkName, "networkName");
        mBandwidth = bandwidth;
        // The buffer is not copied, so its position and contents stay shared with whoever created
        // it.
        mHeuristicsState = heuristicsState;
        mHeuristicAverageBandwidthBps = heuristicAverageBandwidthBps;
        mHeuristicStdevBandwidthBps = heuristicStdevBandwidthBps;
    }

    @Nonnull
    public String getNetworkName() {
        return mNetworkName;
    }

    public int getBandwidth() {
        return mBandwidth;
    }

    @Nullable
    public ByteBuffer getHeuristicsState() {
        // Returns the same buffer object, so reading from it moves its position for every holder;
        // NetworkHistoryPersistence reads through a duplicate for that reason.
        return mHeuristicsState;
    }

    public long getHeuristicAverageBandwidthBps() {
        return mHeuristicAverageBandwidthBps;
    }

    public long getHeuristicStdevBandwidthBps() {
        return mHeuristicStdevBandwidthBps;
    }
}
