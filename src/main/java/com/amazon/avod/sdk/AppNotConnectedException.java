package com.amazon.avod.sdk;

/**
 * Thrown when a call needs the connection to the Amazon Instant Video app but the
 * {@link ConnectionListener} has not been told that it is connected.
 */
public class AppNotConnectedException extends Exception {
    public AppNotConnectedException() {
        super("Not connected to the Amazon Instant Video app");
    }
}
