package com.amazon.avod.media.ads.internal;

import android.net.Uri;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.AdTEVSClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.PrimaryPlayerStateTracker;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.TrackingUriRefreshEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.Hashing;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks a live stream based on ad beacon events provided by TEVS (Timed Event Video Service).
 * Playback events are received on the event bus. This class is responsible for
 * making calls to TEVS to fetch ad beacon events and scheduling them on the playback timeline,
 * and for sending audit pings on playback start and stop.
 */
public class LiveAdTrackingManager {

    /** allow only one fetch at a time. */
    private final ReentrantLock mFetchLock;

    /** Timeline monitor */
    private final TimelineMonitor mTimelineMonitor;

    /** playback event transport */
    private final PlaybackEventTransport mPlaybackEventTransport;

    /** ad playback state machine context */
    private final AdPlaybackStateMachineContext mAdPlaybackStateMachineContext;

    /** AdTEVS client responsible for communicating with TEVS service */
    private final AdTEVSClient mTevsClient;

    /** ad http client to make bolt/default request */
    private final AdHttpClient mAdHttpClient;

    /** ads config */
    private final AdsConfig mAdsConfig;

    /** background executor is used to make a request to TEVS service when needed */
    private final ExecutorService mExecutorService;

    /** provides the advertising id and opt out status used in TEVS requests and audit pings */
    private final AdvertisingIdCollector mAdvertisingIdCollector;

    /** Aloysius ad identifier reporter */
    private final AloysiusAdIdentifierReporter mAloysiusAdIdIdentifierReporter;

    /** flag to check if audit ping is enabled */
    private final boolean mIsAuditPingFeatureEnabled;

    /** supported ad agency for audit ping */
    private final String mAdAgencyForAuditPing;

    /** audit ping params */
    private final int mAuditPingStartCode;
    private final int mAuditPingStopCode;
    private final int mAuditPingUooStatusOptOutCode;
    private final int mAuditPingUooStatusOptInCode;

    /** currently running content session, used of live ad tracking url */
    private ContentSession mContentSession;

    /** video specification, used to track live stream */
    private VideoSpecification mVideoSpecification;

    /** timeline tasks scheduled from the previous beacon fetch, removed before new ones are scheduled */
    private final List<TimelineMonitoringTask> mStaleTimelineMonitoringTasks;

    /** flag to check if warning has been reported for missing TEVS end point */
    private boolean mHasReportedMissingTEVSEndpoint;

    /** helper class to process playback events */
    private final PrimaryPlayerStateTracker mPrimaryPlayerStateTracker;


    /**
     * Instantiates LiveAdTrackingManager component.
     *
     * @throws NullPointerException if any one of arguments is null
     */
    public LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                 @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                                 @Nonnull final TimelineMonitor timelineMonitor,
                                 @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                                 @Nonnull final ExecutorService executorService,
                                 @Nonnull final AdvertisingIdCollector advertisingIdCollectorProvider) {

        this(playbackEventTransport,
             aloysiusAdIdentifierReporter,
             timelineMonitor,
             adPlaybackStateMachineContext,
             executorService,
             advertisingIdCollectorProvider,
             new AdTEVSClient(ServiceClient.getInstance(), null),
             PlaybackConfig.INSTANCE);
    }

    // Visible for testing
    LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                          @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
                          @Nonnull final TimelineMonitor timelineMonitor,
                          @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                          @Nonnull final ExecutorService executorService,
                          @Nonnull final AdvertisingIdCollector advertisingIdCollectorProvider,
                          @Nonnull final AdTEVSClient adTevsClient,
                          @Nonnull final PlaybackConfig playbackConfig) {

        DLog.devf("LiveAdTrackingManager: new instance created");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAloysiusAdIdIdentifierReporter = Preconditions.checkNotNull(aloysiusAdIdentifierReporter,
                                                                     "aloysiusAdIdentifierReporter");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mAdPlaybackStateMachineContext = Preconditions.checkNotNull(adPlaybackStateMachineContext,
                                                                    "adPlaybackStateMachineContext");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollectorProvider,
                                                             "advertisingIdCollectorProvider");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mStaleTimelineMonitoringTasks = Lists.newLinkedList();
        mTevsClient = Preconditions.checkNotNull(adTevsClient, "adTEVSClient");
        // This call reads the ad config through mAdPlaybackStateMachineContext, so it must stay
        // after that field is assigned.
        mAdHttpClient = createAdHttpClient();
        mAdsConfig = AdsConfig.getInstance();
        mFetchLock = new ReentrantLock();
        mPrimaryPlayerStateTracker = new PrimaryPlayerStateTracker();

        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mIsAuditPingFeatureEnabled = playbackConfig.isAuditPingEnabled();
        // The audit ping settings are copied once here, so later changes to PlaybackConfig do not
        // reach this instance.
        mAuditPingStartCode = playbackConfig.getAuditPingStartCode();
        mAuditPingStopCode = playbackConfig.getAuditPingStopCode();
        mAuditPingUooStatusOptOutCode = playbackConfig.getAuditPingUooStatusOptOutCode();
        mAuditPingUooStatusOptInCode = playbackConfig.getAuditPingUooStatusOptInCode();
        mHasReportedMissingTEVSEndpoint = false;
        mAdAgencyForAuditPing = playbackConfig.getSupportedAdAgencyForAuditPing();

        // init() registers this object on the event bus, so it runs last, after every field a
        // handler reads has been set.
        init();
    }

    protected TEVSClientDecorator constructTEVSDecorator() {
        final String consumptionIdKey = getConsumptionId();
        // The advertising id lookup waits up to this timeout, which is why it is only reached from
        // background executor tasks.
        long googleAdIdFetchTimeout = AdsConfig.getInstance().getGPAIDFetchTimeOut().getTotalMilliseconds();
        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo =
                mAdvertisingIdCollector.get(googleAdIdFetchTimeout, false);

        if (Strings.isNullOrEmpty(advertisingInfo.getAdId())) {
            DLog.errorf("LiveAdTrackingManager: cant retrieve GPAID");
            mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportError(
                    AdError.LIVE_TEVS_ADVERTISING_ID_ERROR.toString(),
                    "LiveAdTrackingManager: cant retrieve GPAID",
                    null);
            // With no advertising id, the literal string "null" goes to TEVS as the id, and an
            // error is reported, but the fetch still goes ahead with the opt-out flag and
            // consumption id.
            return new TEVSClientDecorator("null", advertisingInfo.isOptOut(), consumptionIdKey);

        } else {
            return new TEVSClientDecorator(advertisingInfo.getAdId(), advertisingInfo.isOptOut(), consumptionIdKey);
        }
    }

    @Nullable
    private String getConsumptionId() {
        // This is null until init() has read a content session, and the TEVS decorator then
        // receives a null consumption id.
        if (mContentSession == null) {
            return null;
        }
        return mContentSession.getConsumptionId();
    }

    /** starts media tracking.
     * this manager should be initialized when playback starts */
    public void init() {
        // deInit() checks the same setting, so registration and unregistration pair up only while
        // that setting stays unchanged.
        if (mAdPlaybackStateMachineContext.getAdsConfig().isTrackingEnabled()) {
            DLog.devf("LiveAdTrackingManager: initializing, event bus instance: %s", mPlaybackEventTransport);
            mPlaybackEventTransport.registerEventBusHandler(this);
        }
        // initializing content session and video spec
        final PlaybackSessionContext playbackSessionContext = mAdPlaybackStateMachineContext.getPlaybackSessionContext();
        // The session and video spec are read once, so a later change in the session context is
        // not seen unless init() runs again.
        mContentSession = playbackSessionContext.getContentSession();
        mVideoSpecification = playbackSessionContext.getVideoSpec();
    }


    /**
     * Handle start play back event
     * @param playbackStartEvent event type
     */
    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        DLog.devf("LiveAdTrackingManager: playback start event received");
            /* fetch tracking information/schedule tracking events if we are to refresh tracking uri for live */
        if (mAdPlaybackStateMachineContext.getAdsConfig().shouldRefreshTrackingUriForLive()) {
            // The refresh event at TimeSpan.ZERO starts the refresh cycle: each refresh handler
            // run fetches beacons and schedules the next refresh.
            if (mVideoSpecification != null && mVideoSpecification.isLiveStream()) {
                DLog.devf("LiveAdTrackingManager: posting tracking uri refresh event");
                mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(TimeSpan.ZERO));
            }
        }
        // Audit pings go out only when the tracker accepts a STARTING transition, so start events
        // from invalid player transitions send nothing.
        if (mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.STARTING)) {
            if (checkAuditPingUrl(playbackStartEvent)) {
                // checkAuditPingUrl() returning true means mContentSession is non-null here, and
                // the URL is looked up again for the ping and the report.
                final String auditPingUrl = mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
                sendAuditPing(playbackStartEvent, auditPingUrl);
                // The player position is in milliseconds.
                final TimeSpan currentPosition = TimeSpan.fromMilliseconds(mAdPlaybackStateMachineContext.getPrimaryPlayer().getCurrentPosition());
                final String userWatchSessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
                final String primitiveSessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();
                mAloysiusAdIdIdentifierReporter.onAdTrackingAuditPingEvent(
                        new AdTrackingAuditPingEvent(currentPosition,
                                                     auditPingUrl,
                                                     getConsumptionId(),
                                                     mAdAgencyForAuditPing,
                                                     userWatchSessionId,
                                                     primitiveSessionId));
            }
        } else {
            DLog.devf("skipped START audit pings for invalid player transitions");
        }
    }

    @Subscribe
    public void handlePlaybackRestartEvent(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // The result is discarded; the call is made only for its effect on the tracker's state,
        // which later start and stop checks rely on.
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    @Subscribe
    public void handleAudioChangeRestartEvent(@Nonnull final AudioTrackChangeEvent audioTrackChangeEvent) {
        // An audio track change is recorded as a restart in the same way as a playback restart.
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    /**
     * Handles stop play back event.
     * @param playbackStopEvent event type
     */
    @Subscribe
    public void handlePlaybackStopEvent(@Nonnull final PlaybackStopEvent playbackStopEvent) {
        if (mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.STOPPING)) {
            if (checkAuditPingUrl(playbackStopEvent)) {
                // As on start, a stop ping is sent only for a transition the tracker accepts and
                // only when an audit ping URL exists.
                sendAuditPing(playbackStopEvent, mContentSession.getAuditPingUrl(mAdAgencyForAuditPing));
            }
        } else {
            DLog.devf("skipped STOP audit pings for invalid player transitions");
        }
    }

    /**
     * Stop receiving tracking events. This method should be called to during playback teardown.
     */
    public void deInit() {
        if (mAdPlaybackStateMachineContext.getAdsConfig().isTrackingEnabled()) {
            DLog.devf("LiveAdTrackingManager: deInit");
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Handles fragment event message event.
     * @param message fragment event message
     */
    @Subscribe
    public void handleFragmentEventMessageEvent(@Nonnull final EventMessage message) {
        if (mAdPlaybackStateMachineContext.getAdsConfig().shouldRefreshTrackingUriOnEmsg()) {
            DLog.devf("LiveAdTrackingManager: EventMessage received, presentation delta time: %s",
                      message.getPresentationTimeDelta());
            // A fetch triggered by an event message does not schedule a further refresh; only the
            // refresh event handler does that.
            deployBeacons(getTEVSEndPoint());
        }
    }

    /**
     * Refreshes the tracking uri and schedules the next refresh at the configured TEVS request frequency.
     * @param trackingUriRefreshEvent tracking uri refresh event
     */
    @Subscribe
    public void handleTrackingUriRefreshMessageEvent(@Nonnull final TrackingUriRefreshEvent trackingUriRefreshEvent) {
        try {
            DLog.devf("LiveAdTrackingManager: TrackingUriRefreshEvent received, event time stamp: %s",
                      trackingUriRefreshEvent.getEventTimeStamp());
            // deployBeacons() only submits the fetch, so the next refresh is scheduled before this
            // fetch finishes, and fetch failures cannot stop the cycle.
            deployBeacons(getTEVSEndPoint());
        } finally {
            // the next fetch is always scheduled, otherwise a single failure here
            // would stop all further live tracking beacon processing
            setUpNextFetch();
        }
    }

    /**
     * Gets the TEVS end point from the current content url.
     *
     * @return TEVS end point, or null if the content session or its url selector is not available
     */
    @Nullable
    private String getTEVSEndPoint() {
        if ((mContentSession != null) && (mContentSession.getContentUrlSelector() != null)) {
            // A null end point is handled by deployBeacons(), which reports it once instead of
            // fetching.
            return mContentSession.getContentUrlSelector().getCurrentContentUrl().getAdsTrackingEndpoint();
        }
        // at this point valid TEVS end point could not be found
        return null;
    }

    /**
     * fetch tracking details from TEVS service for display
     */
    private void deployBeacons(@Nullable final String url) {
        // The fetch runs on the executor so the blocking advertising id lookup and the TEVS
        // request stay off the event bus thread.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // skip if another fetch is already running
                if (mFetchLock.tryLock()) {
                    try {
                        if (!Strings.isNullOrEmpty(url)) {
                            // fetch beacon from TEVS end point
                            final List<Beacon> beaconList = getBeaconList(url);
                            // now schedule these video timeline events
                            reScheduleTimelineEvents(beaconList);
                        } else {
                            // report the missing end point only once
                            if (!mHasReportedMissingTEVSEndpoint) {
                                // The flag is set before reporting, so the missing end point
                                // warning is sent at most once per instance.
                                mHasReportedMissingTEVSEndpoint = true;
                                reportWarning("unable to find TEVS end point from the audio video url", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR);
                            }
                        }
                    } catch (final RequestBuildException requestBuildException) {
                        reportError("Invalid Request", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, requestBuildException);
                    } catch (final MalformedURLException malformedUrlException) {
                        reportError("Malformed Url", AdError.LIVE_TEVS_MALFORMED_URI_ERROR, malformedUrlException);
                    } catch (final BoltException boltException) {
                        // An HTTP status failure is reported by its cause so the status error, not
                        // the wrapper, reaches the reporter.
                        if (boltException.getCause() instanceof HttpStatusCodeException) {
                            reportError("Server response exception",
                                        AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR,
                                        boltException.getCause());
                        } else {
                            reportError("Server response exception", AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, boltException);
                        }
                    } finally {
                        // release lock
                        mFetchLock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Gets beacon list from service. It's a synchronous call.
     *
     * @param url url for TEVS end point
     * @return list of beacon events
     * @throws BoltException
     * @throws RequestBuildException
     * @throws MalformedURLException
     */
    private List<Beacon> getBeaconList(final String url) throws BoltException,
            RequestBuildException, MalformedURLException {
        // The decorator is rebuilt on every fetch so each request carries the current advertising
        // id, opt-out state and consumption id.
        mTevsClient.decorateTEVSRequest(constructTEVSDecorator());
        return mTevsClient.getBeaconList(url, mAdHttpClient);
    }

    private void reportError(final String errorMessage, final AdError adError, final Throwable exception) {
        // Only the exception message goes to the event reporter; errorMessage appears only in the
        // log.
        DLog.exceptionf(exception, "LiveAdTrackingManager: %s", errorMessage);
        // TODO : beaconURL is passed as null, but we can pass the end point url to server.
        // it may need some more effort like anoymising sensitive information...
        mAdPlaybackStateMachineContext.getPrimaryEventReporter()
                .reportError(adError.toString(), exception.getMessage(), null);
    }

    private void reportWarning(final String warningMessage, final AdError adError) {
        DLog.warnf(warningMessage);
        mAdPlaybackStateMachineContext.getPrimaryEventReporter()
            .reportMetric(new MetricsBuilder()
                .eventType("AdEvent")
                .eventSubtype(adError.toString())
                .note(warningMessage));
    }

    private void reportInfo(final String message, final String eventSubType) {
        DLog.warnf(message);
        mAdPlaybackStateMachineContext.getPrimaryEventReporter()
            .reportMetric(new MetricsBuilder()
                .eventType(QOSEventName.Information.toString())
                .eventSubtype(eventSubType)
                .note(message));
    }

    /**
     * sets up next fetch through tracking uri refresh event.
     **/
    private void setUpNextFetch() {
        DLog.devf("LiveAdTrackingManager: setting up next fetch");
        // get current player
        final VideoPlayer player = mAdPlaybackStateMachineContext.getPrimaryPlayer();
        // get default next fetch time
        final long nextRequestTimeInMillis = mAdPlaybackStateMachineContext.getAdsConfig().getTEVSRequestFrequency()
                .getTotalMilliseconds();
        // next fetch position is the current player position plus the configured request frequency
        final long nextFetchPositionInMillis = player.getCurrentPosition() + nextRequestTimeInMillis;
        // convert the next fetch position from milliseconds to nanoseconds
        final long nextFetchPositionInNanos = TimeUnit.MILLISECONDS.toNanos(nextFetchPositionInMillis);
        // Example: player at 60,000 ms with a 30,000 ms frequency gives 90,000 ms, stored as
        // 90,000,000,000 ns.
        final TimeSpan nextSchedule = new TimeSpan(nextFetchPositionInNanos);
        final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The event carries its own scheduled time, and posting it runs
                // handleTrackingUriRefreshMessageEvent again, which keeps the cycle going.
                mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(nextSchedule));

            }
        };
        final TimelineMonitoringTask refreshTask = new TimelineMonitoringTask(refreshRunnable, nextSchedule, false, true);

        try {
            mTimelineMonitor.scheduleTask(player, refreshTask);
        } catch (IllegalStateException e) {
            DLog.warnf("timeline monitor is halted, no TEVS refresh tasks scheduled");
        }
    }

    /**
     * Accepts a list of recently fetched ad beacons and updates the video timeline events.
     * @param beacons List of recently fetched ad beacons
     */
    private void reScheduleTimelineEvents(final List<Beacon> beacons) {
        // Stale tasks are removed before new ones are added so beacons from the previous fetch
        // cannot fire next to the fresh batch.
        try {
            // remove outdated beacons
            removeTimeLineEvents(mStaleTimelineMonitoringTasks);

            // reset global list of timelines.
            final List<TimelineMonitoringTask> timelineMonitoringTasks = addTimelineEvents(beacons);

            // The stale list is replaced only after every new task is scheduled; on
            // IllegalStateException it is left as it was.
            mStaleTimelineMonitoringTasks.clear();
            mStaleTimelineMonitoringTasks.addAll(timelineMonitoringTasks);
        } catch (IllegalStateException e) {
            DLog.warnf("timeline monitor is halted, no TEVS beacon tasks scheduled");
        }
    }

    /**
     * Adds observers to the player with the current batch of active beacons
     * @param beacons Ad beacons
     */
    private List<TimelineMonitoringTask> addTimelineEvents(final List<Beacon> beacons) {
        final List<TimelineMonitoringTask> timelineMonitoringTasks = Lists.newLinkedList();
        // An empty list leaves no beacon tasks scheduled, since the stale ones have already been
        // removed.
        for (final Beacon beacon : beacons) {
            // Beacons without an offset or duration are skipped and never sent.
            if (beacon.getOffset() != null && beacon.getOffset().getDuration() != null) {
                // The offset is a playback position; for example, an offset of 125,000 ms fires
                // the beacon when playback reaches 125 s.
                final TimeSpan eventTime = TimeSpan.fromMilliseconds(beacon.getOffset().getDuration()
                                                                     .getTotalMilliseconds());
                final Runnable timelineEvent = new Runnable() {
                    @Override
                    public void run() {
                        sendBeacon(beacon);
                    }
                };
                final TimelineMonitoringTask timelineMonitoringTask = new TimelineMonitoringTask(timelineEvent,
                                                                                                 eventTime,
                                                                                                 true,
                                                                                                 true);
                // scheduleTask may throw IllegalStateException when the monitor is halted;
                // reScheduleTimelineEvents() catches it.
                mTimelineMonitor.scheduleTask(mAdPlaybackStateMachineContext.getPrimaryPlayer(),
                                              timelineMonitoringTask);

                timelineMonitoringTasks.add(timelineMonitoringTask);
            }
        }
        return timelineMonitoringTasks;
    }

    /**
     * Removes observers from the player for the given batch of beacons.
     * Stale observers are removed first before updating with fresh one.
     * @param timelineMonitoringTasks tasks to remove
     */
    private void removeTimeLineEvents(final List<TimelineMonitoringTask> timelineMonitoringTasks) {
        for (final TimelineMonitoringTask staleTimelineMonitoringTask : timelineMonitoringTasks) {
            // Tasks are removed from the current primary player, the same player
            // addTimelineEvents() scheduled them on.
            mTimelineMonitor.removeTask(mAdPlaybackStateMachineContext.getPrimaryPlayer(), staleTimelineMonitoringTask);
        }
    }

    /**
     * Checks whether audit ping feature is on and a valid audit ping url presents.
     * @param event play back event
     * @return true if the audit ping url is valid, false otherwise
     */
    private boolean checkAuditPingUrl(final PlaybackEvent event) {
        if (!mIsAuditPingFeatureEnabled) {
            return false;
        }
        // A missing session is reported as an "auditPingError" metric, while a missing URL below
        // is only logged.
        if (mContentSession == null || mContentSession.getContentUrlSelector() == null) {
            DLog.devf("content session not set up yet");
            final String msg = "content session not set up yet";
            reportInfo(msg, "auditPingError");
            return false;
        }
        final String auditPingUrl = mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
        final String msg = String.format("audit ping , auditpingurl = %s, event = %s", auditPingUrl, event.toString());
        if (Strings.isNullOrEmpty(auditPingUrl)) {
            DLog.warnf("audit ping url not available");
            return false;
        }
        DLog.devf("audit ping available");
        // The info metric is sent only when a URL exists, and it includes the full URL and the
        // event.
        reportInfo(msg, "auditPing");
        return true;
    }

    /**
     * Sends audit ping to tracking audit ping url.
     * @param event playback event
     * @param url tracking audit ping url
     */
    private void sendAuditPing(final PlaybackEvent event, final String url) {
        // createtm is wall-clock time in seconds, not the playback position.
        final String auditPingUrl = constructNielsenAuditPingUrl(event, url, (long) TimeSpan.fromMilliseconds(System.currentTimeMillis()).getTotalSeconds());
        DLog.logf("Attempting audit ping on %s", auditPingUrl);
        // The URL is null only for events that are neither start nor stop, and then no ping is
        // sent.
        if (!Strings.isNullOrEmpty(auditPingUrl)) {
            final VastTracking auditPingTracker = new VastTracking(VastTrackingEventType.auditPingEvent, null, URI
                    .create(auditPingUrl));
            pingBeacon(new Beacon(auditPingTracker, mAdHttpClient));
        }
    }

    /**
     * Sends audit ping beacon from background thread
     *
     * @param beacon audit ping beacon
     */
    private void pingBeacon(final Beacon beacon) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.devf("LiveAdTrackingManager: submitting beacon request, type: %s",
                              beacon.getEventType());
                    // Only AdNetworkException is caught below; the QA log records both the sent
                    // and failed outcomes with the ping URL.
                    beacon.pingEvent();
                    reportQuartilesInfoToQos(beacon);
                    QALog.newQALog(QALog.QAEvent.AUDIT_PING_SENT)
                                .addMetric(QALog.QAMetric.AUDIT_PING_URL, beacon.getEvent().getUri())
                                .send();

                } catch (final AdNetworkException networkException) {
                    final String errorICSS = String.format("Failure to send audit beacon for %s",
                                                           beacon.getEvent().getUri());
                    // The formatted message with the URL is only logged; the reporter receives the
                    // exception message.
                    reportError(errorICSS, AdError.AUDIT_PING_NETWORK_ERROR, networkException);

                    QALog.newQALog(QALog.QAEvent.AUDIT_PING_ERROR)
                                .addMetric(QALog.QAMetric.AUDIT_PING_URL, beacon.getEvent().getUri())
                                .send();
                }
            }
        });
    }

    /**
     * Construct audit ping url based on Nielsen workflow.
     * @param event playback event
     * @param tighUrl base audit ping url
     * @param createTimeInSecond the audit ping create time in second
     * @return new audit ping url, or null if the event is neither a start nor a stop event
     */
    @Nullable
    /* VisibleForTesting */
    String constructNielsenAuditPingUrl(final PlaybackEvent event, final String tighUrl, final long createTimeInSecond) {
        final String userWatchSessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
        final String primitiveSessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();
        long googleAdIdFetchTimeout = mAdPlaybackStateMachineContext.getAdsConfig()
                .getGPAIDFetchTimeOut()
                .getTotalMilliseconds();
        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo =
                mAdvertisingIdCollector.get(googleAdIdFetchTimeout, false);
        String advertisingId = advertisingInfo.getAdId();
        // A null opt-out value is treated as opted in.
        Boolean isOptOut = advertisingInfo.isOptOut();

        // checks event type if it is a PlaybackStartEvent or PlaybackStopEvent
        int pingType;
        if (event instanceof PlaybackStartEvent) {
            pingType = mAuditPingStartCode;
        } else if (event instanceof PlaybackStopEvent) {
            pingType = mAuditPingStopCode;
        } else {
            // The advertising id is fetched before this check, so even unsupported events wait for
            // that lookup.
            return null;
        }

        int uooStatus;
        if (isOptOut != null && isOptOut) {
            uooStatus = mAuditPingUooStatusOptOutCode;
            // When opted out, devid is still appended but with an empty value.
            advertisingId = "";
        } else {
            uooStatus = mAuditPingUooStatusOptInCode;
        }
        // Both session ids are sent only as SHA-256 hex digests, never in plain form.
        return Uri.parse(tighUrl).buildUpon()
                .appendQueryParameter("streamid", Hashing.sha256().hashString(primitiveSessionId, Charsets.UTF_8).toString())
                .appendQueryParameter("sessionid", Hashing.sha256().hashString(userWatchSessionId, Charsets.UTF_8).toString())
                .appendQueryParameter("pingtype", String.valueOf(pingType))
                .appendQueryParameter("uoo", String.valueOf(uooStatus))
                .appendQueryParameter("createtm", String.valueOf(createTimeInSecond))
                .appendQueryParameter("devid", advertisingId)
                .build()
                .toString();
    }


    /**
     * Sends beacon from background thread
     *
     * @param beacon beacon to send
     */
    private void sendBeacon(final Beacon beacon) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.devf("LiveAdTrackingManager: submitting beacon request, type: %s",
                              beacon.getEventType());
                    // The beacon is sent with the playhead at send time, which can differ from its
                    // scheduled offset.
                    beacon.sendEvent(getPlayHead(), null);
                    reportQuartilesInfoToQos(beacon);
                } catch (final AdNetworkException networkException) {
                    // The offset is non-null here because only beacons with an offset and duration
                    // are scheduled.
                    final String errorICSS = String.format("Failure to send timed based beacon for %d",
                                                           beacon.getOffset().getDuration().getTotalMilliseconds());
                    reportError(errorICSS, AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, networkException);
                }
            }
        });
    }

    /**
     * Reports the sent beacon event to QoS
     * @param beacon Beacon
     */
    private void reportQuartilesInfoToQos(final Beacon beacon) {
        DLog.devf(beacon.getEventType().toString());
        mAdPlaybackStateMachineContext.getPrimaryEventReporter()
            .reportMetric(new MetricsBuilder()
                .eventType("AdEvent")
                .eventSubtype(beacon.getEventType().toString())
                .note(beacon.getEvent().getUri().toString()));

    }

    private Duration getPlayHead() {
        // Duration is built from the player position in milliseconds.
        return new Duration(mAdPlaybackStateMachineContext.getPrimaryPlayer().getCurrentPosition());
    }

    /**
     * Create and return an {@link AdHttpClient} instance. It will either be a
     * {@link DefaultAdHttpClient} or a {@link BoltHttpAdClient} instance depending on
     * the eligibility rule that is defined in {@link AdsConfig}.
     *
     * @return a {@link AdHttpClient} instance.
     */
    private AdHttpClient createAdHttpClient() {
        final AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();

        // The system http.agent value takes priority, and the configured user agent is used only
        // when it is null or empty; both are sanitized.
        String customUserAgent = System.getProperty("http.agent");
        if (Strings.isNullOrEmpty(customUserAgent)) {
            customUserAgent = adsConfig.getUserAgent();
        }
        customUserAgent = ATVRequestBuilder.sanitizeUserAgent(customUserAgent);

        final HttpParameters adHttpParameters = new HttpParameters.Builder()
                .followRedirects(true)
                .withBeaconRetryCount(adsConfig.getBeaconRetries())
                .withBeaconTimeout((int) adsConfig.getLiveBeaconTimeout().getTotalMilliseconds())
                .withRequestRetryCount(adsConfig.getRequestRetries())
                .withRequestTimeout((int) adsConfig.getRequestTimeout().getTotalMilliseconds())
                .withUserAgent(customUserAgent)
                .build();
        DLog.devf("userAgent for Ads Beacon = %s", customUserAgent);

        // Only the default client gets a persistent cookie store.
        return adsConfig.isBoltHttpClientEnabledForAds()
               ? new BoltHttpAdClient(adHttpParameters)
               : new DefaultAdHttpClient(adHttpParameters, new PersistentAndroidCookieStore());
    }
}
