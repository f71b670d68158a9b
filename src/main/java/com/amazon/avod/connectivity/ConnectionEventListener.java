package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Turns network changes into events: Wi-Fi (or Ethernet) connected, WAN connected, disconnected.
 * Only a change of network type (or of connectedness) raises an event.
 */
public abstract class ConnectionEventListener extends ConnectionChangeListener {

    @Override
    public void onConnectionChange(@Nonnull final DetailedNetworkInfo previousNetworkInfo,
            @Nonnull final DetailedNetworkInfo currentNetworkInfo) {
        final boolean wasConnected = previousNetworkInfo.hasFullNetworkAccess();
        final boolean isConnected = currentNetworkInfo.hasFullNetworkAccess();
        if (!isConnected) {
            if (wasConnected) {
                onDisconnected();
            }
            return;
        }
        if (wasConnected && previousNetworkInfo.getNetworkType() == currentNetworkInfo.getNetworkType()) {
            return;
        }
        if (currentNetworkInfo.getNetworkType() == NetworkType.WAN) {
            onWanConnected();
        } else {
            onWifiConnected();
        }
    }

    public void onWifiConnected() {
    }

    public void onWanConnected() {
    }

    public void onDisconnected() {
    }
}
