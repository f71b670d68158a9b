// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): how a whole request is retried
// when its response handler fails, and how long to wait between tries.
package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

public final class RequestStrategy {
    private final SimpleRetryPolicy mRetryPolicy;
    private final ExponentialBackoffPolicy mBackoffPolicy;

    private RequestStrategy(final Builder b) {
        mRetryPolicy = b.mRetryPolicy;
        mBackoffPolicy = b.mBackoffPolicy;
    }

    @Nonnull public static Builder builder() { return new Builder(); }
    @Nonnull public SimpleRetryPolicy getRetryPolicy() { return mRetryPolicy; }
    @Nonnull public ExponentialBackoffPolicy getBackoffPolicy() { return mBackoffPolicy; }

    public static final class Builder {
        private SimpleRetryPolicy mRetryPolicy =
                new SimpleRetryPolicy(1, SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS, ImmutableSet.<Class<? extends Exception>>of());
        private ExponentialBackoffPolicy mBackoffPolicy = new ExponentialBackoffPolicy(0, 1.0, 0);

        public Builder setRetryPolicy(@Nonnull final SimpleRetryPolicy policy) {
            mRetryPolicy = policy;
            return this;
        }

        public Builder setBackoffPolicy(@Nonnull final ExponentialBackoffPolicy policy) {
            mBackoffPolicy = policy;
            return this;
        }

        @Nonnull public RequestStrategy build() { return new RequestStrategy(this); }
    }
}
