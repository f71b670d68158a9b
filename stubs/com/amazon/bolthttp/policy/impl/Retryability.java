// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the network failures that are worth
// retrying. SAFE: ones after which the server cannot have acted on the request; AGGRESSIVE: also the
// ones where it may have.
package com.amazon.bolthttp.policy.impl;

import com.google.common.collect.ImmutableSet;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class Retryability {
    public static final ImmutableSet<Class<? extends Exception>> SAFE_RETRYABLE_NETWORK_EXCEPTIONS =
            ImmutableSet.<Class<? extends Exception>>of(
                    UnknownHostException.class, ConnectException.class, NoRouteToHostException.class);

    public static final ImmutableSet<Class<? extends Exception>> AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS =
            ImmutableSet.<Class<? extends Exception>>builder()
                    .addAll(SAFE_RETRYABLE_NETWORK_EXCEPTIONS)
                    .add(SocketTimeoutException.class, SocketException.class, InterruptedIOException.class,
                            SSLException.class)
                    .build();

    private Retryability() {
    }
}
