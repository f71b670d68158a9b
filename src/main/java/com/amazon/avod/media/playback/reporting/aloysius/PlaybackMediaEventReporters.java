/*
 * Groups the media event reporters for one playback, which the nested Factory builds, and drives
 * their lifecycle. Factory.create builds each reporter around the shared event queue, registers
 * the playback reporter with a fresh periodic scheduler, and passes everything to the constructor,
 * which keeps several reporters for callers through getters. initialize decides whether reporting
 * is on for this content, sets up video playback tracking, starts the heartbeat scheduler and
 * initializes every reporter. terminate stops the scheduler, terminates the reporters and flushes
 * the dispatcher. PlaybackReportersConfig supplies the heartbeat interval, ten seconds by default.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Contains a collection of MediaEventReporters for playback.
 */
public class PlaybackMediaEventReporters {
    /**
     * Source of the heartbeat interval, read each time the scheduler is started.
     */
    private final PlaybackReportersConfig mPlaybackReportersConfig;
    
    /**
     * Heartbeat scheduler; Factory gives each instance its own from a provider and registers the
     * playback reporter on it, so starting and stopping it here drives that reporter's periodic
     * production.
     */
    private final PeriodicMediaEventScheduler mPeriodicMediaEventScheduler;

    private final AloysiusBootstrapLoader mAloysiusBootstrapLoader;

    @Nonnull
    private final MediaEventDispatcher mMediaEventDispatcher;

    @Nonnull
    private final AloysiusConfig mAloysiusConfig;
    /**
     * Not final: the constructor first computes it for non-live content, and initialize recomputes
     * it once the content kind is known; terminate reads whichever value was set last.
     */
    private boolean mIsAloysiusEnabled;
    
    /**
     * Every reporter for this playback; initialize and terminate walk it in list order.
     */
    @Nonnull
    private final List<MediaEventReporter> mEventReporters;

    @Nonnull
    private final AloysiusInterfaceReporter mAloysiusInterfaceReporter;

    @Nonnull
    private final AloysiusTimedTextReporter mAloysiusTimedTextReporter;
    
    @Nonnull
    private final AloysiusPlaybackReporter mPlaybackReporter;

    @Nonnull
    private final AloysiusDiagnosticsReporter mDiagnosticsReporter;

    @Nonnull
    private final AloysiusInteractionReporter mAloysiusInteractionReporter;

    @Nonnull
    private final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;

    /**
     * The treatment of this weblab decides whether initialize also starts the bootstrap loader.
     */
    @Nonnull
    private final MobileWeblab mAloysiusRefactorWeblab;
    /**
     * Prefer to call through {@link Factory} for creating
     * instances of PlaybackMediaEventReporters.
     */
    @VisibleForTesting
    public PlaybackMediaEventReporters(@Nonnull final AloysiusConfig aloysiusConfig,
                                       @Nonnull final List<MediaEventReporter> eventReporters,
                                       @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                                       @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                       @Nonnull final AloysiusInterfaceReporter interfaceReporter,
                                       @Nonnull final AloysiusTimedTextReporter timedTextReporter,
                                       @Nonnull final AloysiusPlaybackReporter playbackReporter,
                                       @Nonnull final AloysiusDiagnosticsReporter diagnosticsReporter,
                                       @Nonnull final AloysiusInteractionReporter interactionReporter,
                                       @Nonnull final AloysiusAdIdentifierReporter adIdentifierReporter) {
        // Fills in the config singleton and looks up the refactor weblab by its key in the client
        // weblab map.
        this(aloysiusConfig, PlaybackReportersConfig.getInstance(), eventReporters, mediaEventProducers,
                mediaEventDispatcher, periodicMediaEventScheduler, aloysiusBootstrapLoader, interfaceReporter, timedTextReporter,
                playbackReporter, diagnosticsReporter, interactionReporter, adIdentifierReporter,
                ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_ALOYSIUS_228110"));
    }

    public PlaybackMediaEventReporters(@Nonnull final AloysiusConfig aloysiusConfig,
                                       @Nonnull final PlaybackReportersConfig playbackReportersConfig,
                                       @Nonnull final List<MediaEventReporter> eventReporters,
                                       @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                                       @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler,
                                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                                       @Nonnull final AloysiusInterfaceReporter interfaceReporter,
                                       @Nonnull final AloysiusTimedTextReporter timedTextReporter,
                                       @Nonnull final AloysiusPlaybackReporter playbackReporter,
                                       @Nonnull final AloysiusDiagnosticsReporter diagnosticsReporter,
                                       @Nonnull final AloysiusInteractionReporter interactionReporter,
                                       @Nonnull final AloysiusAdIdentifierReporter adIdentifierReporter,
                                       @Nonnull final MobileWeblab aloysiusRefactorWeblab) {
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        // Provisional value that assumes non-live content, so with a live-only config reporting
        // starts out disabled until initialize says otherwise.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, false /* isLiveContent */);
        
        mPlaybackReportersConfig = Preconditions.checkNotNull(playbackReportersConfig, "playbackReportersConfig");
        mEventReporters = Preconditions.checkNotNull(eventReporters, "eventReporters");
        mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
        mPeriodicMediaEventScheduler = Preconditions.checkNotNull(periodicMediaEventScheduler, "periodicMediaEventScheduler");
        mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        
        mAloysiusInterfaceReporter = Preconditions.checkNotNull(interfaceReporter, "aloysiusInterfaceReporter");
        mAloysiusTimedTextReporter = Preconditions.checkNotNull(timedTextReporter, "aloysiusTimedTextReporter");
        mPlaybackReporter = Preconditions.checkNotNull(playbackReporter, "playbackReporter");
        mDiagnosticsReporter = Preconditions.checkNotNull(diagnosticsReporter, "diagnosticsReporter");
        mAloysiusInteractionReporter = Preconditions.checkNotNull(interactionReporter, "aloysiusInteractionReporter");
        Preconditions.checkNotNull(mediaEventProducers, "mediaEventProducers");
        mAloysiusAdIdentifierReporter = Preconditions.checkNotNull(adIdentifierReporter, "aloysiusAdIdentifierReporter");
        mAloysiusRefactorWeblab = Preconditions.checkNotNull(aloysiusRefactorWeblab, "aloysiusRefactorWeblab");
    }

    /**
     * Reporting follows the global switch unless the config limits it to live content, in which
     * case non-live content is always off. Example: live-only true and isLiveContent false gives
     * false; live-only true and isLiveContent true gives config.isAloysiusEnabled(); live-only
     * false gives config.isAloysiusEnabled() either way.
     */
    private boolean isAloysiusEnabled(final AloysiusConfig config, final boolean isLiveContent) {
        return !config.isLiveContentOnlyEnabled() || isLiveContent ? config.isAloysiusEnabled() : false;
    }
    
    @Nonnull
    public AloysiusInterfaceReporter getAloysiusInterfaceReporter() {
        return mAloysiusInterfaceReporter;
    }

    @Nonnull
    public AloysiusTimedTextReporter getAloysiusTimedTextReporter() {
        return mAloysiusTimedTextReporter;
    }

    @Nonnull
    public AloysiusInteractionReporter getAloysiusInteractionReporter() {
        return mAloysiusInteractionReporter;
    }
    
    @Nonnull
    public AloysiusPlaybackReporter getPlaybackReporter() {
        return mPlaybackReporter;
    }
    
    @Nonnull
    public AloysiusDiagnosticsReporter getDiagnosticsReporter() {
        return mDiagnosticsReporter;
    }

    @Nonnull
    public AloysiusAdIdentifierReporter getAloysiusAdIdentifierReporter() {
        return mAloysiusAdIdentifierReporter;
    }

    public void initialize(@Nullable final VideoPlayer videoPlayer,
                           @Nullable final PlaybackExperienceController playbackExperienceController,
                           final boolean isLiveContent) {
        
        // Recomputed here because only now is it known whether the content is live; terminate
        // later relies on this value.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, isLiveContent);

        if (mPlaybackReporter != null) {
            // Playback tracking is set up before the enabled check, so it happens even when
            // reporting is off.
            mPlaybackReporter.initializeVideoPlayback(videoPlayer, playbackExperienceController, isLiveContent);
        }
        if (mIsAloysiusEnabled) {
            // Treatment T1 skips the bootstrap loader, and any other treatment initializes it
            // before the scheduler starts. Both branches then start the heartbeat and initialize
            // every reporter in list order.
            if (mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
                setCyclicReportingPaused(false);
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
            } else {
                mAloysiusBootstrapLoader.initialize();
                setCyclicReportingPaused(false);
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
            }
        }
    }

    /**
     * Does nothing when reporting was disabled at the last initialize, or at construction if
     * initialize was never called.
     */
    public void terminate() {
        if (mIsAloysiusEnabled) {
            // The heartbeat stops first, so no periodic events are produced while the reporters
            // shut down.
            setCyclicReportingPaused(true);

            for (final MediaEventReporter reporter : mEventReporters) {
                reporter.terminate();
            }
            // Runs after the reporters have terminated, so it comes after any events they emit
            // while shutting down.
            mMediaEventDispatcher.flush();
        }
    }

    /**
     * Pausing stops the scheduler; resuming starts it with the heartbeat interval in milliseconds,
     * read from the config on each call. Example: the default ten seconds becomes 10000 ms.
     */
    public void setCyclicReportingPaused(final boolean paused) {
        if (paused) {
            mPeriodicMediaEventScheduler.stop();
        } else {
            mPeriodicMediaEventScheduler.start(mPlaybackReportersConfig.getHeartBeatInterval().getTotalMilliseconds());
        }
    }
    
    /**
     * Holds the injected dependencies shared across playbacks and builds a new set of reporters
     * for each playback.
     */
    public static class Factory {

        protected final MediaEventQueue mEventQueue;

        protected final MediaEventDispatcher mMediaEventDispatcher;

        /**
         * Kept as a provider so that create can ask for a scheduler for each playback.
         */
        protected final Provider<PeriodicMediaEventScheduler> mPeriodicSchedulerProvider;

        protected final Set<MediaEventProducer> mProducers;

        protected final AloysiusBootstrapLoader mAloysiusBootstrapLoader;

        protected final Context mContext;

        protected final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;

        @Nonnull
        protected final AloysiusConfig mAloysiusConfig;

        /**
         * Injected entry point; fills in the config and playback state tracker singletons.
         */
        @Inject
        public Factory(@Nonnull final MediaEventQueue mediaEventQueue,
                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                       @Nonnull final Provider<PeriodicMediaEventScheduler> periodicScheduler,
                       @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                       @Nonnull final Context context) {
            this(AloysiusConfig.getInstance(), mediaEventQueue, mediaEventDispatcher, periodicScheduler, mediaEventProducers,
                    aloysiusBootstrapLoader, context, AloysiusPlaybackStateTracker.getInstance());
        }

        @VisibleForTesting
        Factory(@Nonnull final AloysiusConfig aloysiusConfig,
                @Nonnull final MediaEventQueue mediaEventQueue,
                @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                @Nonnull final Provider<PeriodicMediaEventScheduler> periodicScheduler,
                @Nonnull final Set<MediaEventProducer> mediaEventProducers,
                @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                @Nonnull final Context context,
                @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
            
            mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
            mEventQueue = Preconditions.checkNotNull(mediaEventQueue, "eventQueue");
            mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
            mPeriodicSchedulerProvider = Preconditions.checkNotNull(periodicScheduler, "periodicSchedulerProvider");
            mProducers = Preconditions.checkNotNull(mediaEventProducers, "producers");
            mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
            mContext = Preconditions.checkNotNull(context, "context");
            mAloysiusPlaybackStateTracker = 
                    Preconditions.checkNotNull(aloysiusPlaybackStateTracker, "aloysiusBootstrapLoader");
        }

        /**
         * Constructs a PlaybackMediaEventReporters.
         */
        @Nonnull
        public PlaybackMediaEventReporters create(@Nullable final ContentManagementEventBus contentManagementEventBus,
                                                  @Nullable final PlaybackEventTransport playbackEventTransport,
                                                  @Nullable final AdEventTransport adEventTransport,
                                                  @Nonnull final ConsumptionIdProvider consumptionIdProvider,
                                                  final boolean isLiveContent) {

            // The order of additions here is the order in which initialize and terminate reach the
            // reporters.
            final List<MediaEventReporter> eventReporters = Lists.newLinkedList();

            // Every reporter built below writes into the same event queue held by the factory.
            eventReporters.add(new AloysiusAcquisitionReporter(
                    Preconditions.checkNotNull(mEventQueue, "eventQueue"),
                    contentManagementEventBus, adEventTransport));

            // Fetched once per create call, and only this scheduler is handed to the new instance.
            final PeriodicMediaEventScheduler periodicMediaEventScheduler = mPeriodicSchedulerProvider.get();

            final AloysiusPlaybackReporter playbackReporter =
                    new AloysiusPlaybackReporter(mEventQueue,
                            contentManagementEventBus,
                            playbackEventTransport,
                            adEventTransport,
                            consumptionIdProvider,
                            mAloysiusPlaybackStateTracker);

            eventReporters.add(playbackReporter);
            // Registering it makes the playback reporter produce on each heartbeat once initialize
            // starts the scheduler.
            periodicMediaEventScheduler.addMediaEventProducer(playbackReporter);

            // The live flag goes to the interface reporter at construction, while the outer
            // instance only learns it later in initialize.
            final AloysiusInterfaceReporterImpl interfaceReporter = new AloysiusInterfaceReporterImpl(mEventQueue, isLiveContent);
            eventReporters.add(interfaceReporter);

            final AloysiusTimedTextReporter timedTextReporter = new AloysiusTimedTextReporter(mEventQueue);
            eventReporters.add(timedTextReporter);

            final AloysiusInteractionReporter interactionReporter =
                    new AloysiusInteractionReporter(mEventQueue, mAloysiusPlaybackStateTracker);
            eventReporters.add(interactionReporter);

            // The audio track and display reporters are added only when a playback transport
            // exists; the display reporter sits under the same check even though it takes only the
            // context.
            if (playbackEventTransport != null) {
                eventReporters.add(new AloysiusAudioTrackReporter(mEventQueue, playbackEventTransport));
                eventReporters.add(new AloysiusDisplayReporter(mEventQueue, mContext));
            }

            AloysiusAdIdentifierReporterImpl adIdentifierReporter = new AloysiusAdIdentifierReporterImpl(mEventQueue);
            eventReporters.add(adIdentifierReporter);
            
            // The error, failover, diagnostics and heuristic reporters receive the transports and
            // event bus as given, including null ones.
            eventReporters.add(new AloysiusErrorEventReporter(mEventQueue, playbackEventTransport, adEventTransport));

            eventReporters.add(new AloysiusFailoverReporter(mEventQueue, contentManagementEventBus));

            final AloysiusDiagnosticsReporter diagnosticsReporter = new AloysiusDiagnosticsReporter(
                    mEventQueue, contentManagementEventBus, playbackEventTransport);
            eventReporters.add(diagnosticsReporter);

            eventReporters.add(new AloysiusPlayerHeuristicReporter(mEventQueue, playbackEventTransport));

            // Uses the constructor that reads PlaybackReportersConfig and the refactor weblab from
            // their global sources; the injected producers are passed through unchanged.
            return new PlaybackMediaEventReporters(mAloysiusConfig,
                    eventReporters,
                    mProducers,
                    mMediaEventDispatcher,
                    periodicMediaEventScheduler,
                    mAloysiusBootstrapLoader,
                    interfaceReporter,
                    timedTextReporter,
                    playbackReporter,
                    diagnosticsReporter,
                    interactionReporter,
                    adIdentifierReporter);
        }

        /**
         * Builds a standalone reporter with no transports; it is not added to any reporter list
         * here, so no lifecycle call reaches it from this class.
         */
        @Nonnull
        public AloysiusErrorEventReporter createErrorEventReporter() {
            return new AloysiusErrorEventReporter(mEventQueue, null, null);
        }

        @Nonnull
        public AloysiusInteractionReporter createInteractionReporter() {
            return new AloysiusInteractionReporter(mEventQueue, mAloysiusPlaybackStateTracker);
        }

        @Nonnull
        public AloysiusDisplayReporter createAloysiusDisplayReporter() {
            return new AloysiusDisplayReporter(mEventQueue, mContext);
        }
    }

    /**
     * Configuration read through MediaConfigBase, exposed as a lazily created singleton.
     */
    static class PlaybackReportersConfig extends MediaConfigBase {

        public static PlaybackReportersConfig getInstance() {
            return InstanceHolder.sConfig;
        }

        /**
         * Heartbeat interval under this key, defaulting to ten seconds when no value is
         * configured.
         */
        private final TimeConfigurationValue mHeartBeatInterval = newTimeConfigurationValue(
                "playback.aloysius.heartbeat.interval",
                TimeSpan.fromSeconds(10),
                TimeUnit.SECONDS);

        private PlaybackReportersConfig() { }

        public TimeSpan getHeartBeatInterval() {
            return mHeartBeatInterval.getValue();
        }

        /**
         * The JVM initializes this holder on first access, so the config is built once, when
         * getInstance is first called.
         */
        private static class InstanceHolder {
            private static final PlaybackReportersConfig sConfig = new PlaybackReportersConfig();
        }

    }
}
