/*
 * Builds a Sye-backed video presentation for live streams, or returns null so the caller can use
 * another player, as the warning about falling back to the normal player shows. After its checks
 * pass, newVideoPresentation reads SyeConfig into the player settings, picks a CDN, creates the
 * Sye player and then builds the controller, player, reporters, statistics and diagnostics around
 * it. One single-thread executor, one event channel, the CDN selector, the timeline holder and the
 * reporter holder are shared by several of these objects. Two pairs depend on call order: the
 * error retry handler gets the player only after the player is created, and the lifecycle handler
 * gets the presentation only after the presentation is created.
 */
package com.amazon.avod.playback.sye;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.internal.DisabledDiagnosticsController;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig;
import com.amazon.avod.playback.sye.diagnostics.SyeDiagnosticsController;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.NotificationHandler;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeErrorRetryHandler;
import com.amazon.avod.playback.sye.listeners.SyeEventForwarder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.playback.sye.statistics.AloysiusStatisticsListener;
import com.amazon.avod.playback.sye.statistics.StatisticsListener;
import com.amazon.avod.playback.sye.statistics.StatisticsNotifier;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.util.SyeConfig;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyePlayerConfig;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Creates {@link SyeVideoPresentation} instances from a specification and supporting information.
 */
public class SyeVideoPresentationFactory implements VideoPresentationFactory {

    /**
     * All four flags are true; this policy is chosen when the selected CDN reports a DVR duration
     * other than -1.
     */
    private static final TimeShiftPolicy SEEK_ENABLED_TIME_SHIFT_POLICY = new TimeShiftPolicy(true, true, true, true);
    /**
     * All four flags are false; this policy is used when the CDN reports a DVR duration of -1.
     */
    private static final TimeShiftPolicy NO_TIME_SHIFT_POLICY = new TimeShiftPolicy(false, false, false, false);

    private final Context mContext;
    private final PlaybackActivityTracker mTracker;
    private final SyeAloysiusReporters.Factory mAloysiusReporterFactory;
    private final DiagnosticsConfig mDiagnosticsConfig;
    private final EventReporterFactory mQosReporterFactory;
    /**
     * Passed to SyeInitializer.setup on every call to newVideoPresentation.
     */
    private final SyeAPIConfig mSyeAPIConfig;
    /**
     * newVideoPresentation waits on this before it checks for a third-party device.
     */
    private final DeviceIdentity mDeviceIdentity;

    /**
     * Takes only three dependencies from injection and fills in the rest from process-wide
     * singletons, plus a new SyeAPIConfig.
     */
    @Inject
    public SyeVideoPresentationFactory(@Nonnull final SyeAloysiusReporters.Factory reporterFactory,
                                       @Nonnull final Context context,
                                       @Nonnull final EventReporterFactory qosReporterFactory) {
        this(reporterFactory,
                context,
                PlaybackActivityTracker.getInstance(),
                DiagnosticsConfig.getInstance(),
                qosReporterFactory,
                new SyeAPIConfig(),
                MediaSystemSharedDependencies.getInstance().getDeviceIdentity());
    }

    /**
     * Accepts every collaborator directly; each argument is null-checked, so a null fails at once
     * with a NullPointerException that names the argument.
     */
    SyeVideoPresentationFactory(@Nonnull final SyeAloysiusReporters.Factory reporterFactory,
                                @Nonnull final Context context,
                                @Nonnull final PlaybackActivityTracker tracker,
                                @Nonnull final DiagnosticsConfig diagnosticsConfig,
                                @Nonnull final EventReporterFactory qosReporterFactory,
                                @Nonnull final SyeAPIConfig syeApiConfig,
                                @Nonnull final DeviceIdentity deviceIdentity) {
        this.mAloysiusReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
        this.mContext = Preconditions.checkNotNull(context, "context");
        this.mTracker = Preconditions.checkNotNull(tracker, "tracker");
        this.mDiagnosticsConfig = Preconditions.checkNotNull(diagnosticsConfig, "diagnosticsConfig");
        this.mQosReporterFactory = Preconditions.checkNotNull(qosReporterFactory, "qosReporterFactory");
        this.mSyeAPIConfig = Preconditions.checkNotNull(syeApiConfig, "syeAPIConfig");
        this.mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
    }

    /**
     * Returns null in four cases: a non-live spec, a third-party device below API 24, no Sye URLs,
     * or no current activity. Otherwise it returns a new presentation that owns its own player,
     * executor and listeners.
     */
    @Override
    @Nullable
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification videoSpec,
                                                  @Nullable final File outlockBaseDirectory,
                                                  @Nonnull final VideoOptions videoOptions) {
        // On-demand content is never handled here.
        if (!videoSpec.isLiveStream()) {
            return null;
        }

        // Block until the device identity is initialized
        mDeviceIdentity.waitOnInitialized();
        // Third-party devices need API level 24 or later for the Sye player
        if (mDeviceIdentity.isThirdParty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }

        final List<Cdn> syeUrls = videoSpec.getSyeUrls();

        // A null list and an empty list are both treated as having no Sye source.
        if (syeUrls == null || syeUrls.isEmpty()) {
            return null;
        }

        // The activity is required because SyeAPI.createPlayer takes it.
        final Optional<Activity> maybeActivity = mTracker.getCurrentActivity();
        if (!maybeActivity.isPresent()) {
            DLog.warnf("No playback activity found! Cannot create sye player, fallback to normal player");
            return null;
        }

        // Runs before any Sye object is created for this presentation, using the application
        // context rather than the activity.
        SyeInitializer.setup(mContext.getApplicationContext(), mSyeAPIConfig);
        final Activity activity = maybeActivity.get();
        // The selector is built from the spec and later shared by the event forwarder, the
        // controller, the player, the statistics listener and the diagnostics controller.
        final SyeCdnSelector syeCdnSelector = SyeCdnSelector.fromSpecs(videoSpec);
        final VideoPlayerLifecyleEventHandler lifecycleEventHandler = new VideoPlayerLifecyleEventHandler();
        // The QoS reporter is keyed by the user watch session id from the options.
        final PlaybackEventReporter eventReporter = mQosReporterFactory.newStandaloneEventReporter(videoOptions.getUserWatchSessionId());

        // A one-thread pool, so the retry handler, event forwarder and statistics notifier all
        // share it and their tasks run one at a time; the presentation receives it at the end.
        final ScheduledThreadPoolExecutor executor =
                ScheduledExecutorBuilder.newBuilderFor(this, "SyeScheduledExecutor")
                        .withFixedThreadPoolSize(1).build();

        // This channel is shared by the media event reporters, the event forwarder and the
        // statistics listener.
        final PlaybackEventTransport eventChannel = new PlaybackEventTransport();
        final SyePlayerConfig syePlayerConfig = new SyePlayerConfig();

        final SyeConfig config = SyeConfig.getInstance();
        syePlayerConfig.setPreferredInitialBitrate(config.getPreferredStartBitrate());
        // A positive value overrides the server's delay: for example, 3000 sets a 3000 ms
        // presentation delay. A value of 0 or less leaves the setting untouched, so the server's
        // delay applies.
        final int preferredDelayMillis = config.getPreferredDelayMillis();
        if (preferredDelayMillis > 0) {
            syePlayerConfig.setPresentationDelayMillis(preferredDelayMillis);
            DLog.logf("Client enforces presentation delay to be %s millis", preferredDelayMillis);
        } else {
            DLog.logf("Use server presentation delay");
        }
        syePlayerConfig.setContinuePlaybackInBackground(config.getContinuePlayInBackground());
        syePlayerConfig.setLoadingStallHoldOffDurationMillis(config.getLoadingStallHoldOffDurationMillis());
        syePlayerConfig.setPlayingStallHoldOffDurationMillis(config.getPlayingStallHoldOffDurationMillis());
        syePlayerConfig.setPlayingStallThresholdMillis(config.getPlayingStallThresholdMillis());
        syePlayerConfig.setStallPlayingThresholdMillis(config.getStallPlayingThresholdMillis());
        
        // The CDN's URL and credential become the frontend, which the Sye system wraps.
        final SyeCdn cdn = syeCdnSelector.getCdn();
        final SyeFrontend syeFrontend = new SyeFrontend(cdn.getUrl(), cdn.getCredential());
        final SyeSystem syeSystem = new SyeSystem(syeFrontend);
        DLog.logf("Selected Sye Cdn %s", cdn.getCdnName());

        // The handler is passed into createPlayer before the player exists and only receives the
        // player through setSyePlayer afterwards. Until then it holds no player.
        final SyeErrorRetryHandler errorRetryHandler = new SyeErrorRetryHandler(executor, config.getRetryIntervalMillis());
        final ISyePlayer syePlayer = SyeAPI.createPlayer(syeSystem, syePlayerConfig, activity, errorRetryHandler);
        errorRetryHandler.setSyePlayer(syePlayer);

        // Each holder is registered as a listener on the player and later handed to the
        // controller, the player or the bitrate filter.
        final AudioTracksHolder audioTracksHolder = new AudioTracksHolder();
        syePlayer.addListener(audioTracksHolder);

        final VideoTracksHolder videoTracksHolder = new VideoTracksHolder();
        syePlayer.addListener(videoTracksHolder);

        final SubtitleTracksHolder subtitleTracksHolder = new SubtitleTracksHolder();
        syePlayer.addListener(subtitleTracksHolder);

        final SyeTimelineHolder timelineHolder = new SyeTimelineHolder();
        syePlayer.addListener(timelineHolder);

        // This one proxy is shared by the event forwarder, the notification handler and
        // SyeVideoPlayer.
        final PlaybackListenerProxy playbackListener = new PlaybackListenerProxy();

        final String urlSetId = syeCdnSelector.getCdn().getUrlSetId();
        final PlaybackMediaEventReporters mediaEventReporters = mAloysiusReporterFactory.create(eventChannel, urlSetId);
        // The forwarder is registered once per listener interface, and each cast picks which
        // addListener overload is called.
        final SyeEventForwarder eventForwarder = new SyeEventForwarder(playbackListener, eventChannel, timelineHolder, syeCdnSelector,
                executor, config, mediaEventReporters);
        syePlayer.addListener((IStateChangeListener)eventForwarder);
        syePlayer.addListener((IVideoTrackListener)eventForwarder);
        syePlayer.addListener((IAudioTrackListener)eventForwarder);
        syePlayer.addListener((ITeardownListener)eventForwarder);
        syePlayer.addListener((IErrorListener)eventForwarder);
        syePlayer.addListener((IEgressInfoListener)eventForwarder);
        final String vcid = videoSpec.getVCID();
        // The notification handler is tied to this spec's VCID and reports through the same
        // playback listener proxy.
        final NotificationHandler notificationHandler = new NotificationHandler(
                playbackListener,
                vcid);
        syePlayer.addListener(notificationHandler);


        // This holder is empty when the controller and player receive it; setMediaEventReporters
        // fills it only after the player has been built.
        final AloysiusReporterHolder reporterHolder = new AloysiusReporterHolder();


        // For example, a DVR duration of 7200000 selects the seek-enabled policy, while -1 selects
        // the no-time-shift policy.
        final TimeShiftPolicy timeShiftPolicy =
                cdn.getDvrDurationMillis() != -1L ? SEEK_ENABLED_TIME_SHIFT_POLICY : NO_TIME_SHIFT_POLICY;
        final SyeViewHolder viewHolder = new SyeViewHolder();
        // The filter works from the same video tracks holder the controller receives.
        final BitrateFilter filter = new BitrateFilter(videoTracksHolder);

        final SyePlaybackExperienceController playbackExperienceController = new SyePlaybackExperienceController(
                syePlayer,
                syeCdnSelector,
                reporterHolder,
                audioTracksHolder,
                videoTracksHolder,
                subtitleTracksHolder,
                viewHolder,
                timelineHolder,
                timeShiftPolicy,
                filter,
                config);

        // The player shares the view holder, timeline holder, reporter holder and CDN selector
        // with the controller.
        final VideoPlayer player =
                new SyeVideoPlayer(playbackListener, activity, syePlayer, timelineHolder, viewHolder, playbackExperienceController, reporterHolder, syeCdnSelector, config);

        // The lifecycle handler listens to the player here and is linked to the presentation once
        // that exists.
        player.addListener(lifecycleEventHandler);
        // The reporters go into the shared holder before initialize, so the controller and player
        // can reach them.
        reporterHolder.setMediaEventReporters(mediaEventReporters);

        // This needs both the player and the controller, so it can only run after both exist. The
        // live flag comes from the spec's content type.
        mediaEventReporters.initialize(
                player,
                playbackExperienceController,
                ContentType.isLive(videoSpec.getContentType()));

        // The notifier runs on the shared executor. The reporting listener is always added, while
        // the diagnostics listener is added only when the diagnostics view is available.
        final StatisticsNotifier statisticsNotifier = StatisticsNotifier.create(syePlayer, executor, config);
        statisticsNotifier.addListener(new AloysiusStatisticsListener(eventChannel, syeCdnSelector));

        final DiagnosticsController diagnosticsController;
        if (mDiagnosticsConfig.isDiagnosticsViewAvailable()) {
            final SyeDiagnosticsController syeDiagnosticsController = new SyeDiagnosticsController(mContext, syeCdnSelector);
            statisticsNotifier.addListener((StatisticsListener) syeDiagnosticsController);
            diagnosticsController = syeDiagnosticsController;
        } else {
            // Used when the diagnostics view is unavailable, so no statistics listener is added
            // for diagnostics.
            diagnosticsController = new DisabledDiagnosticsController();
        }

        final SyeVideoPresentation presentation =
                new SyeVideoPresentation(
                        videoSpec,
                        player,
                        eventReporter,
                        lifecycleEventHandler,
                        diagnosticsController,
                        executor);

        // The presentation takes the lifecycle handler in its constructor, so the handler can only
        // be pointed back at it after construction.
        lifecycleEventHandler.setPresentation(presentation);

        return presentation;
    }
}
