/*
 * Holds the bootstrap reply as an immutable object that Jackson fills through its nested Builder.
 * The JsonPOJOBuilder setting with an empty prefix makes the JSON properties appInstanceId,
 * batching and retry bind to the builder methods of the same names, after which build() copies the
 * three values into the final fields. Unknown JSON properties are ignored, and a property absent
 * from the reply leaves its field null.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Configuration returned by the Aloysius bootstrap endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BootstrapConfig.Builder.class)
public class BootstrapConfig {
    private final String mAppInstanceId;
    private final BatchConfig mBatching;
    private final RetryConfig mRetry;

    private BootstrapConfig(final Builder builder) {
        mAppInstanceId = builder.mAppInstanceId;
        mBatching = builder.mBatchConfig;
        mRetry = builder.mRetryConfig;
    }

    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public BatchConfig getBatching() {
        return mBatching;
    }

    public RetryConfig getRetry() {
        return mRetry;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String mAppInstanceId;
        private BatchConfig mBatchConfig;
        private RetryConfig mRetryConfig;

        /**
         * Rejects an explicit null, so a JSON null for this property fails deserialization, while
         * a missing property never calls this method.
         */
        public Builder appInstanceId(@Nonnull final String appInstanceId) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            return this;
        }

        public Builder batching(@Nonnull final BatchConfig batchConfig) {
            mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
            return this;
        }

        public Builder retry(@Nonnull final RetryConfig retryConfig) {
            mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
            return this;
        }

        /**
         * Performs no completeness check; any field never set stays null in the result.
         */
        public BootstrapConfig build() {
            return new BootstrapConfig(this);
        }
    }
}
