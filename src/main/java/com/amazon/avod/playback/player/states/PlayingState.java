/*
 * Drives playback while content is playing: onEnter checks that a live position is still inside
 * the time window, resumes the renderer, anchors the status clock and posts the start event once,
 * and each onExecute pass forwards samples and subtitles and decides whether to pause, buffer or
 * sleep. sendEventsOnExecute and sendBitrateChangeEvent run inside each pass and post resume,
 * status and bitrate events against the anchor that onEnter sets. The start, resume and completed
 * flags persist across entries, so the start and completion events go out at most once per
 * instance. onEnter must run before onExecute, or the unset anchor makes the first pass post
 * resume and status at once.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.player.LowFpsChecker;
import com.amazon.avod.playback.player.PlaybackLiveTimeWindowTracker;
import com.amazon.avod.playback.player.PlaybackPerformanceReporter;
import com.amazon.avod.playback.player.RendererActivityWatchdog;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.BufferAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback engine state in which samples are forwarded to the renderer while content plays.
 */

public final class PlayingState extends PlaybackEngineState {
    /**
     * Sleep length for a pass where the renderer takes no sample, has none available, or content
     * is buffering, so the loop yields instead of spinning.
     */
    private static final int SLEEP_TIME_MILLISECONDS = 15;
    /**
     * Default gap between status events for the public constructor: 1 second, stored in
     * nanoseconds below.
     */
    private static final TimeSpan STATUS_EVENT_DEFAULT_INTERVAL = TimeSpan.fromSeconds(1.0);
    /**
     * Reset to the anchor time in onEnter and checked against playback time on every onExecute
     * pass.
     */
    private final LowFpsChecker mFpsChecker;
    /**
     * Like the FPS checker, reset in onEnter and given the playback time on each pass to validate
     * the renderer timestamp.
     */
    private final RendererActivityWatchdog mRendererActivityWatchdog;
    /**
     * Playback time that must elapse since the last status anchor before a resume event is posted.
     * Represented as nanoseconds.
     */
    private final long mTimeToRenderedBeforePostingResumeInNanoseconds;
    /**
     * Minimum playback time between two status events, compared with the distance from the anchor
     * below.
     */
    private final long mStatusEventIntervalInNanoseconds;
    /**
     * Anchor that resume and status timing measure from. Long.MAX_VALUE until onEnter sets it; if
     * a pass ran first, |time - MAX_VALUE| would be huge and both events would fire at once.
     */
    private long mTimeOfLastStatusEventInNanoseconds = Long.MAX_VALUE;
    /**
     * Never cleared here, so the completed event is posted at most once per instance even though
     * the end branch can run on many passes.
     */
    private boolean mSentPlaybackCompletedEvent = false;
    /**
     * Set after the first start event; it also gates the live window check in onEnter, so that
     * check applies only on later entries.
     */
    private boolean mSentPlaybackStartEvent = false;
    /**
     * Cleared at the end of every onEnter and set when a resume event goes out, giving one resume
     * event per entry.
     */
    private boolean mSentResumeEvent = false;
    /**
     * Supplies the extra offset added when seeking forward from before the live window start, and
     * is told to drop it once the position is inside.
     */
    private final PlaybackLiveTimeWindowTracker mPlaybackLiveTimeWindowTracker;
    private final boolean mShouldReportMetaData;
    /**
     * Last bitrate posted per sample type; the enum map holds only AUDIO_SAMPLE and VIDEO_SAMPLE,
     * both seeded with -1.
     */
    private final Map <SampleType, Integer> mLastBitrates;

    /**
     * Takes every collaborator explicitly; the public constructor fills them from the config.
     */
    PlayingState(final PlaybackStateDependencies playbackStateDependencies,
                 final PlaybackStateContext playbackStateContext,
                 final LowFpsChecker fpsChecker,
                 @Nonnull final RendererActivityWatchdog rendererActivityWatchdog,
                 final TimeSpan timeToRenderBeforePostingResume,
                 final boolean shouldReportMetaData,
                 final TimeSpan statusEventInterval,
                 final PlaybackPerformanceReporter performanceReporter,
                 final Ticker ticker,
                 @Nonnull final PlaybackLiveTimeWindowTracker playbackLiveTimeWindowTracker) {
        // The ticker passed up is the time source for the base state.
        super(playbackStateDependencies, playbackStateContext, ticker);

        mFpsChecker = fpsChecker;
        mRendererActivityWatchdog = Preconditions.checkNotNull(rendererActivityWatchdog, "rendererActivityWatchdog");
        // Durations become nanoseconds once here so the per-pass checks compare plain longs.
        mTimeToRenderedBeforePostingResumeInNanoseconds = timeToRenderBeforePostingResume.getTotalNanoSeconds();
        mStatusEventIntervalInNanoseconds = statusEventInterval.getTotalNanoSeconds();
        mPlaybackLiveTimeWindowTracker = Preconditions.checkNotNull(playbackLiveTimeWindowTracker, "playbackLiveTimeWindowTracker");
        mShouldReportMetaData = shouldReportMetaData;
        mLastBitrates = Maps.newEnumMap(SampleType.class);
        // -1 marks that no bitrate has been reported yet
        mLastBitrates.put(SampleType.AUDIO_SAMPLE, -1);
        mLastBitrates.put(SampleType.VIDEO_SAMPLE, -1);
        // Registering the reporter here means each constructed state adds one more listener to the
        // shared renderer.
        getRenderer().addListener(performanceReporter);
    }

    /**
     * Builds the checker, watchdog, reporter and tracker from the dependency config and uses the
     * Android ticker with the 1 second status interval.
     */
    public PlayingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        this(playbackStateDependencies,
             playbackStateContext,
             new LowFpsChecker(playbackStateDependencies.getConfig(), playbackStateDependencies.getEventTransport()),
             new RendererActivityWatchdog(playbackStateDependencies.getConfig(), playbackStateDependencies.getRendererScheme()),
             playbackStateDependencies.getConfig().getTimeToRenderBeforePostingResume(),
             playbackStateDependencies.getConfig().getShouldReportStreamMetaData(),
             STATUS_EVENT_DEFAULT_INTERVAL,
             new PlaybackPerformanceReporter(playbackStateDependencies.getEventTransport()),
             Tickers.androidTicker(),
             new PlaybackLiveTimeWindowTracker(playbackStateDependencies.getConfig()));
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Playing;
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        // Only a PlayAction may enter this state; any other action throws IllegalArgumentException
        // before any state changes.
        Preconditions.checkArgument(action instanceof PlayAction,
                String.format("Unhandled action of type %s sent to PlayingState", action.getClass().getSimpleName()));
        // Heuristics can be absent; when present they learn that playback is now playing.
        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Playing);
        }

        final PlayAction playAction = (PlayAction) action;
        // Integer division by NANOSECONDS_IN_A_MILLISECOND truncates, e.g. 12,345,678 ns becomes
        // 12 ms.
        final long currentTimeMs = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering playing state current time (ms): %d", currentTimeMs);
        // For live playback that has already started, make sure the play position is still within the time window.
        if (mSentPlaybackStartEvent && mPlaybackStateContext.getSpecification().isLiveStream()) {
            final ContentSession contentSession = mPlaybackStateContext.getContentSession();
            Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");
            // Window bounds are moved onto the playback time base by subtracting the availability
            // start; e.g. start 1,000,000 ms and window start 1,060,000 ms give 60,000 ms.
            final long avail_start = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            final long timeWindowStartInMs = contentSession.getTimeWindowStartMillis() - avail_start;
            final long timeWindowEndInMs = contentSession.getTimeWindowEndMillis() - avail_start;
            // The cause records whether this entry came from Buffering, so the seek reports which
            // path left the window.
            final SeekAction.SeekCause seekCause = playAction.getOutgoingState() == PlaybackState.Buffering
                    ? SeekAction.SeekCause.LIVE_OUT_OF_WINDOW_BUFFER
                    : SeekAction.SeekCause.LIVE_OUT_OF_WINDOW;
            // Past the live edge: seek to the window end and return, skipping the renderer resume
            // and start handling; the seek action takes over.
            if (currentTimeMs > timeWindowEndInMs) {
                enqueueAction(new SeekAction(TimeSpan.fromMilliseconds(timeWindowEndInMs), getState(), seekCause));
                return;
            } else if (currentTimeMs < timeWindowStartInMs) {
                final long timeWindowStartThresholdInMs = mPlaybackLiveTimeWindowTracker.getTimeWindowStartThreshold();
                enqueueAction(new SeekAction(TimeSpan.fromMilliseconds(timeWindowStartInMs + timeWindowStartThresholdInMs), getState(), seekCause));
                DLog.logf("SeekAction enqueued with TimeWindowStartThresholdInMs: %s", timeWindowStartThresholdInMs);
                return;
            } else {
                // Inside the window the current threshold is reported both as a diagnostic event
                // and as a metric, and then disabled for the rest of the session.
                mPlaybackStateDependencies.getEventTransport().postEvent(new AloysiusDiagnosticEvent("LiveWindowStartTimeThreshold",
                        String.format("TimeWindowStartThresholdInMs: %s ", mPlaybackLiveTimeWindowTracker.getCurrentLiveWindowStartThreshold()),
                        AloysiusDiagnosticsState.Discrete));
                mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter()
                    .reportMetric(QOSEventName.Information.toString(),
                            "LiveWindowStartTimeThreshold",
                            null,
                            String.format("TimeWindowStartThresholdInMs: %s ", mPlaybackLiveTimeWindowTracker.getCurrentLiveWindowStartThreshold()),
                            null);
                mPlaybackLiveTimeWindowTracker.disableCurrentSessionTimeWindowStartThreshold();
            }
        }

        // First, notify content session that we're attached and ready to resume playback
        mPlaybackStateContext.getContentSession().notifyPlayerBindStateChange(PlayerBindState.ATTACHED_LOADED);

        // Now we are free to resume rendering of decoded samples
        final MediaProfiler profiler = getProfiler();
        // Profiling brackets only the renderer resume call, under the RESUME_RENDERER tag.
        profiler.start(ProfilerTags.RESUME_RENDERER);
        getRenderer().resume();
        profiler.stop(ProfilerTags.RESUME_RENDERER);

        // Set up last interval info
        mTimeOfLastStatusEventInNanoseconds = getPlaybackTimeInNanoseconds();
        // The FPS checker and watchdog start from the same anchor as the status clock, so all
        // three measure from this entry.
        mFpsChecker.reset(mTimeOfLastStatusEventInNanoseconds);
        mRendererActivityWatchdog.reset(mTimeOfLastStatusEventInNanoseconds);
        // Send playback start event the first time playback starts.
        if (!mSentPlaybackStartEvent) {
            // Runs only on the first entry into playing, together with the start event.
            mPlaybackStateContext.getLifecycleProfiler().reportMetric();
            final int rendererStatusFlags = mPlaybackStateContext.getRendererStatusFlags();
            final ContentSessionContext sessionContext = mPlaybackStateContext.getContentSession().getContext();

            // Without heuristics a fixed settings id is reported instead.
            final String settingsId = heuristics == null ? "HeuristicsSettingsIdG2S2" : heuristics.getSettingsId();
            final StreamSelections currentSelections = sessionContext.getStreamSelections();
            // Built from the current audio stream and start audio quality, so the start event
            // carries the audio selection that playback began with.
            final AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext = 
                    new AudioAdaptationSetSwitchContext(currentSelections.getAudioStream().getFourCC(),
                                                        currentSelections.getStartAudioQualityLevel().getBitrate(),
                                                        "AudioAdaptationSetChange-Streamstart",
                                                        currentSelections.getSelectionParams());

            DLog.devf("posting PlaybackStartEvent, event bus instance: %s", mPlaybackStateDependencies.getEventTransport() );
            // The start event's time is the anchor just taken, not a fresh read of playback time.
            final PlaybackStartEvent playbackStartEvent = 
                    new PlaybackStartEvent(new TimeSpan(mTimeOfLastStatusEventInNanoseconds),
                        mPlaybackStateDependencies.getRendererScheme().getCapabilityDetector().getDeviceCapability(),
                        null,
                        rendererStatusFlags,
                        mPlaybackStateDependencies.getRendererScheme().getSchemeType().name(),
                        mPlaybackStateContext.getDecryptionContext().getDrmScheme().name(),
                        getRenderer().getCodecInfo(),
                        settingsId,
                        audioAdaptationSetSwitchContext,
                        currentSelections,
                        sessionContext.getManifest().isHdr(),
                        getConsumptionId(),
                        getAudioTrackId(),
                        getLanguageCode());

            postEvent(playbackStartEvent);
            // Besides the event bus, the start event goes straight to the playback event reporter.
            getPlaybackEventReporter().handlePlaybackStartEvent(playbackStartEvent);

            QALog.newQALog(VideoRenderer.RendererStatusFlags.getQAEvent(rendererStatusFlags));
            // Set before the metadata report so later entries skip this whole block.
            mSentPlaybackStartEvent = true;
            if (mShouldReportMetaData) {
                // The metadata string is sent twice, as a PlaybackSession metric and as a
                // diagnostic event.
                final String streamMetaData = String.format("isPatternTemplateManifest:%s, is_live:%s, is_dynamic:%s, manifest_refresh_enabled:%s, title:%s"
                        ,sessionContext.getManifest().isPatternTemplateManifest()
                        ,mPlaybackStateContext.getSpecification().isLiveStream()
                        ,sessionContext.getManifest().isDynamic()
                        ,sessionContext.isManifestRefreshEnabledForLive()
                        ,mPlaybackStateContext.getSpecification().getTitleId());
                sessionContext.getPlaybackEventReporter().reportMetric(QOSEventName.PlaybackSession.toString(),
                                               "StreamMetaData", 
                                                                          null, 
                                                                          streamMetaData, 
                                                                          null);
                mPlaybackStateDependencies.getEventTransport().postEvent(new AloysiusDiagnosticEvent("StreamMetaData", streamMetaData, AloysiusDiagnosticsState.Discrete));
            }
        }
        // Cleared on every entry, including after buffering, so the next passes post a new resume
        // event once the threshold is crossed.
        mSentResumeEvent = false;
    }

    @Override
    public void onExecute() throws MediaException {
        // Handle pending stream seek over exceptions for both audio and video
        if(mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null) {
            if(attemptToHandleStreamSeekOver()) {
                // Seek occurred, nothing else to do here
                return;
            }
        }

        // Playback time is read once so events, checks, subtitles and play position in this pass
        // all use the same value.
        final long playbackTimeInNanos = getPlaybackTimeInNanoseconds();
        sendEventsOnExecute(playbackTimeInNanos);

        mFpsChecker.validateRenderedTimesMatchRealTime(playbackTimeInNanos);
        mRendererActivityWatchdog.validateRendererTimestamp(playbackTimeInNanos);

        // Handle playhead and renderer state
        RendererSampleReceiver.ForwardSampleReturnCode result;
        final VideoRenderer renderer = getRenderer();
        // Both ends reached and no samples left: pause is queued on every such pass, but the
        // completed event is posted only once.
        if (renderer.haveStreamsReachedEnd() && renderer.isOutOfSamples()) {
            enqueueAction(new PauseAction());
            if (!mSentPlaybackCompletedEvent) {
                // With a content session, the completed event also carries its context; without
                // one, the shorter constructor is used.
                if (mPlaybackStateContext.getContentSession() != null) {
                    postEvent(new PlaybackCompletedEvent(new TimeSpan(playbackTimeInNanos), false, 
                                                         mPlaybackStateContext.getContentSession().getContext()));
                } else {
                    postEvent(new PlaybackCompletedEvent(new TimeSpan(playbackTimeInNanos)));
                }
                mSentPlaybackCompletedEvent = true;
            }
        } else {
            // A stream seek-over result ends the pass before subtitles and play position are
            // updated.
            result = forwardSampleToRenderer();
            // A stream seek over exception stops this pass
            if(result ==  RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
                return;
            }
            forwardSubtitlesToSubtitleEngine(playbackTimeInNanos);
            getPlaybackSessionProtocol().setPlayPositionInNanos(playbackTimeInNanos);

            // These codes mean no sample was taken this pass, so the thread sleeps before the next
            // one.
            if (result == RendererSampleReceiver.ForwardSampleReturnCode.RENDERER_BUFFER_FULL
                    || result == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_NEEDED
                    || result == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE) {
                sleep(SLEEP_TIME_MILLISECONDS);
            }

            // When the renderer is starving, buffering is queued either way; only starving without
            // a CONTENT_BUFFERING result is also posted as a retriable error.
            if (renderer.needsMoreSamplesToContinuePlaying()) {
                if (result == RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING) {
                    // Nothing to do
                } else {
                    // Renderer is running out of data without content management indicating that
                    // buffering is going to occur; report it as a retriable error.
                    DLog.warnf("Renderer ran out of data without content management reporting buffering, return code: %s",
                               result);
                    postEvent(new RetriablePlaybackErrorEvent(new TimeSpan(playbackTimeInNanos),
                                                     new PlaybackException(
                                                "Renderer ran out of data without content management reporting buffering.")));
                }

                // Short-circuit order: if playback can resume from the current time, no connection
                // check runs; otherwise one is made when playback is restricted to buffered
                // content, waiting for content view updates returns false, or download errors
                // exist.
                if (!canResumeFromTimeInNanos(playbackTimeInNanos)
                    && (mPlaybackStateContext.getContentSession().getContext().getState().isPlaybackRestrictedToBufferedContent()
                        || !waitForContentViewUpdates()
                        || hasDownloadErrors())) {

                    ensureDataConnection();
                }
                // Buffering is queued whichever way the error and connection checks went.
                enqueueAction(new BufferAction());
            } else {
                // CONTENT_BUFFERING is not among the sleep codes above, so this is the only sleep
                // for it when the renderer still has data.
                if (result == RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING) {
                    // Content is buffering, yield to the renderer and content manager
                    sleep(SLEEP_TIME_MILLISECONDS);
                }
            }
        }
    }

    @Override
    public void onExit() {
        // Heuristics, when present, are told playback stopped; the content session is dereferenced
        // here without a null check.
        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.NotPlaying);
        }
    }

    private void sendEventsOnExecute(final long playbackTimeInNanos) {
        final VideoRenderer renderer = getRenderer();

        // Are we ready to report resumption of playback - we haven't reported
        // it before and we've reached the rendering threshold?
        final long timeSinceLastStatusEventInNanoseconds = Math.abs(playbackTimeInNanos - mTimeOfLastStatusEventInNanoseconds);
        if (!mSentResumeEvent && timeSinceLastStatusEventInNanoseconds > mTimeToRenderedBeforePostingResumeInNanoseconds) {
            // Haven't sent resume event yet, consider sending it.
            final ResumeEvent resumeEvent = new ResumeEvent(new TimeSpan(playbackTimeInNanos));
            postEvent(resumeEvent);
            getPlaybackEventReporter().handleResumeEvent(resumeEvent);

            mSentResumeEvent = true;
        }

        // Zero stands for the rendered timestamp when the renderer throws
        // InvalidRendererTimestampException.
        long lastRenderedTimeStampNanos = 0;
        try {
            lastRenderedTimeStampNanos = renderer.getLastRenderedTimeStampInNanos();
        } catch (final InvalidRendererTimestampException e) {
            // Keep zero when the renderer has no valid timestamp
        }

        long adjustedLastRenderedTimeStampNanos = lastRenderedTimeStampNanos;

        // For live content, offset the rendered timestamp by the manifest's availability start time.
        if (mPlaybackStateContext.getSpecification().isLiveStream()) {
            final long contentAvailStartTimeMillis =
                    mPlaybackStateContext.getContentSession().getContext().getManifest().getAvailabilityStartTimeMillis();
            // Live timestamps are shifted by the availability start; e.g. 1,000 ms adds
            // 1,000,000,000 ns to the rendered time.
            adjustedLastRenderedTimeStampNanos += TimeUnit.MILLISECONDS.toNanos(contentAvailStartTimeMillis);
        }

        // Report playback status once per status event interval.
        if (timeSinceLastStatusEventInNanoseconds > mStatusEventIntervalInNanoseconds) {
            postEvent(new StatusEvent(playbackTimeInNanos,
                                      adjustedLastRenderedTimeStampNanos,
                                      renderer.getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE),
                                      renderer.getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE),
                                      renderer.getRendererPerformanceData()));
            mTimeOfLastStatusEventInNanoseconds = playbackTimeInNanos;
        }

        // Both sample types are checked on every pass, audio before video.
        sendBitrateChangeEvent(playbackTimeInNanos, SampleType.AUDIO_SAMPLE);
        sendBitrateChangeEvent(playbackTimeInNanos, SampleType.VIDEO_SAMPLE);
    }

    /**
     * Check for a bitrate change since the last time we were called.  This method will invoke
     * {@link VideoRenderer#getBitrate(SampleType)} and, if the bitrate is positive and different from the last
     * recorded one, update its internal state and post a {@link BitrateChangeEvent}.
     */
    private void sendBitrateChangeEvent(final long playbackTimeInNanoseconds, final SampleType sampleType) {
        // The map starts at -1, so the first positive reading always differs and its event reports
        // -1 as the previous bitrate.
        int previousBitrate = mLastBitrates.get(sampleType);
        int newBitrate = getRenderer().getBitrate(sampleType);
        // Zero or negative readings are ignored and leave the stored bitrate unchanged; e.g. 0
        // after 3000 posts nothing.
        if (newBitrate > 0 && newBitrate != previousBitrate) {
            postEvent(new BitrateChangeEvent(new TimeSpan(playbackTimeInNanoseconds), newBitrate, previousBitrate,
                            sampleType));
            mLastBitrates.put(sampleType, newBitrate);
        }
    }
    
    @Override
    @Nullable
    public String getConsumptionId() {
        // Returns null and logs when no content session exists.
        if (mPlaybackStateContext.getContentSession() != null) {
            return mPlaybackStateContext.getContentSession().getConsumptionId();
        }
        DLog.devf("ConsumptionId for the current title is not available");
        return null;
    }

    @Nullable
    public String getAudioTrackId() {
        // Reads the primary audio track id from the specification, or null without one.
        if (mPlaybackStateContext.getSpecification() != null) {
            return mPlaybackStateContext.getSpecification().getPrimaryAudioTrackId();
        }
        DLog.devf("AudioTrackId for the current title is not available");
        return null;
    }

    @Nullable
    public String getLanguageCode() {
        final VideoSpecification videoSpecification = mPlaybackStateContext.getSpecification();
        // Throws IllegalStateException when the specification is null.
        Preconditions.checkState(videoSpecification != null, "videoSpecification must be nonnull here as we are in Playing State");


        if (videoSpecification.isLiveStream()) {
            // For live streams the language comes from the VideoSpecification.
            return videoSpecification.getAudioLanguage();
        }

        // With exactly one track its language is returned without checking the primary id.
        final ImmutableList<AudioTrackMetadata> audioTrackMetadataList = mPlaybackStateContext.getContentSession().getAudioTrackMetadataList();
        if (audioTrackMetadataList.size() == 1) {
            // A single audio track: use its language code.
            return audioTrackMetadataList.get(0).getLanguageCode();
        }

        // Otherwise find the track matching the primary audio track id.
        final String primaryAudioTrackId = videoSpecification.getPrimaryAudioTrackId();
        // Returns the first track whose id matches the primary id; with no match, or an empty
        // list, it falls through to null.
        for (AudioTrackMetadata metadata : audioTrackMetadataList) {
            final String audioTrackId = metadata.getAudioTrackId();
            if (audioTrackId.equals(primaryAudioTrackId)) {
                return metadata.getLanguageCode();
            }
        }

        DLog.warnf("languageCode is not available in the audioTrackMetadataList");
        return null;
    }

    /**
     * Profiler tag names used by this state.
     */
    private static class ProfilerTags {
        /**
         * Tag used to start and stop profiling around the renderer resume in onEnter.
         */
        public static final String RESUME_RENDERER = "ResumeRenderer";
    }
}
