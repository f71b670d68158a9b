package com.amazon.avod.qos.reporter;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.BatteryInfo;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.sequence.AbstractIntSequence;
import com.amazon.avod.util.sequence.ArithmeticIntSequence;
import com.amazon.avod.util.sequence.CompositeIntSequence;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.amazon.avod.util.sequence.ExponentialSequence;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This guy has some general functions for capturing Playback Events. It is suppose to be used for common things a Player would want to report.
 * The file has a top section of general use functions and then a bottom section of private functions.
 */
public class PlaybackEventReporter extends EventReporterBase implements com.amazon.avod.playback.PlaybackEventReporter {

    static final String NO_RUNNING_WEBLAB = "NoRunningWeblab";
    /**
     * This flag is static, so every reporter in the process shares it. Because the check at the
     * first-playback metric uses compareAndSet, exactly one PlaybackStart across all instances and
     * threads wins the true value and sends FirstPlaybackAfterStartup.
     */
    static AtomicBoolean sIsFirstSession = new AtomicBoolean(true);
    private final PlatformMetricsEventSender mPlatformMetricsSender;
    private final EventThrottle mPlaybackSessionThrottle;
    /**
     * The FPS throttle is its own instance, separate from the low-performance throttle, so low-FPS
     * and dropped-frame events never use up each other's allowance, even when they share the same
     * sequence settings.
     */
    private final EventThrottle mFpsEventThrottle = new EventThrottle(new ExponentialSequence(15, 2, 300));
    /**
     * This throttle is counted in minutes. The exponential sequence is followed by an arithmetic
     * one whose bound is Integer.MAX_VALUE, so the sequence does not end during a session.
     */
    private final EventThrottle mAmountStreamedThrottle = new EventThrottle(new CompositeIntSequence(Lists.newArrayList((AbstractIntSequence)
            new ExponentialSequence(1,2,15), new ArithmeticIntSequence(15, 15, Integer.MAX_VALUE))), TimeUnit.MINUTES);
    private final EventThrottle mLowPerformanceEventThrottle;
    private final DeviceResources mDeviceResources;
    private final Provider<BatteryInfo> mBatteryInfoProvider;
    private final MediaSystemSharedContext mContext;
    private DataRate mBitrate = null;
    private final ExternalDevices mExternalDevices;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final PlaybackConfig mPlaybackConfig;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * The constructor is package-private. Every dependency is null-checked here, so the rest of
     * the class reads these fields without further checks.
     */
    PlaybackEventReporter(@Nonnull final QoSConfig config,
                          @Nonnull final QoSMetricEventSender eventSender,
                          @Nonnull final PlatformMetricsEventSender platformMetricsSender,
                          @Nonnull final ExternalDevices externalDevices,
                          @Nonnull final Provider<BatteryInfo> batteryInfoProvider,
                          @Nonnull final DeviceResources deviceResources,
                          @Nonnull final MediaSystemSharedContext context,
                          @Nonnull final PlaybackConfig playbackConfig,
                          @Nonnull final NetworkConnectionManager networkConnectionManager,
                          @Nonnull final PlaybackPmetMetricReporter pmetReporter) {
        // Java requires super(...) to be the first statement, so eventSender reaches the base
        // class before the null check on the next lines runs.
        super(eventSender);
        // config is only read inside this constructor and is not kept. eventSender is checked here
        // but stored by the base class.
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(eventSender, "sender");
        mExternalDevices = Preconditions.checkNotNull(externalDevices, "externalDevices");
        mBatteryInfoProvider = Preconditions.checkNotNull(batteryInfoProvider, "batteryInfoProvider");
        mPlatformMetricsSender = Preconditions.checkNotNull(platformMetricsSender, "platformMetricsSender");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mContext = Preconditions.checkNotNull(context, "context");

        // The interval is converted to whole minutes to match the MINUTES unit that the session
        // throttle is built with.
        final int playbackSessionSpacing = config.getIntervalBetweenPlaybackSessionUploads().getTotalMinutes();
        //The ConstantIntSequence will just return playbackSessionSpacing, so the session is only reported every playbackSessionSpacing minutes.
        mPlaybackSessionThrottle = new EventThrottle(new ConstantIntSequence(playbackSessionSpacing), TimeUnit.MINUTES);

        final AbstractIntSequence performanceThrottle;
        if (config.shouldThrottlePerformanceEvents()) {
            performanceThrottle = new ExponentialSequence(15, 2, 300);
        } else {
            // With throttling turned off, the spacing is a constant 0, so every low-performance
            // report passes shouldSendEvent.
            performanceThrottle = new ConstantIntSequence(0);
        }
        mLowPerformanceEventThrottle = new EventThrottle(performanceThrottle);

        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");

        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(pmetReporter, "playbackPmetMetricReporter");
    }

    PlaybackEventReporter(@Nonnull final QoSConfig config,
                          @Nonnull final QoSMetricEventSender eventSender,
                          @Nonnull final PlatformMetricsEventSender platformMetricsSender,
                          @Nonnull final ExternalDevices externalDevices,
                          @Nonnull final Provider<BatteryInfo> batteryInfoProvider,
                          @Nonnull final DeviceResources deviceResources,
                          @Nonnull final MediaSystemSharedContext context) {
        // This constructor fills playback config, network manager and PMET reporter from their
        // singletons. Tests can use the longer constructor to pass their own.
        this(config, eventSender, platformMetricsSender, externalDevices, batteryInfoProvider, deviceResources, context, PlaybackConfig.getInstance(), NetworkConnectionManager.getInstance(), PlaybackPmetMetricReporter.getInstance());
    }

    /**
     * Start AudioTrackSwitchContext
     * @param src source location
     * @param srcValue source value
     * @param toAudioTrack destination value
     * @param note optional, comma separated note after json trailing.
     */
    public void handleAudioTrackSwitchStart(String src, String srcValue, String toAudioTrack, String note) {
        StreamSwitchContext switchContext = new StreamSwitchContext(src, srcValue, toAudioTrack, note);
        getReporterContext().startAudioTrackSwitching(switchContext);
        // The audio language is set to the source value at the moment the switch starts.
        getReporterContext().setAudioLanguage(srcValue);
        // The switch is reported right away with the current time as its timestamp and the source
        // value as the final field.
        reportMetric(QOSEventName.MultiTrackAudio.name(), null, TimeSpan.now(), switchContext.toString(), srcValue);
    }

    public void handleAudioAdaptationSetSwitchStart(final String cause, final int newBitrate, final String newAdaptationSetName, final String streamSelectionParams) {
        getReporterContext().startAudioAdaptationSetSwitching(
                new AudioAdaptationSetSwitchContext(cause, newBitrate, newAdaptationSetName, streamSelectionParams));
    }

    /**
     * Marks playback as started and starts the synthetic START timed event.
     *
     * @param reportTimeStamp The time stamp of when this report is made.
     * @param playbackTimeStamp The time stamp of the actual playback video.
     */
    public void onMediaPlayerStart(final TimeSpan reportTimeStamp, final TimeSpan playbackTimeStamp) {
        getReporterContext().setPlaybackStarted(true);
        getReporterContext().timedEventStart(ReporterContext.TimedEventType.START, reportTimeStamp, playbackTimeStamp);
    }

    /**
     * Records the playback authority information.
     * @param authorityScheme The authority scheme used for the current playback session.
     */
    public void onPlaybackAuthorityDetermined(final String authorityScheme) {
        getReporterContext().setPlaybackAuthorityInfo(authorityScheme);
    }

    /**
     * Send QoS metrics for a PLAY event.
     *
     * @param reportTimeStamp The time stamp of when this report is made.
     * @param playbackTimeStamp The time stamp of the actual playback video.
     */
    public void onPlay(final TimeSpan reportTimeStamp, final TimeSpan playbackTimeStamp) {
        // PLAY has no end call of its own. Resuming only closes the PAUSE event that onPause
        // opened, and the PLAY event opened at playback start keeps running.
        getReporterContext().timedEventEnd(ReporterContext.TimedEventType.PAUSE, reportTimeStamp, playbackTimeStamp);
    }
    /**
     * Send QoS metrics for a PAUSE event.
     * @param reportTimeStamp The time stamp of when this report is made.
     * @param playbackTimeStamp The time stamp of the actual playback video.
     */
    public void onPause(final TimeSpan reportTimeStamp, final TimeSpan playbackTimeStamp) {
        // This PAUSE event stays open until onPlay ends it.
        getReporterContext().timedEventStart(ReporterContext.TimedEventType.PAUSE, reportTimeStamp, playbackTimeStamp);
    }

    /**
     * Track a status change in hdmi cable
     *
     * @param hdmiConnected Whether we are connected to HDMI (true) or not (false)
     * @param playbackTimeStamp The time stamp of the actual playback media. (Not related to mediaStartTime value.)
     */
    public void onHdmiStatusChange(final boolean hdmiConnected, final TimeSpan playbackTimeStamp) {
        if (hdmiConnected) {
            // HDMI and Dolby Digital events pass no report timestamp, only a playback timestamp.
            getReporterContext().timedEventStart(ReporterContext.TimedEventType.HDMI, null, playbackTimeStamp);
        } else {
            getReporterContext().timedEventEnd(ReporterContext.TimedEventType.HDMI, null, playbackTimeStamp);
        }
    }

    /**
     * Call this as early as possible, as soon as we know the initial playback index sent to the backend.
     */
    public void onInitialPlaybackIndex(final long playbackIndexSeconds) {
        getReporterContext().setInitialPlaybackIndexSeconds(playbackIndexSeconds);
    }

    /**
     * Call this as early as possible, as soon as we know the last played position when stopping playback.
     */
    public void onPlaybackIndex(final long playbackIndexSeconds) {
        getReporterContext().setFinalPlaybackIndexSeconds(playbackIndexSeconds);
    }

    public void onPlaybackStart (
            final TimeSpan reportTimeStamp,
            final TimeSpan playbackTimeStamp,
            @Nullable final String startTimeNote,
            @Nullable final DeviceCapability capability,
            @Nonnull final String deviceDescriptionPerSchemeJson,
            @Nonnull final String rendererSchemeHost,
            @Nonnull final String rendererSchemeName,
            @Nullable final String settingsId,
            @Nonnull final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext) {

        // Both FourCC values are passed as null, and null values are left out of the start note.
        onPlaybackStart(reportTimeStamp, playbackTimeStamp, startTimeNote, capability, deviceDescriptionPerSchemeJson, rendererSchemeHost,
                rendererSchemeName, settingsId, audioAdaptationSetSwitchContext, null, null);
    }


    public void onPlaybackStart (final TimeSpan reportTimeStamp,
                                 final TimeSpan playbackTimeStamp,
                                 @Nullable final String startTimeNote,
                                 @Nullable final DeviceCapability capability,
                                 @Nonnull final String deviceDescriptionPerSchemeJson,
                                 @Nonnull final String rendererSchemeHost,
                                 @Nonnull final String rendererSchemeName,
                                 @Nullable final String settingsId,
                                 @Nonnull final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext,
                                 @Nullable final String videoFourCC,
                                 @Nullable final String audioFourCC) {
        final MetricsBuilder builder = getMetricsBuilder();
        final TimeSpan prepareTime = getReporterContext().timedEventEnd(ReporterContext.TimedEventType.START, reportTimeStamp, playbackTimeStamp);
        // When the START event gives back no duration, none of the start metrics below are sent.
        // The PLAY event and both throttles after this block still start either way.
        if (prepareTime != null) {
            final JSONObject note = new JSONObject();
            // A single try wraps every note field. A JSONException stops adding the remaining
            // fields, but the partly filled note is still sent with PlaybackStart.
            try {
                if (startTimeNote != null) {
                    note.put("startTimeNote", startTimeNote);
                }
                if (capability != null) {
                    note
                    .put("coreFreq", capability.getCoreFrequency())
                    .put("hwAccl", capability.getHardwareAcceleration())
                    .put("neon", capability.getNeonSupport())
                    .put("cores", capability.getNumberOfCores());
                }

                final String btStr = getBluetoothNote();
                if (btStr != null) {
                    note.put("bluetooth", btStr);
                }
                final NetworkType networkType = mNetworkConnectionManager.getNetworkInfo().getNetworkType();
                final Optional<StreamingConnectionSetting> setting = mPlaybackConfig.getStreamingQualityForNetwork(networkType);
                if (setting.isPresent()) {
                    note.put("streamingQualityPref", setting.get().toString());
                }
                mDeviceResources.appendMemoryInformationToJsonObject(note);
                try {
                    note.put("rendererInfo", new JSONArray(deviceDescriptionPerSchemeJson));
                } catch (JSONException ex) {
                    // The device description may arrive as a plain string instead of a JSON array.
                    // In that case we represent it as a String in JSON, so the exception does not
                    // terminate the entire playback event.
                    note.put("rendererInfo", deviceDescriptionPerSchemeJson);
                }

                final BatteryInfo batteryInfo = mBatteryInfoProvider.get();
                if (batteryInfo != null) {
                    final JSONObject json = new JSONObject();
                    addBatteryInfoToJson(json, batteryInfo);
                    note.put("battery", json);
                    // The start-of-playback battery snapshot is kept so onPlaybackStop can compute
                    // levelDrop against it.
                    getReporterContext().setBatteryInfo(batteryInfo);
                }
                if (videoFourCC != null) {
                   note.put("videoFourCC", videoFourCC);
                }

                if (audioFourCC != null) {
                    note.put("audioFourCC", audioFourCC);
                }
            } catch (JSONException e) {
                DLog.errorf("Could not create Json");
            }

            builder.eventDuration(prepareTime.getTotalMilliseconds())
                    .note(note.toString())
                    .eventSubtype(getReporterContext().getPlaybackType());

            if (settingsId != null) {
                builder.playbackSettingsId(settingsId);
                // The settings id is also stored in the reporter context so later session metrics
                // can carry it.
                getReporterContext().setHeuristicsSettingsId(settingsId);
            }

            reportMetric(QoSMetric.PlaybackStart, builder);

            // Only on the first playback after app startup, report an anonymous metric with event subtype "FirstPlaybackAfterStartup".
            if (sIsFirstSession.compareAndSet(true, false)) {
                reportMetric(QoSMetric.Information, getMetricsBuilder().eventSubtype("FirstPlaybackAfterStartup"));
            }

            // Report a string of all running weblabs to make debugging easier later.
            reportMetric(QoSMetric.Information, getMetricsBuilder()
                    .eventSubtype("Weblab")
                    .note(getWeblabInformation(ExperimentManager.getInstance(),
                            ActiveWeblabs.getClientSdkWeblabs(),
                            mContext.getDeviceIdentity().getDeviceTypeId())));

            // Report the renderer scheme.
            reportMetric(QoSMetric.Information, getMetricsBuilder()
                    .eventSubtype("RendererScheme")
                    .note(String.format("%s|%s", rendererSchemeHost, rendererSchemeName)));

            // Report display info
            reportMetric(QoSMetric.Information, getMetricsBuilder()
                    .eventSubtype("DisplayInfo")
                    .note(mContext.getDisplayInfo()));

            // Then we report the media quality.
            reportMetric(QoSMetric.Information, getMetricsBuilder()
                    .eventSubtype("MediaQuality")
                    .note(mPlaybackConfig.getStreamingQuality().getMediaQuality().name()));

            final String cause = audioAdaptationSetSwitchContext.getCause();
            final int newBitrate = audioAdaptationSetSwitchContext.getBitrate();
            final String newAdaptationSetName = audioAdaptationSetSwitchContext.getAdaptationSetName();
            final String streamSelectionParams = audioAdaptationSetSwitchContext.getStreamSelectionParams();
            QALog.newQALog(QALog.QAEvent.PLAYBACK_AUDIO_BITRATE_CHANGED)
                    .addMetric(QALog.QAMetric.CAUSE, cause)
                    .addMetric(QALog.QAMetric.NEW_QUALITY, newBitrate)
                    .addMetric(QALog.QAMetric.NEW_ADAPTATION_SET, newAdaptationSetName)
                    .addMetric(QALog.QAMetric.NOTE, streamSelectionParams)
                    .send();
            // At playback start there is no earlier audio stream, so the from-side of this
            // AudioBitrateChange is sent as bitrate 0 and an empty adaptation set.
            reportMetric(QoSMetric.AudioBitrateChange, getMetricsBuilder()
                    .eventSubtype(cause)
                    .fromBitrate(0)
                    .toBitrate(newBitrate)
                    .fromAdaptationSet("")
                    .toAdaptationSet(newAdaptationSetName)
                    .note(streamSelectionParams));

        }
        // On playback start, press on by starting the play event (but not sending event)
        // this allows us to report play time durations, even after playback starts.
        getReporterContext().timedEventStart(ReporterContext.TimedEventType.PLAY, reportTimeStamp, playbackTimeStamp);

        // Important: Start the throttles. If we do not resume the event throttles, than
        //  we will not be able to send any events.
        mAmountStreamedThrottle.onEvent();
        // Only the amount-streamed and session throttles are started here. The FPS and
        // low-performance throttles are left as built.
        mPlaybackSessionThrottle.onEvent();
    }

    /**
     * Generates a string to represent loaded weblab information.
     * Note: Each weblab name and treatment are joined with ":", and weblabs are separated by ",".
     *
     * @return "NoRunningWeblab" if no weblabs informations are loaded.
     */
    @Nonnull
    final String getWeblabInformation(@Nonnull final ExperimentManager experimentManager,
                                      @Nonnull final ImmutableMap<String, MobileWeblab> clientSdkWeblabs,
                                      @Nonnull final String deviceTypeId) {
        Preconditions.checkNotNull(experimentManager, "experimentManager");
        Preconditions.checkNotNull(clientSdkWeblabs, "clientSdkWeblabs");
        Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");

        final StringBuilder weblabInformation = new StringBuilder();
        for (Experiment experiment : experimentManager.getDeviceRelevantRunningExperiments(deviceTypeId)) {
            final String weblabName = PlaybackWeblabs.getFeatureNameForQosTagging(experiment.getName());
            // Experiments with no QoS tagging name are left out of the string entirely.
            if (weblabName != null) {
                weblabInformation.append(weblabName)
                        .append(":")
                        .append(experiment.getTreatment())
                        .append(",");
            }
        }
        weblabInformation.append(ActiveWeblabs.getRunningExperimentsString(clientSdkWeblabs));
        if (weblabInformation.length() > 0) {
            // Each tagged experiment is appended as "name:treatment,", and the client SDK string
            // is appended after that. The final character is then dropped whatever it is. When the
            // SDK string adds nothing, "A:T1,B:C," becomes "A:T1,B:C". An empty builder is left
            // alone here, so deleteCharAt never runs on length 0.
            weblabInformation.deleteCharAt(weblabInformation.length() - 1);
        }
        final String result = weblabInformation.toString();
        // An empty result is replaced with NoRunningWeblab, so the Weblab note is never an empty
        // string.
        return (result.isEmpty()) ? NO_RUNNING_WEBLAB : result;
    }

    /**
     * Report a summarized metric of our playback so far.
     * This will be throttled by an EventThrottle.
     *
     * @param playbackTimeStamp The time stamp of the actual playback media. (Not related to mediaStartTime value.)
     */
    public void onPlaybackUpdate(final TimeSpan playbackTimeStamp) {
        if (mAmountStreamedThrottle.shouldSendEvent()) {
            // onEvent is called before the metric is built, so the next spacing starts from this
            // send even if building the note fails.
            mAmountStreamedThrottle.onEvent();
            final MetricsBuilder builder = getMetricsBuilder();
            builder.millisecondsStreamed(getReporterContext().getPlayedDuration(playbackTimeStamp));
            final JSONObject json = new JSONObject();
            try {
                final String btStr = getBluetoothNote();
                if (btStr != null) {
                    json.put("bluetooth", btStr);
                }
                mDeviceResources.appendMemoryInformationToJsonObject(json);
                // When JSON building throws, the note is left unset but PlaybackUpdate is still
                // reported.
                builder.note(json.toString());
            } catch (JSONException e) {
                DLog.logf("Exception creating json object. %s", e);
            }
            reportMetric(QoSMetric.PlaybackUpdate, builder);
        }
    }

    /**
     * Report a summarized metric of our playback so far.
     * This will be throttled by an EventThrottle.
     *
     * @param playbackTimeStamp The time stamp of the actual playback media. (Not related to mediaStartTime value.)
     */
    public void onPeriodicPlaybackSession(final TimeSpan playbackTimeStamp) {
        if (mPlaybackSessionThrottle.shouldSendEvent()) {
            mPlaybackSessionThrottle.onEvent();

            reportSession(playbackTimeStamp);
        }
    }

    /**
     * Send QoS metrics for a PlaybackStop event.
     * @param eventTimeStamp The time stamp of when the stop was actually called. Do not use `now` as we often do
     *                       the stop event several seconds after time elapsed. Useful for resume from tracking.
     */
    public void onPlaybackStop(final TimeSpan eventTimeStamp) {
        // A stop with no recorded playback start sends nothing. That covers a session that failed
        // before onMediaPlayerStart.
        if (!getReporterContext().getPlaybackStarted()) {
            // Do not attempt to report a stop event if playback wasn't started
            return;
        }

        final BatteryInfo batteryInfo = mBatteryInfoProvider.get();
        final int performanceDegradationEvents = getReporterContext().getPerformanceEventCount();

        final MetricsBuilder builder = getMetricsBuilder();
        getReporterContext().buildSessionMetrics(builder, eventTimeStamp);

        final JSONObject note = new JSONObject();
        try {
            note.put("performanceDegradationEvents", performanceDegradationEvents);

            if (batteryInfo != null) {
                addBatteryInfoToJson(note, batteryInfo);

                final BatteryInfo startBatteryInfo = getReporterContext().getBatteryInfo();
                if (startBatteryInfo != null) {
                    // levelDrop is the stop level minus the start level. For example, a start of
                    // 80 and a stop of 65 gives -15, so a negative value means the battery drained
                    // during playback. It is only added when both snapshots exist.
                    note.put("levelDrop", batteryInfo.getLevel() - startBatteryInfo.getLevel());
                }
            }
            final String btStr = getBluetoothNote();
            if (btStr != null) {
                note.put("bluetooth", btStr);
            }
        } catch (JSONException e) {
            DLog.errorf("Could not create Json");
        }

        builder.note(note.toString())
                .eventSubtype(getReporterContext().getPlaybackType())
                .eventDuration(eventTimeStamp.getTotalMilliseconds())
                .millisecondsStreamed(getReporterContext().getPlayedDuration(eventTimeStamp));

        reportMetric(QoSMetric.PlaybackStop, builder);
    }

    /**
     * Callback function when the playback engine detects a low performance.
     */
    public void onLowPerformanceReported(@Nonnull final PlaybackPerformanceReport performanceReport,
                                         @Nonnull final TimeSpan eventTimeStamp) {
        Preconditions.checkNotNull(performanceReport, "performanceReport");
        Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
        // NONE is rejected with IllegalArgumentException, so callers must filter out reports that
        // carry no degradation.
        Preconditions.checkArgument(performanceReport.getSeverity() != PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE);

        // MINOR reports are not reported as error events; they only count toward the performance counters.
        if (performanceReport.getSeverity() != PlaybackPerformanceReport.PlaybackPerformanceSeverity.MINOR) {
            onLowPerformanceReported(String.format("Rendered time: %s, Performance severity: %s Reason: %s", eventTimeStamp, performanceReport.getSeverity().getDescription(), performanceReport.getReason()),
                    String.format("Detailed info: %s", performanceReport.getDetails()));
        }

        // Every severity except NONE, including MINOR, is counted here, whether or not the
        // throttle let an error event through. This count becomes performanceDegradationEvents in
        // PlaybackStop.
        getReporterContext().incrementPerfCount(performanceReport.getSeverity());
    }

    public void onLowPerformanceReported(@Nonnull final String summary, @Nonnull final String details) {
        Preconditions.checkNotNull(summary);
        Preconditions.checkNotNull(details);

        // Only the error event is throttled here. The caller's severity count is kept regardless.
        if (mLowPerformanceEventThrottle.shouldSendEvent()) {
            mLowPerformanceEventThrottle.onEvent();
            DLog.logf("Low playback performance reported: %s - Details: %s", summary, details);
            // The event is timestamped with the current time, not the report's event time, and is
            // always sent with category 3.
            processErrorEvent(TimeSpan.now(), QOSMetaData.ERROR_SEVERITY_HIGH, "ExcessiveDroppedFrames", summary, details, null);
        }
    }

    /**
     * Reports a low frame rate as a throttled error event.
     */
    public void onLowFps(final TimeSpan sourceEvent, final String errorSummary, final String errorDetails){
        if (mFpsEventThrottle.shouldSendEvent()) {
            mFpsEventThrottle.onEvent();
            processErrorEvent(sourceEvent, QOSMetaData.ERROR_SEVERITY_HIGH, "MediaPlayerError", errorSummary, errorDetails, null);
        }
    }

    /**
     * Callback function when the playback engine reports an error.
     */
    public void onPlaybackError(final TimeSpan sourceEvent, final int category, final String errorSummary, final  String errorDetails) {
        onPlaybackError(sourceEvent, category, errorSummary, errorDetails, null);
    }

    //Verbose playbackError method that is invoked for the QoS caller can optionally provide a user visible note to help us understand
    //this error in the QoS metrics service in addition to errorSummary and errorDetails.
    public void onPlaybackError(final TimeSpan sourceEvent, final int category, final String errorSummary, final  String errorDetails, @Nullable final String userVisibleNote) {
        // The current memory usage is attached to every playback error event.
        processErrorEvent(sourceEvent, category, "MediaPlayerError", errorSummary, errorDetails, mDeviceResources.getMemoryUsageAsJsonString(), userVisibleNote);
    }

    public void onPlaybackError(final MediaInternalErrorCode error, final TimeSpan sourceEvent,
            final int category,
            final String errorSummary,
            final  String errorDetails,
            @Nullable final String userVisibleNote) {
        // The PMET error is reported before the QoS error event, and both get the same arguments.
        mPlaybackPmetMetricReporter.reportPlaybackPLSMErrorEvent(error, getContentType());
        processErrorEvent(sourceEvent, category, "MediaPlayerError", errorSummary, errorDetails, mDeviceResources.getMemoryUsageAsJsonString(), userVisibleNote);
    }

    /**
     * Update the internal property describing whether the track to be played is a DolbyDigitalPlus(ac3) stream.
     * @param isDolbyDigitalPlus Set to {@code true} if the track about to be played is DolbyDigitalPlus(ac3) stream.
     *                           If {@code false}, the DolbyDigital timed event is ended.
     */
    public void setIsDolbyDigitalPlusStream(final boolean isDolbyDigitalPlus) {
        final TimeSpan eventTimestamp = TimeSpan.now();
        // The current time stands in as the playback timestamp for both starting and ending the
        // DOLBYDIGITAL event.
        if (isDolbyDigitalPlus) {
            getReporterContext().timedEventStart(ReporterContext.TimedEventType.DOLBYDIGITAL, null, eventTimestamp);
        } else {
            getReporterContext().timedEventEnd(ReporterContext.TimedEventType.DOLBYDIGITAL, null, eventTimestamp);
        }
    }

    /**
     * Callback function when the playback engine detects a change in video bitrate.
     * @param newVideoBitrate New Video bitrate to which the engine is switching.
     */
    public void onBitrateChange(@Nullable final DataRate newVideoBitrate) {
        // A null bitrate is ignored and does not reset the last known bitrate.
        if (newVideoBitrate == null) {
            return;
        }

        // The first non-null bitrate only seeds mBitrate and counts no shift. After that, 3000
        // then 5000 bps counts one upshift, 5000 then 3000 counts one downshift, and equal rates
        // count neither.
        if (mBitrate != null) {
            if (newVideoBitrate.getBitsPerSecond() > mBitrate.getBitsPerSecond()) {
                getReporterContext().incrementUpshiftCount();
            } else if (newVideoBitrate.getBitsPerSecond() < mBitrate.getBitsPerSecond()) {
                getReporterContext().incrementDownshiftCount();
            }
        }

        mBitrate = newVideoBitrate;
    }

    /**
     * Callback function when the playback engine detects a change in video resolution.
     * @param resolution New video resolution to which the engine is switching.
     */
    public void onResolutionChanged(@Nullable final VideoResolution resolution) {
        if (resolution == null) {
            return;
        }

        getReporterContext().setResolution(resolution.getWidth(), resolution.getHeight());
    }

    public void onPerformanceDataReported(
            final int droppedFrameCount,
            final int totalFrameCount,
            final double averageFrameRate) {
        // Negative counts or frame rates throw IllegalArgumentException before the context is
        // updated.
        Preconditions.checkArgument(droppedFrameCount >= 0);
        Preconditions.checkArgument(totalFrameCount >= 0);
        Preconditions.checkArgument(averageFrameRate >= 0);
        getReporterContext().updatePerformanceData(droppedFrameCount, totalFrameCount, averageFrameRate);
    }

    /**
     * Callback function when the playback engine seeks.
     */
    public void reportSeekStart(final TimeSpan eventTimeInPlayback, final TimeSpan eventTimeInPresentation) {
        getReporterContext().timedEventStart(ReporterContext.TimedEventType.SEEK, eventTimeInPlayback, eventTimeInPresentation);
    }

    /**
     * Callback function when the playback engine seeks is complete/ attempting to continue playback.
     */
    public void reportSeekEnd(
            final TimeSpan eventTimeInPlayback,
            final TimeSpan eventTimeInPresentation) {
        final MetricsBuilder builder = getMetricsBuilder();
        // The seek start is read before the SEEK event is ended and becomes fromTimecode in
        // seconds.
        final TimeSpan seekTime = getReporterContext().getSeekStartTime();

        final TimeSpan duration = getReporterContext().timedEventEnd(ReporterContext.TimedEventType.SEEK, eventTimeInPlayback, eventTimeInPresentation);
        // No metric is sent unless timedEventEnd returns a SEEK duration.
        if (duration != null) {
            builder.millisecondsStreamed(getReporterContext().getPlayedDuration(eventTimeInPresentation))
                    .fromTimecode(seekTime.getTotalSeconds())
                    .toTimecode(eventTimeInPlayback.getTotalSeconds())
                    .eventDuration(duration.getTotalMilliseconds())
                    .eventSubtype("Seeking")
                    .note("Seeking");

            reportMetric(QoSMetric.PlaybackBuffering, builder);
        }
    }

    /**
     * Report buffering starts.
     */
    public void reportBufferStart(final TimeSpan eventTimeInPlayback, final TimeSpan eventTimeInPresentation, @Nullable final String bufferingReason) {

        // The PMET buffering event is sent on every buffer start, before the BUFFER timed event
        // begins and apart from the platform sender's gating below.
        mPlaybackPmetMetricReporter.reportPlaybackUnexpectedBufferingEvent(getContentType(), getCdn(), getOrigin(), getTitleId());

        getReporterContext().timedEventStart(ReporterContext.TimedEventType.BUFFER, eventTimeInPlayback, eventTimeInPresentation);

        // Report the buffering metric to the platform metrics sender whenever it allows reporting
        if (mPlatformMetricsSender.canReportNow()) {
            final MetricsBuilder newBufferingMetric = getMetricsBuilder();
            getReporterContext().buildCommonMetrics(newBufferingMetric);
            getReporterContext().buildSessionMetrics(newBufferingMetric, eventTimeInPresentation);
            mPlatformMetricsSender.reportBufferingMetric(newBufferingMetric);
        }

        // The buffer start only yields a QoS metric when a reason is given. The duration metric is
        // sent from reportBufferEnd.
        if (bufferingReason != null) {
            final MetricsBuilder builder = getMetricsBuilder();
            builder.eventSubtype("Analysis").note(bufferingReason);
            reportMetric(QoSMetric.PlaybackBuffering, builder);
        }
    }

    /**
     * Callback function after buffering finishes.
     */
    public void reportBufferEnd(final TimeSpan eventTimeInPlayback, final TimeSpan eventTimeInPresentation) {
        final MetricsBuilder builder = getMetricsBuilder();

        final TimeSpan duration = getReporterContext().timedEventEnd(
                        ReporterContext.TimedEventType.BUFFER,
                        eventTimeInPlayback,
                        eventTimeInPresentation);

        // A null duration means no matching BUFFER start was open, and nothing is reported.
        if (duration != null) {
            builder.millisecondsStreamed(getReporterContext().getPlayedDuration(eventTimeInPresentation))
                    .eventDuration(duration.getTotalMilliseconds())
                    .eventSubtype("Buffer")
                    .note("Buffer");

            reportMetric(QoSMetric.PlaybackBuffering, builder);
        }
    }

    private String getBluetoothNote() {
        final List<String> btDevices = mExternalDevices.getBluetoothDeviceNames();
        if (!btDevices.isEmpty()) {
            // Device names are joined with ':'. For example, "A" and "B" give "Bluetooth objects:
            // A:B". Null is returned when there are none, so callers leave out the bluetooth key.
            return "Bluetooth objects: " + Joiner.on(':').join(btDevices);
        } else {
            return null;
        }
    }

    @Nonnull
    private void addBatteryInfoToJson(@Nonnull final JSONObject json, @Nonnull final BatteryInfo batteryInfo) throws JSONException {
        // Status, health and power source are written as enum names, so renaming those constants
        // changes the reported values.
        json.put("stat", batteryInfo.getStatus().name())
                .put("health", batteryInfo.getHealth().name())
                .put("power", batteryInfo.getPowerSource().name())
                .put("level", batteryInfo.getLevel())
                .put("temp", batteryInfo.getTemperature())
                .put("volt", batteryInfo.getVoltage());
    }

    public void reportStreamSwitch(
            @Nonnull final String oldUrlSetId,
            @Nonnull final String oldAsin,
            @Nonnull final String eventSubType,
            @Nonnull final String userClickAction,
            @Nullable final String referringPage) {
        final MetricsBuilder metricsBuilder = getMetricsBuilder();
        // urlSetId carries the old id and newUrlSetId comes from the current context, so this must
        // be called after the context has switched to the new stream.
        metricsBuilder.note(String.format("userClickAction: %s oldUrlSetId: %s, oldAsin: %s",
                userClickAction, oldUrlSetId, oldAsin))
                .sourceEventType(eventSubType)
                .urlSetId(oldUrlSetId)
                .newUrlSetId(getUrlSetId())
                .referringUrl(referringPage)
                .userClickAction(userClickAction);
        reportMetric(QoSMetric.StreamSwitch, metricsBuilder);
    }

    /**
     * Reports a metric with a renderer status change i.e. renderer reused vs new renderer created for a title and whether a new DRM license was needed.
     * @param renderStatus A string representation of this renderer's render status.
     */
    public void reportRendererStatus(@Nonnull final String renderStatus) {
        final MetricsBuilder builder = getMetricsBuilder();
        builder.eventSubtype("RendererReuse");
        builder.note(renderStatus);
        reportMetric(QoSMetric.RendererStatus, builder);
    }

    /**
     * Reports the Subtitles Aggegate metric with a note of the summary string.
     * @param qosSummary The summary content to report
     */
    public void reportSubtitlesAggregate(@Nonnull final String qosSummary) {
        // A null summary is rejected before any metric is built.
        Preconditions.checkNotNull(qosSummary, "qosSummary");
        final MetricsBuilder builder = getMetricsBuilder();
        builder.eventSubtype("SubtitlesAggregator");
        builder.note(qosSummary);
        reportMetric(QoSMetric.Information, builder);
    }

    /**
     * The target and playback positions and the note are null-checked before the metric is built.
     */
    public void reportLiveManifestRefresh(
                                    @Nonnull final TimeSpan targetPlaybackPosition,
                                    @Nonnull final TimeSpan playbackPosition,
                                    @Nonnull final TimeSpan refreshDuration,
                                    @Nonnull final String note) {
        Preconditions.checkNotNull(targetPlaybackPosition, "targetTime");
        Preconditions.checkNotNull(playbackPosition, "epochTime");
        Preconditions.checkNotNull(note, "note");

        final MetricsBuilder builder = getMetricsBuilder();
        // A live manifest refresh is reported as PlaybackBuffering with subtype
        // LiveManifestRefresh. Its fromTimecode comes from the last seek start and its toTimecode
        // from the target position.
        final TimeSpan seekTime = getReporterContext().getSeekStartTime();
        builder
                .millisecondsStreamed(getReporterContext().getPlayedDuration(playbackPosition))
                .fromTimecode(seekTime.getTotalSeconds())
                .toTimecode(targetPlaybackPosition.getTotalSeconds())
                .eventSubtype("LiveManifestRefresh")
                .eventDuration(refreshDuration.getTotalMilliseconds())
                .note(note);

        reportMetric(QoSMetric.PlaybackBuffering, builder);
    }

}
