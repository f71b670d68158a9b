package com.amazon.avod.qos;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.QoSVideoPlayerEventInterpreter;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Reports the QoS events of a streamed (Smooth Streaming or DASH) playback session: the playback
 * reporter fed by the presentation's listener callbacks, and the content management and
 * per-fragment reporters, which the session binds to its playback event transport and to its
 * content session's event dispatcher as they come up. {@link #releaseAll()} ends all reporting
 * when the session tears down.
 */
public class SmoothStreamingVideoPresentationEventReporter implements VideoPresentationEventReporter {
    private final QosEventReporterFactory mReporterFactory;
    private final PMETEventReporter mPMETEventReporter = new PMETEventReporter();
    private CompositeSmoothStreamingEventReporter mReporters;
    private String mUserWatchSessionId;

    @Inject
    public SmoothStreamingVideoPresentationEventReporter(@Nonnull final QosEventReporterFactory reporterFactory,
            @Nonnull final MediaSystemSharedContext sharedContext) {
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
        Preconditions.checkNotNull(sharedContext, "sharedContext");
    }

    @Override
    public void initialize(@Nonnull final VideoPresentation presentation, @Nonnull final String userWatchSessionId) {
        Preconditions.checkNotNull(presentation, "presentation");
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");
        mReporters = mReporterFactory.newQosEventReporter(
                QosClientContext.forPlayback(userWatchSessionId, presentation.getSpecification()));
        final PlaybackEventReporter playbackReporter = mReporters.getPlaybackEventReporter();
        if (playbackReporter != null) {
            new QoSVideoPlayerEventInterpreter(playbackReporter).initialize(presentation);
        }
    }

    @Nullable
    @Override
    public PlaybackEventReporter getPlaybackReporter() {
        return mReporters == null ? null : mReporters.getPlaybackEventReporter();
    }

    @Nullable
    @Override
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    /**
     * Starts reporting the playback events posted on the session's transport.
     */
    public void bindForPlayback(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        getReporters().bindForPlayback(Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport"));
    }

    /**
     * Starts reporting the content events of the session's content session.
     */
    public void bindForContentSession(@Nonnull final EventDispatcher eventDispatcher) {
        getReporters().bindForContentSession(Preconditions.checkNotNull(eventDispatcher, "eventDispatcher"));
    }

    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        getReporters().setDeliveryType(Preconditions.checkNotNull(deliveryType, "deliveryType"));
    }

    /**
     * @param audioLanguage the language now playing; null when it is not known, which is not reported.
     */
    public void setAudioLanguage(@Nullable final String audioLanguage) {
        if (audioLanguage != null) {
            getReporters().setAudioLanguage(audioLanguage);
        }
    }

    /**
     * Ends every reporter's work; nothing is reported after this.
     */
    public void releaseAll() {
        if (mReporters != null) {
            mReporters.releaseAll();
        }
    }

    @Nonnull
    public PMETEventReporter getPMETEventReporter() {
        return mPMETEventReporter;
    }

    @Nonnull
    private CompositeSmoothStreamingEventReporter getReporters() {
        return Preconditions.checkNotNull(mReporters, "initialize() must be called first");
    }
}
