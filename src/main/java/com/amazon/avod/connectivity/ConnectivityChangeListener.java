package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Told by {@link NetworkConnectionManager} each time the device's network changes. The interface form,
 * for classes that already extend another class; others extend {@link ConnectionChangeListener}.
 */
public interface ConnectivityChangeListener {
    void onConnectionChange(@Nonnull DetailedNetworkInfo previousNetworkInfo, @Nonnull DetailedNetworkInfo currentNetworkInfo);
}
