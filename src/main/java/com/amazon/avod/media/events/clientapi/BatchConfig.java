package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How the service wants events batched: at most depth events a report, at least every period
 * milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchConfig {
    private final int mDepth;
    private final long mPeriod;

    @JsonCreator
    public BatchConfig(@JsonProperty("depth") final int depth, @JsonProperty("period") final long period) {
        mDepth = depth;
        mPeriod = period;
    }

    public int getDepth() {
        return mDepth;
    }

    public long getPeriod() {
        return mPeriod;
    }
}
