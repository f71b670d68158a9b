package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Told by {@link NetworkConnectionManager} each time the device's network changes.
 */
public interface ConnectionChangeListener {
    void onConnectionChange(@Nonnull DetailedNetworkInfo previousNetworkInfo, @Nonnull DetailedNetworkInfo currentNetworkInfo);
}
