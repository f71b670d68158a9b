package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * The service's answer to a report: new batching and retry settings, either of which may be
 * absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig {
    private final BatchConfig mBatching;
    private final RetryConfig mRetry;

    @JsonCreator
    public UpdateConfig(@JsonProperty("batching") @Nullable final BatchConfig batching,
            @JsonProperty("retry") @Nullable final RetryConfig retry) {
        mBatching = batching;
        mRetry = retry;
    }

    @Nullable
    public BatchConfig getBatching() {
        return mBatching;
    }

    @Nullable
    public RetryConfig getRetry() {
        return mRetry;
    }
}
