/*
 * Sets up QoS reporting for one presentation. Initialize records the watch session ID, asks the
 * factory for a simple reporter built from that ID and the presentation's specification, and hooks
 * an interpreter to the presentation so its events reach that reporter. Both getters return null
 * until initialize has run, and a later initialize replaces both values.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.QoSVideoPlayerEventInterpreter;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Reports the QoS events of a presentation that plays without a content session (such as a
 * progressive download or an image): one playback reporter, fed by the presentation's own
 * listener callbacks.
 */
public class SimpleVideoPresentationEventReporter implements VideoPresentationEventReporter {
    private final QosEventReporterFactory mReporterFactory;
    /**
     * Assigned only in initialize, so it stays null until then; that is why the getter is marked
     * nullable.
     */
    private PlaybackEventReporter mPlaybackReporter;
    private String mUserWatchSessionId;

    @Inject
    public SimpleVideoPresentationEventReporter(@Nonnull final QosEventReporterFactory reporterFactory) {
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
    }

    @Override
    public void initialize(@Nonnull final VideoPresentation presentation, @Nonnull final String userWatchSessionId) {
        Preconditions.checkNotNull(presentation, "presentation");
        // The ID is checked and stored before the reporter is created, so a null ID throws before
        // any reporter exists.
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");
        mPlaybackReporter = mReporterFactory.newSimpleQosEventReporter(
                QosClientContext.forPlayback(userWatchSessionId, presentation.getSpecification()));
        // The interpreter is not stored here. It receives the newly created reporter and is
        // attached to the presentation by its own initialize, so it must run after
        // mPlaybackReporter is assigned.
        new QoSVideoPlayerEventInterpreter(mPlaybackReporter).initialize(presentation);
    }

    @Nullable
    @Override
    public PlaybackEventReporter getPlaybackReporter() {
        return mPlaybackReporter;
    }

    @Nullable
    @Override
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }
}
