// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): what an interceptor is told of the
// attempt it runs before: the request, and the attempt count and last failure so far.
package com.amazon.bolthttp.policy;

import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NetworkContext {

    /** Attempt bookkeeping of one request run. */
    public static final class RequestContext {
        private final int mAttemptCount;
        @Nullable private final Exception mLastException;

        public RequestContext(final int attemptCount, @Nullable final Exception lastException) {
            mAttemptCount = attemptCount;
            mLastException = lastException;
        }

        /** 1 for the first attempt. */
        public int getAttemptCount() { return mAttemptCount; }
        @Nullable public Exception getLastException() { return mLastException; }
    }

    private final Request<?> mRequest;
    private final RequestContext mRequestContext;

    public NetworkContext(@Nonnull final Request<?> request, @Nonnull final RequestContext requestContext) {
        mRequest = request;
        mRequestContext = requestContext;
    }

    @Nonnull public Request<?> getRequest() { return mRequest; }
    @Nonnull public RequestContext getRequestContext() { return mRequestContext; }
}
