/*
 * Gates an event-reporting pipeline behind a weblab treatment and a config flag, then starts its
 * bootstrap loader and three media event reporters. The injected constructor builds default
 * reporters over the supplied event queue and delegates to the full constructor, which null-checks
 * and stores every dependency. initialize() must be called for event processing to start. The
 * getters hand out reporters wrapped in Optional, present only while the weblab's current
 * treatment is T1; they do not consult the config flag or whether initialize() ran.
 */
package com.amazon.avod.media.aloysius;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporterImpl;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusRemoteReporter;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * This class provides the entry point into aloysius. It initializes Aloysius components and provide
 * clients access to the interfaces to Aloysius.
 */
public class AloysiusInitializer {
    private final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
    private final MediaEventDispatcher mMediaEventDispatcher;
    private final MediaEventQueue mMediaEventQueue;
    private final AloysiusConfig mAloysiusConfig;
    /**
     * Gates initialize() and all three getters; getCurrentTreatment() is called afresh each time
     * rather than cached, so each call sees the treatment current at that moment.
     */
    private final MobileWeblab mAloysiusRefactorWeblab;

    private final AloysiusInterfaceReporter mAloysiusInterfaceReporter;
    private final AloysiusInteractionReporter mAloysiusInteractionReporter;
    private final AloysiusRemoteReporter mAloysiusRemoteReporter;

    @Inject
    public AloysiusInitializer(final @Nonnull AloysiusBootstrapLoader aloysiusBootstrapLoader,
                               final @Nonnull MediaEventDispatcher mediaEventDispatcher,
                               final @Nonnull MediaEventQueue eventQueue) {
        // All three default reporters are built around the same eventQueue that this instance also
        // stores, and the weblab is looked up by name among the client SDK weblabs.
        this(aloysiusBootstrapLoader,
             mediaEventDispatcher,
             eventQueue,
             AloysiusConfig.getInstance(),
             createAloysiusInterfaceReporter(eventQueue),
             createAloysiusInteractionReporter(eventQueue),
             createAloysiusRemoteReporter(eventQueue),
             ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_ALOYSIUS_228110"));
    }

    /**
     * This CTOR allows clients to override all the dependencies for this class. Otherwise,
     * initialize this class using the three-param CTOR above.
     */
    public AloysiusInitializer(final @Nonnull AloysiusBootstrapLoader aloysiusBootstrapLoader,
                               final @Nonnull MediaEventDispatcher mediaEventDispatcher,
                               final @Nonnull MediaEventQueue eventQueue,
                               final @Nonnull AloysiusConfig aloysiusConfig,
                               final @Nonnull AloysiusInterfaceReporter aloysiusInterfaceReporter,
                               final @Nonnull AloysiusInteractionReporter aloysiusInteractionReporter,
                               final @Nonnull AloysiusRemoteReporter aloysiusRemoteReporter,
                               final @Nonnull MobileWeblab aloysiusRefactorWeblab) {
        // Each checkNotNull throws NullPointerException carrying the parameter name, so a missing
        // dependency fails here at construction instead of later in initialize() or a getter.
        mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
        mMediaEventQueue = Preconditions.checkNotNull(eventQueue, "eventQueue");
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mAloysiusRefactorWeblab = Preconditions.checkNotNull(aloysiusRefactorWeblab, "aloysiusRefactorWeblab");
        mAloysiusInterfaceReporter = Preconditions.checkNotNull(aloysiusInterfaceReporter, "aloysiusInterfaceReporter");
        mAloysiusInteractionReporter = Preconditions.checkNotNull(aloysiusInteractionReporter, "aloysiusInteractionReporter");
        mAloysiusRemoteReporter = Preconditions.checkNotNull(aloysiusRemoteReporter, "aloysiusRemoteReporter");
    }

    /**
     * Initialize the relevant components of Aloysius pipeline.
     */
    public void initialize() {
        // Any treatment other than T1 returns at once, leaving the bootstrap loader and every
        // reporter uninitialized.
        if (!mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return;
        }

        // Only consulted once the weblab check has passed; both gates must hold before anything is
        // started.
        if (!mAloysiusConfig.isAloysiusEnabled()) {
            return;
        }

        // Initialize the Aloysius Bootstrap Loader to start event processing.
        mAloysiusBootstrapLoader.initialize();

        // Initialize MediaEvent reporters
        final List<MediaEventReporter> mediaEventReporters = Lists.newArrayList();
        // Reporters are initialized in list order, interface, interaction, then remote, and only
        // after the bootstrap loader; an exception from one stops the ones after it from being
        // initialized.
        mediaEventReporters.add(mAloysiusInterfaceReporter);
        mediaEventReporters.add(mAloysiusInteractionReporter);
        mediaEventReporters.add(mAloysiusRemoteReporter);
        for (final MediaEventReporter reporter : mediaEventReporters) {
            reporter.initialize();
        }
    }

    /**
     * Get the Aloysius Interface Reporter. The reporter should be used by components responsible
     * for reporting interface events.
     */
    public @Nonnull Optional<AloysiusInterfaceReporter> getAloysiusInterfaceReporter() {
        // Uses the same T1 check as initialize() but not the config check, so with T1 and Aloysius
        // disabled in config this still returns a reporter on which initialize() was never called.
        if (!mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return Optional.absent();
        }
        return Optional.of(mAloysiusInterfaceReporter);
    }

    /**
     * Get the Aloysius Interaction Reporter. The reporter should be used by components responsible
     * for reporting user interaction events.
     */
    public @Nonnull Optional<AloysiusInteractionReporter> getAloysiusInteractionReporter() {
        // Same T1-only gate as the other getters; absent under any other treatment.
        if (!mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return Optional.absent();
        }
        return Optional.of(mAloysiusInteractionReporter);
    }

    /**
     * Get the Aloysius Remote Reporter. The reporter should be used by components responsible
     * for reporting remote events.
     */
    public @Nonnull Optional<AloysiusRemoteReporter> getAloysiusRemoteReporter() {
        // Same T1-only gate; returns the instance stored at construction, so repeated calls yield
        // the same reporter.
        if (!mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return Optional.absent();
        }
        return Optional.of(mAloysiusRemoteReporter);
    }

    private static @Nonnull
    AloysiusInterfaceReporter createAloysiusInterfaceReporter(final @Nonnull MediaEventQueue eventQueue) {
        // Wraps the shared queue; the second constructor argument is passed as true.
        return new AloysiusInterfaceReporterImpl(eventQueue, true);
    }

    private static @Nonnull
    AloysiusInteractionReporter createAloysiusInteractionReporter(final @Nonnull MediaEventQueue eventQueue) {
        // The cast gives the null literal the static type AloysiusPlaybackStateTracker, so the
        // constructor taking that parameter type is chosen; no tracker is supplied.
        return new AloysiusInteractionReporter(eventQueue, (AloysiusPlaybackStateTracker) null);
    }

    private static @Nonnull
    AloysiusRemoteReporter createAloysiusRemoteReporter(final @Nonnull MediaEventQueue eventQueue) {
        // Needs only the shared event queue.
        return new AloysiusRemoteReporter(eventQueue);
    }
}
