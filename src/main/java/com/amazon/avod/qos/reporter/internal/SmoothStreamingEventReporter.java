package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The per-fragment reporter of a streamed session; it sends through the session's shared {@link ReporterContext}
 * (given by {@link #initialize}).
 */
public class SmoothStreamingEventReporter extends EventReporterBase implements SmoothStreamingReporter {
    private final QoSConfig mConfig;
    private final MediaSystemSharedContext mContext;

    public SmoothStreamingEventReporter(@Nonnull final QoSConfig config, @Nonnull final QoSMetricEventSender sender,
            @Nonnull final MediaSystemSharedContext context) {
        super(sender);
        mConfig = Preconditions.checkNotNull(config, "config");
        mContext = Preconditions.checkNotNull(context, "context");
    }
}
