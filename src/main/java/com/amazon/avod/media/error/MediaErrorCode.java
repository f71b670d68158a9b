package com.amazon.avod.media.error;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * An error code that the media framework shows to its callers: a name, a number and the text
 * reported to metrics.
 */
public interface MediaErrorCode extends MetricParameter {
    @Nonnull
    String getName();

    int getNumber();
}
