package com.amazon.avod.connectivity;

/**
 * A {@link ConnectionChangeListener} registered by components that follow connectivity while they run.
 */
public interface ConnectivityChangeListener extends ConnectionChangeListener {
}
