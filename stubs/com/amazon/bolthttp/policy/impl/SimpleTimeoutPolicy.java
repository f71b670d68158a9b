// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the time limits of one network
// attempt, in milliseconds.
package com.amazon.bolthttp.policy.impl;

public class SimpleTimeoutPolicy {
    private final long mConnectivityTimeoutMillis;
    private final long mConnectionTimeoutMillis;
    private final long mSocketTimeoutMillis;

    public SimpleTimeoutPolicy(final long connectivityTimeoutMillis, final long connectionTimeoutMillis,
            final long socketTimeoutMillis) {
        mConnectivityTimeoutMillis = connectivityTimeoutMillis;
        mConnectionTimeoutMillis = connectionTimeoutMillis;
        mSocketTimeoutMillis = socketTimeoutMillis;
    }

    /** How long to wait for the device to have a network before the attempt. */
    public long getConnectivityTimeoutMillis() { return mConnectivityTimeoutMillis; }
    public long getConnectionTimeoutMillis() { return mConnectionTimeoutMillis; }
    public long getSocketTimeoutMillis() { return mSocketTimeoutMillis; }
}
