/*
 * Builds one client context per download from its video specification and asks the reporter
 * factory for two reporters on that same context. The shared context is only null-checked, never
 * kept.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Makes the {@link QoSEventManager} of each content download.
 */
public class QoSEventManagerFactory {
    private final QosEventReporterFactory mReporterFactory;

    public QoSEventManagerFactory(@Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final QosEventReporterFactory reporterFactory) {
        Preconditions.checkNotNull(sharedContext, "sharedContext");
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
    }

    @Nonnull
    public QoSEventManager newQoSEventManager(@Nonnull final VideoSpecification videoSpecification) {
        final QosClientContext clientContext = QosClientContext.forContentDownload(
                Preconditions.checkNotNull(videoSpecification, "videoSpecification"));
        // Order matters here. The composite reporter becomes the session reporters bound to
        // content session events, and the simple one reports the download's own events.
        return new QoSEventManager(mReporterFactory.newQosEventReporter(clientContext),
                mReporterFactory.newSimpleQosEventReporter(clientContext));
    }
}
