package com.amazon.avod.sdk;

/**
 * Callbacks for the state of the connection to the Amazon Instant Video app's service.
 */
public interface ConnectionListener {
    /**
     * The SDK is bound to the service; calls that need a connection may now be made.
     */
    void onServiceConnected();

    /**
     * The service went away; calls that need a connection throw until it connects again.
     */
    void onServiceDisconnected();
}
