package com.amazon.avod.connectivity;

/**
 * Told by {@link NetworkConnectionManager} each time the device's network changes.
 */
public abstract class ConnectionChangeListener implements ConnectivityChangeListener {
}
