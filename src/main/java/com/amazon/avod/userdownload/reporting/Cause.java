package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * A reason for an operation on a download, reported with the operation's QoS event and metric.
 */
public interface Cause extends MetricParameter {
    /**
     * @return "Operation:Cause", the note of the QoS event
     */
    @Nonnull
    String getCauseMessage();

    /**
     * @return the QoS event subtype of the operation
     */
    @Nonnull
    String getEventSubType();
}
