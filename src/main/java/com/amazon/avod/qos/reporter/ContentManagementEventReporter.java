package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Implements event reporting for the content download phase.
 * </p>
 * <p>
 * This class should only be used internally by QosEventReporterFactory.
 * </p>
 * <p>
 * If the deliveryType is not {@link DeliveryType#DOWNLOAD}
 * then most of the events are ignored.
 * </p>
 */
public class ContentManagementEventReporter extends EventReporterBase {

    private static final String SLOW_FRAGMENT_DOWNLOAD_SUBTYPE = "SlowFragmentDownload";
    private static final String SLOW_FRAGMENT_DOWNLOAD_FORMAT  = "Fragment download took %d ms";
    private static final String INITIAL_LOAD_ABANDONED_NOTE    = "Initial load";

    /**
     * Percentage step used to gate the emitting of the AmountDownloaded metric.
     */
    private static final double AMOUNT_DOWNLOADED_REPORT_INTERVAL = 25;

    /**
     * A value to indicate that the ready to watch time has not been recorded yet.
     */
    private static final long UNINITIALIZED_TIME_VALUE = 0;

    /**
     * The start time is set only by the first reportDownloadStartMetrics call per session. Every
     * duration reported here is measured from that point.
     */
    private final DurationTimer mDownloadTimer = new DurationTimer();
    /**
     * 0 also means "not recorded". A measured ready-to-watch time of exactly 0 ms leaves this
     * looking unset, so the next sendReadyToWatchMetric call measures and reports again.
     */
    private long mReadyToWatchTime = UNINITIALIZED_TIME_VALUE;
    /**
     * The threshold rises by one step per report: 25, 50, 75, 100. It moves only one step per
     * call, so a jump from 10% to 80% reports once and leaves 50. The next call at 80% then
     * reports again.
     */
    private double mNextReportInterval = AMOUNT_DOWNLOADED_REPORT_INTERVAL;

    @Nonnull
    private final String mServerConfigVersion;

    /**
     * Constructor provided for QosEventReporterFactory
     * @param config The QoSConfig for the current environment
     * @param metricEventSender The class used to dispatch all reported QoS Events
     */
    public ContentManagementEventReporter(@Nonnull final QoSConfig config, @Nonnull final QoSMetricEventSender metricEventSender) {
        super(metricEventSender);

        // The version is read once here and reused for every DownloadSession metric this reporter
        // sends.
        mServerConfigVersion = config.getReportingConfigVersion();
    }

    /**
     * Indicates whether there is an audio track switch in progress
     *
     * @return true if audio track switching in progress
     */
    public boolean isAudioTrackSwitching() {
        return getReporterContext().isAudioTrackSwitching();
    }

    /**
     * Indicates whether there is an audio adaptation set switch in progress
     * @return true if there is adaptation set switching in progress
     */
    public boolean isAudioAdaptationSetSwitching() {
        return getReporterContext().isAudioAdaptationSetSwitching();
    }

    /**
     * Called when an audio track switch completes
     * @param newLanguage The audiotrack switched to
     * @param newAudioTrackId the id of the audio track switched to
     */
    public void handleAudioTrackSwitch(final String newLanguage, final String newAudioTrackId) {
        // Throws IllegalArgumentException when no track switch is in progress, before anything is
        // reported or cleared.
        Preconditions.checkArgument(isAudioTrackSwitching());

        final StreamSwitchContext streamSwitchContext = getReporterContext().getStreamSwitchContext();

        // The new track id in the note comes from the switch context. The newAudioTrackId argument
        // is passed on as the URL set id instead.
        final String note = String.format(Locale.US, "SwitchStream from: %s, audiotrackid: %s, to: %s, audiotrackid: %s",
                streamSwitchContext.getLanguage(), streamSwitchContext.getOldAudioTrackId(),
                newLanguage, streamSwitchContext.getNewAudioTrackId());

        reportStreamSwitch(TimeSpan.now(), note, newAudioTrackId);
        // The switch is cleared only after reporting, so an exception while reporting leaves it
        // marked as in progress.
        getReporterContext().finishAudioTrackSwitch();
    }

    /**
     * Called when an audio adaptation set switch completes
     * @param newAdaptationSetName the new adaptation set name
     * @param newQualityKbps the quality of the new adaptation set, measured in kbps
     */
    public void handleAudioAdaptationSetSwitch(final String newAdaptationSetName, final int newQualityKbps) {
        // Throws IllegalArgumentException when no adaptation set switch is in progress, so the
        // context values read below are present.
        Preconditions.checkArgument(isAudioAdaptationSetSwitching());

        final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext = getReporterContext().getAudioAdaptationSetSwitchContext();
        final String cause = audioAdaptationSetSwitchContext.getCause();
        final int oldQuality = audioAdaptationSetSwitchContext.getBitrate();
        final String oldAdaptationSetName = audioAdaptationSetSwitchContext.getAdaptationSetName();
        final String note = audioAdaptationSetSwitchContext.getStreamSelectionParams();

        // The QA log and the metric both use the old values read above, which must be captured
        // before line 174 clears the switch context.
        QALog.newQALog(QALog.QAEvent.PLAYBACK_AUDIO_BITRATE_CHANGED)
                .addMetric(QALog.QAMetric.CAUSE, cause)
                .addMetric(QALog.QAMetric.OLD_QUALITY, oldQuality)
                .addMetric(QALog.QAMetric.NEW_QUALITY, newQualityKbps)
                .addMetric(QALog.QAMetric.OLD_ADAPTATION_SET, oldAdaptationSetName)
                .addMetric(QALog.QAMetric.NEW_ADAPTATION_SET, newAdaptationSetName)
                .addMetric(QALog.QAMetric.NOTE, note)
                .send();

        final MetricsBuilder audioBitrateChangeMetric = getMetricsBuilder();
        audioBitrateChangeMetric
                .eventSubtype(cause)
                .fromBitrate(oldQuality)
                .fromAdaptationSet(oldAdaptationSetName)
                .toBitrate(newQualityKbps)
                .toAdaptationSet(newAdaptationSetName)
                .note(note);

        reportMetric(QoSMetric.AudioBitrateChange, audioBitrateChangeMetric);
        getReporterContext().finishAudioAdaptationSetSwitching();
    }

    /**
     * Reports the CDN switch info.
     * @param cdnName name of the new CDN
     * @param cdnHost host of the new CDN
     * @param cdnId id of the new CDN
     * @param reportComponentName component reporting the switch
     * @param cdnDetail details of the new CDN
     */
    public void reportCdnSwitch(final String cdnName, final String cdnHost, final String cdnId, final String reportComponentName, final String cdnDetail) {
        reportMetric(QOSEventName.CDNSwitch.name(), null, TimeSpan.now(), reportComponentName, null);
        
        // The session is reported before the new CDN info is set, so it is still attributed to the previous CDN.
        reportSession(TimeSpan.now());
        // The CDN info must be set after reportSession so the session is not attributed to the new
        // CDN.
        getReporterContext().setCdnInfo(cdnName, cdnHost, cdnId, cdnDetail);
    }

    /**
     * Called when the video playback bitrate is updated.
     * @param bitrateKbps bitrate
     */
    public void reportCurrentBitrateKbps (final long bitrateKbps) {
        getReporterContext().updateCurrentBitrateKbps(bitrateKbps);
    }

    /**
     * Called when the initial load is abandoned
     */
    public void reportInitialLoadAbandoned(final TimeSpan currentTime) {
        final MetricsBuilder cancelReason = getMetricsBuilder();
        // Measured from the download start time recorded by reportDownloadStartMetrics.
        cancelReason.eventDuration(mDownloadTimer.elapsedMillisUntil(currentTime)).note(INITIAL_LOAD_ABANDONED_NOTE);
        reportMetric(QoSMetric.DownloadCancelled, cancelReason);
    }

    /**
     * Called when a fragment reports as having taken too long to download
     */
    public void reportSlowFragmentDownload(final String scenarioName, final long timeTaken){
        final MetricsBuilder exceptionMetric = getMetricsBuilder();
        // Locale.US keeps %d in ASCII digits whatever the device locale is. Severity 4 is minor,
        // so onError's rule would not count this toward the error count. The scenario name goes
        // into the url field.
        exceptionMetric.errorMessage(String.format(Locale.US, SLOW_FRAGMENT_DOWNLOAD_FORMAT, timeTaken))
                .errorSeverity(QOSMetaData.ERROR_SEVERITY_LOW).eventDuration(timeTaken)
                .eventSubtype(SLOW_FRAGMENT_DOWNLOAD_SUBTYPE).url(scenarioName);
        reportMetric(QoSMetric.DownloadException, exceptionMetric);
    }

    /**
     * Called when a download error occurs
     * @param severity Severity of the error, e.g. 4 for minor, 2 for Major
     * @param errorCode An error code
     * @param message The error message
     * @param url The URL of the downloaded file
     */
    public void onError(final String errorCode, final String message, final int severity, final String url, final @Nullable String reportComponentName) {
        // Only errors of major severity or worse count towards the error count
        if (severity <= QOSMetaData.ERROR_SEVERITY_FATAL) {
            getReporterContext().incrementErrorCount();
        }

        final MetricsBuilder errorReported = getMetricsBuilder();
        // The URL goes into the note and the component name into the url field. message and url
        // may be null, as reportLowMemory passes null for both.
        errorReported.errorMessage(message).errorSeverity(severity).eventSubtype(errorCode)
                .note(url).url(reportComponentName);
        reportMetric(QoSMetric.DownloadException, errorReported, null != reportComponentName);
    }

    /**
     * This is for reporting the content store type.
     * @param contentStoreType The content store type
     */
    public void reportContentStoreEvent(@Nonnull final String contentStoreType) {
        Preconditions.checkNotNull(contentStoreType, "contentStoreType");
        final MetricsBuilder contentStoreInfo = getMetricsBuilder();
        contentStoreInfo.eventSubtype("ContentStoreType").note(contentStoreType);
        reportMetric(QoSMetric.Information, contentStoreInfo);
    }

    /**
     * Called when we actually initiate the download. Start events are only sent once per session.
     * @param paused Whether we were paused before the download was started.
     * @param downloadStartTime Time the download was initiated
     * @param urlSetId The new url set ID for logging
     */
    public void reportDownloadStartMetrics(final boolean paused, final TimeSpan downloadStartTime, final String urlSetId) {
        if (getReporterContext().getDownloadStarted()) {
            // Only send start download events once per session
            return;
        }

        // The flag is set before the metric is sent, so a failed send is not retried. Later calls
        // cannot move the timer's start time.
        getReporterContext().setDownloadStarted(true);
        mDownloadTimer.setStartTime(downloadStartTime);

        final String startType = paused ? "ResumeDownload" :
                "StartDownload";
        final MetricsBuilder startDownloadMetric = getMetricsBuilder()
                .eventSubtype(startType).note(urlSetId);
        reportMetric(QoSMetric.DownloadStart, startDownloadMetric);
    }

    /**
     * This is called when we have completed the download session
     * @param playbackBufferAvailableTime Indicate the time that the playback started
     * @param sessionEndTime Time the download actually finished
     * @param urlSetId The new url set ID for logging
     */
    public void reportDownloadSessionMetric(final TimeSpan playbackBufferAvailableTime, final TimeSpan sessionEndTime, final String urlSetId) {
        // Record the session end and beginning
        final MetricsBuilder sessionMeasurements = getMetricsBuilder();
        // sessionEndTime must be non-null. The sessionStartTime set here is a fallback, replaced
        // below when a playback buffer time is given.
        sessionMeasurements.sessionEndTime(sessionEndTime.getTotalMilliseconds())
                .sessionStartTime(-mDownloadTimer.elapsedMillisUntil(TimeSpan.ZERO))
                .downloadParameters(mServerConfigVersion).note(urlSetId);

        if (playbackBufferAvailableTime != null) {
            sessionMeasurements.sessionStartTime(playbackBufferAvailableTime.getTotalMilliseconds());
        }

        // The ready-to-watch time is included only if sendReadyToWatchMetric has recorded a
        // nonzero value.
        if (mReadyToWatchTime != UNINITIALIZED_TIME_VALUE) {
            sessionMeasurements.playbackBufferFullTimeSec(mReadyToWatchTime);
        }
        reportMetric(QoSMetric.DownloadSession, sessionMeasurements);
    }

    /**
     * Logs the time required to send playback data to the player
     * @param bufferingTime The time that the player had started playback
     */
    public void sendReadyToWatchMetric(final TimeSpan bufferingTime) {
        // Only send Ready To Watch metric once per session
        if (mReadyToWatchTime != UNINITIALIZED_TIME_VALUE) {
            return;
        }

        // Measured from the download start time.
        mReadyToWatchTime = mDownloadTimer.elapsedMillisUntil(bufferingTime);

        final MetricsBuilder readyToWatch = getMetricsBuilder();
        readyToWatch.eventDuration(mReadyToWatchTime);
        reportMetric(QoSMetric.ReadyToWatch, readyToWatch);
    }

    /**
     * Logs the download time
     * @param downloadEndTime The current time
     * @param url The URL that the download completed for
     * @param success true if the download was actually complete
     */
    public void reportDownloadFinished(final TimeSpan downloadEndTime, final String url, final boolean success) {
        final MetricsBuilder downloadCompletion = getMetricsBuilder();
        // The duration is measured from the download start time whether or not the download
        // succeeded. success only selects the subtype.
        downloadCompletion.eventDuration(mDownloadTimer.elapsedMillisUntil(downloadEndTime)).note(url);
        if (success) {
            downloadCompletion.eventSubtype("DownloadComplete");
        } else {
            downloadCompletion.eventSubtype("DownloadInComplete");
        }
        reportMetric(QoSMetric.DownloadCompletion, downloadCompletion);
    }

    /**
     * Reports cancellation if the download was not finished already
     */
    public void reportDownloadCancelled() {
        if (!isDownloadComplete() && isDeliveryTypeDownload()) {
            // Only log DownloadCancelled if the download is not completed
            reportMetric(QoSMetric.DownloadCancelled, getMetricsBuilder());
        }
    }

    /**
     * Reports a pause if the download was not finished already
     */
    public void reportDownloadPaused() {
        if (!isDownloadComplete() && isDeliveryTypeDownload()) {
            // Only log DownloadPaused if the download is not completed
            reportMetric(QoSMetric.DownloadPaused, getMetricsBuilder());
        }
    }

    /**
     * Logs the download percentage metrics when the interval has been reached
     * @param downloadPercentage The current download percentage
     */
    public void reportDownloadProgress(final int downloadPercentage) {
        // The percentage is stored on every call, for any delivery type. A value outside 0..100 is
        // not stored but still reaches the check below. For example, 150 still reports once and
        // moves the threshold up one step.
        setDownloadPercentage(downloadPercentage);

        // The threshold only advances for DOWNLOAD delivery, so other delivery types never emit
        // AmountDownloaded.
        if (downloadPercentage >= mNextReportInterval && isDeliveryTypeDownload()) {
            mNextReportInterval += AMOUNT_DOWNLOADED_REPORT_INTERVAL;

            reportMetric(QoSMetric.AmountDownloaded, getMetricsBuilder());
        }
    }

    /**
     * Logs a stream switch that has completed (for audio track switch, for example)
     * @param streamSwitchTime duration of the stream switch, in milliseconds
     * @param switchNote Note to be added to the metric
     * @param newUrlSetId specifies the URL Set ID with which the playback event will be logged
     */
    public void reportStreamSwitch(final TimeSpan streamSwitchTime, final String switchNote, final String newUrlSetId) {
        final MetricsBuilder streamSwitch = getMetricsBuilder();
        // A null streamSwitchTime gives a null duration instead of throwing.
        streamSwitch.eventDuration(streamSwitchTime != null ? streamSwitchTime.getTotalMilliseconds() : null)
                .note(switchNote).newUrlSetId(newUrlSetId)
                .sourceEventType(QOSEventName.MultiTrackAudio.name());
        reportMetric(QoSMetric.StreamSwitch, streamSwitch);
    }

    /**
     * Logs WAN usage
     * @param wanTimecode The playback timecode (not valid for downloads)
     * @param wanUri The URI of the data that was downloaded, for logging
     */
    public void reportWanUsage(final int wanTimecode, final String wanUri) {
        final MetricsBuilder streamingBitrateChange = getMetricsBuilder();
        streamingBitrateChange.note(wanUri).fromTimecode(wanTimecode);
        reportMetric(QoSMetric.StreamingBitrateChange, streamingBitrateChange);
    }

    /**
     * Reports low memory as a minor download error.
     */
    @Override
    public void reportLowMemory() {
        // Severity 4 is above the major threshold of 2, so low memory never increments the error
        // count.
        onError("LowMemory", null, QOSMetaData.ERROR_SEVERITY_LOW, null, null);
    }

    public void setDownloadPercentage(final float percentage) {
        // Written as a negation so NaN is also rejected, because every comparison with NaN is
        // false.
        if (!(percentage >= 0 && percentage <= 100)) {
            DLog.warnf("Qos got an unexpected error percentage %s, ignoring", percentage);
        } else {
            getReporterContext().setDownloadPercentage(percentage);
        }
    }

    private boolean isDeliveryTypeDownload() {
        return getReporterContext().getDeliveryType() == DeliveryType.DOWNLOAD;
    }

    boolean isDownloadComplete() {
        // Exact equality: 99.9 is not complete, so only a stored value of exactly 100 suppresses
        // the cancel and pause metrics.
        return getReporterContext().getDownloadPercentage() == 100;
    }

}
