// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): a hook run before each network
// attempt that may change the request's headers or fail the attempt.
package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.NetworkContext;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

import okhttp3.Headers;

public interface HttpInterceptor {

    void beforeExecute(@Nonnull Params params, @Nonnull NetworkContext networkContext) throws IOException;

    /** The parts of an attempt an interceptor may change. */
    final class Params {
        private final URL mUrl;
        private Headers mHeaders;

        public Params(@Nonnull final URL url, @Nonnull final Headers headers) {
            mUrl = url;
            mHeaders = headers;
        }

        @Nonnull public URL getUrl() { return mUrl; }
        @Nonnull public Headers getHeaders() { return mHeaders; }
        @Nonnull public Headers.Builder getHeadersBuilder() { return mHeaders.newBuilder(); }
        public void setHeaders(@Nonnull final Headers headers) { mHeaders = headers; }

        @Override
        public String toString() {
            return "Params[" + mUrl + "]";
        }
    }
}
