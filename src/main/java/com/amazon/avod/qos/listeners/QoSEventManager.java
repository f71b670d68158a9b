package com.amazon.avod.qos.listeners;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The QoS reporting of one content download (a user download or a cache fill): reports the
 * download's own events and, once bound, the events of its content session.
 */
public class QoSEventManager {
    private final CompositeSmoothStreamingEventReporter mSessionReporters;
    private final PlaybackEventReporter mEventReporter;
    private String mQosNote;

    /**
     * @param sessionReporters the reporters bound to the content session's events
     * @param eventReporter the reporter of the download's own events
     */
    QoSEventManager(@Nonnull final CompositeSmoothStreamingEventReporter sessionReporters,
            @Nonnull final PlaybackEventReporter eventReporter) {
        mSessionReporters = Preconditions.checkNotNull(sessionReporters, "sessionReporters");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
    }

    @Nonnull
    public PlaybackEventReporter getPlaybackEventReporter() {
        return mEventReporter;
    }

    /**
     * Sets the note sent with the errors this manager reports.
     */
    public void setQosNote(@Nullable final String qosNote) {
        mQosNote = qosNote;
    }

    /**
     * Reports that the content URLs of the download could not be fetched.
     *
     * @param isCacheSession true for a cache fill, false for a user download
     */
    public void reportErrorFetchingContentUrls(@Nonnull final ContentException exception, final boolean isCacheSession) {
        Preconditions.checkNotNull(exception, "exception");
        final String note = String.format("%s%s", isCacheSession ? "Cache" : "Download",
                mQosNote == null ? "" : ":" + mQosNote);
        mEventReporter.reportError(exception.getErrorCode().name(),
                String.valueOf(exception.getMessage()), note);
    }

    /**
     * Starts reporting the events of the content session.
     */
    public void bindListeners(@Nonnull final ContentSession contentSession, @Nonnull final ContentSessionType sessionType) {
        Preconditions.checkNotNull(contentSession, "contentSession");
        setContentSessionType(sessionType);
        mSessionReporters.bindForContentSession(contentSession.getEventDispatcher());
    }

    public void setContentSessionType(@Nonnull final ContentSessionType sessionType) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        mSessionReporters.setDeliveryType(sessionType.isDownload() ? DeliveryType.DOWNLOAD : DeliveryType.STREAMING);
    }

    /**
     * @param audioLanguage the language of the audio downloaded; null when unknown, which is not reported
     */
    public void setAudioLanguage(@Nullable final String audioLanguage) {
        if (audioLanguage != null) {
            mSessionReporters.setAudioLanguage(audioLanguage);
        }
    }

    /**
     * Stops reporting the events of the content session.
     */
    public void releaseListeners() {
        mSessionReporters.releaseAll();
    }
}
