/*
 * Read-only holder for the three retry numbers, filled by Jackson through the annotated
 * constructor; JSON fields other than jitter, modifier and max are skipped.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How the service wants failed reports retried: each delay (in seconds) is
 * min(max, (last delay + jitter) * modifier).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetryConfig {
    private final int mJitter;
    private final int mModifier;
    private final int mMax;

    /**
     * There are no range checks, so zero or negative values are kept exactly as the service sent
     * them.
     */
    @JsonCreator
    public RetryConfig(@JsonProperty("jitter") final int jitter, @JsonProperty("modifier") final int modifier,
            @JsonProperty("max") final int max) {
        mJitter = jitter;
        mModifier = modifier;
        mMax = max;
    }

    public int getJitter() {
        return mJitter;
    }

    public int getModifier() {
        return mModifier;
    }

    public int getMax() {
        return mMax;
    }
}
