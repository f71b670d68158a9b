// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): an unknown-host failure that keeps
// the URL whose host could not be resolved.
package com.amazon.bolthttp;

import java.net.URL;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

public class AivUnknownHostException extends UnknownHostException {
    private final URL mUrl;

    public AivUnknownHostException(@Nonnull final URL url, @Nonnull final UnknownHostException cause) {
        super(cause.getMessage());
        initCause(cause);
        mUrl = url;
    }

    @Nonnull
    public URL getUrl() {
        return mUrl;
    }
}
