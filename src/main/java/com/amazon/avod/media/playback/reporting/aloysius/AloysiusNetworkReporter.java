/*
 * Builds a Network media event from a DetailedNetworkInfo and adds it to the shared
 * MediaEventQueue along two paths: onConnectionChange uses the new network info it is given, and
 * produce asks the NetworkConnectionManager for the current info. Change callbacks come only
 * between initialize and terminate, which register and unregister this object with the manager;
 * produce works at any time. On both paths the signal strength is read from the manager when the
 * event is built, so it is the current reading even when the info comes from a change callback.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.connectivity.ConnectivityChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports the device's network: one Network media event on every network change and on every
 * produce() call, carrying the connection type, its state and the Wi-Fi signal level.
 */
public class AloysiusNetworkReporter implements MediaEventProducer, ConnectivityChangeListener {

    private final MediaEventQueue mMediaEventQueue;
    private final NetworkConnectionManager mNetworkConnectionManager;

    public AloysiusNetworkReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                   @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    @Override
    public void initialize() {
        mNetworkConnectionManager.registerListener(this);
    }

    @Override
    public void terminate() {
        mNetworkConnectionManager.unregisterListener(this);
    }

    @Override
    public void onConnectionChange(@Nonnull final DetailedNetworkInfo previousNetworkInfo,
                                   @Nonnull final DetailedNetworkInfo currentNetworkInfo) {
        // Only the current info is reported; the previous one is not used.
        addEventToQueue(currentNetworkInfo);
    }

    @Override
    public void produce() {
        addEventToQueue(mNetworkConnectionManager.getNetworkInfo());
    }

    private void addEventToQueue(@Nonnull final DetailedNetworkInfo networkInfo) {
        // The type and state enums are stored by their constant names, so the event holds plain
        // strings fixed at this moment.
        mMediaEventQueue.add(new NetworkMediaEvent(networkInfo.getNetworkType().name(),
                networkInfo.getNetworkState().name(), mNetworkConnectionManager.getSignalStrength()));
    }

    /**
     * Event centric to network information.
     */
    static class NetworkMediaEvent implements MediaEvent {
        /**
         * The fields are set once in the constructor, so the event is a snapshot that later
         * network changes don't alter.
         */
        private final String mConnectionType;
        private final String mConnectionState;
        private final int mSignalStrength;

        NetworkMediaEvent(@Nonnull final String connectionType, @Nonnull final String connectionState,
                          final int signalStrength) {
            mConnectionType = connectionType;
            mConnectionState = connectionState;
            mSignalStrength = signalStrength;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Network;
        }

        @Nonnull
        public String getConnectionType() {
            return mConnectionType;
        }

        @Nonnull
        public String getConnectionState() {
            return mConnectionState;
        }

        /**
         * Wi-Fi signal level from 0 to 4, or -1 when not on Wi-Fi.
         */
        public int getSignalStrength() {
            return mSignalStrength;
        }
    }
}
