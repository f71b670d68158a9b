// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): how one network exchange is retried
// on a network failure, and its time limits.
package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;

import javax.annotation.Nonnull;

public final class NetworkStrategy {
    private final SimpleRetryPolicy mRetryPolicy;
    private final SimpleTimeoutPolicy mTimeoutPolicy;

    private NetworkStrategy(final Builder b) {
        mRetryPolicy = b.mRetryPolicy;
        mTimeoutPolicy = b.mTimeoutPolicy;
    }

    @Nonnull public static Builder builder() { return new Builder(); }
    @Nonnull public SimpleRetryPolicy getRetryPolicy() { return mRetryPolicy; }
    @Nonnull public SimpleTimeoutPolicy getTimeoutPolicy() { return mTimeoutPolicy; }

    public static final class Builder {
        private SimpleRetryPolicy mRetryPolicy = new SimpleRetryPolicy(3, SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS,
                Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
        private SimpleTimeoutPolicy mTimeoutPolicy = new SimpleTimeoutPolicy(10_000, 10_000, 30_000);

        public Builder setRetryPolicy(@Nonnull final SimpleRetryPolicy policy) {
            mRetryPolicy = policy;
            return this;
        }

        public Builder setTimeoutPolicy(@Nonnull final SimpleTimeoutPolicy policy) {
            mTimeoutPolicy = policy;
            return this;
        }

        @Nonnull public NetworkStrategy build() { return new NetworkStrategy(this); }
    }
}
