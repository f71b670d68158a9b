/*
 * Gives reporters a shared reportMetric(MetricsBuilder) that sends the builder's metric through a
 * QoS event sender, tagged with the application session id from a common metrics context.
 * Subclasses that supply both objects can rely on it. The no-argument constructor leaves both
 * null, so those subclasses must override it or a call throws.
 */
package com.amazon.avod.playback;

import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the reporters that send their metrics themselves through a {@link QoSMetricEventSender}.
 * Reporters that hand every call on to another reporter use the no-argument constructor.
 */
public abstract class PlaybackEventReporterBase implements PlaybackEventReporter {
    /**
     * Both fields are null together or set together; the two constructors allow no other
     * combination.
     */
    @Nullable protected final QosCommonMetricsContext mCommonMetricsContext;
    @Nullable protected final QoSMetricEventSender mQoSMetricEventSender;

    protected PlaybackEventReporterBase() {
        mCommonMetricsContext = null;
        mQoSMetricEventSender = null;
    }

    protected PlaybackEventReporterBase(@Nonnull final QosCommonMetricsContext commonMetricsContext,
            @Nonnull final QoSMetricEventSender sender) {
        mCommonMetricsContext = Preconditions.checkNotNull(commonMetricsContext, "commonMetricsContext");
        mQoSMetricEventSender = Preconditions.checkNotNull(sender, "sender");
    }

    @Override
    public void reportMetric(@Nonnull final MetricsBuilder builder) {
        Preconditions.checkNotNull(builder, "builder");
        // Throws IllegalStateException for reporters built with no sender; since the fields are
        // set together, this also guards the context used below.
        Preconditions.checkState(mQoSMetricEventSender != null, "this reporter has no sender");
        // Builds the metric only to read its event type, which the sender takes as a separate
        // argument; a null type is rejected next with a NullPointerException.
        final String eventType = builder.build().getEventType();
        mQoSMetricEventSender.send(Preconditions.checkNotNull(eventType, "eventType"),
                mCommonMetricsContext.getApplicationSessionId(), builder);
    }
}
