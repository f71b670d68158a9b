package com.amazon.avod.media.framework.network;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Keeps a history per network, so streaming can start from what was last measured on the network
 * the device is on now.
 */
public interface NetworkHistoryManager {
    /**
     * @return the history of the current network, or null with no active network or no history
     */
    @Nullable
    NetworkHistory getCurrentNetworkHistory();

    /**
     * Stores what was measured for the current network.
     */
    void setNetworkInfo(int bandwidth, @Nullable ByteBuffer heuristicsState, long heuristicBandwidth,
                        long heuristicBandwidthStdev);

    /**
     * @return the current network's name, or null with no active network
     */
    @Nullable
    String getCurrentNetworkName();
}
