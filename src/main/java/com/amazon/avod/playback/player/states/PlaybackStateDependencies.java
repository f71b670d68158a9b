/*
 * Bundles the long-lived collaborators every playback engine state needs: the action queue, video
 * renderer, event transport, sample receiver, timeline, profilers, network manager, config,
 * decryption context factory, renderer scheme and two reporters. Every field is final and only
 * read through getters, so one instance can be handed to many states without any of them changing
 * what the others see. The constructor null-checks only the action queue and the two reporters.
 * Every other argument is stored as given, and its getter returns whatever was passed, null
 * included.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Package-private, so only code in this package, such as the factory's second constructor, can
 * build one directly; outside callers go through the factory's public constructor.
 */
class PlaybackStateDependencies {
    private final PlaybackActionQueue mActionQueue;
    /**
     * On the factory's public path this receiver is built from the same renderer and config held
     * here, so it and getRenderer refer to one renderer.
     */
    private final RendererSampleReceiver mDataForwarder;
    private final VideoRenderer mVideoRenderer;
    private final VideoPlaybackTimeline mTimeline;
    private final PlaybackEventTransport mEventTransport;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final MediaProfiler mMediaProfiler;
    private final PlaybackConfig mPlaybackConfig;
    private final DecryptionContextFactory mContextFactory;
    private final RendererScheme mRendererScheme;

    @Nonnull
    private final AloysiusPlaybackReporterInterface mPlaybackReporter;

    @Nonnull
    private final AloysiusInteractionReporterInterface mInteractionReporter;

    public PlaybackStateDependencies(@Nonnull final PlaybackActionQueue actionQueue, final VideoRenderer videoRenderer,
                                     final PlaybackEventTransport eventTransport, final RendererSampleReceiver dataForwarder,
                                     final VideoPlaybackTimeline timeline, final MediaProfiler mediaProfiler,
                                     final NetworkConnectionManager networkConnectionManager, final PlaybackConfig playbackConfig,
                                     final DecryptionContextFactory contextFactory, final RendererScheme rendererScheme,
                                     @Nonnull final AloysiusPlaybackReporterInterface playbackInterface,
                                     @Nonnull final AloysiusInteractionReporterInterface interactionReporter) {
        // checkNotNull returns its argument, so the check and the assignment happen in one step; a
        // null queue fails construction with a NullPointerException whose message is
        // "actionQueue".
        mActionQueue = Preconditions.checkNotNull(actionQueue, "actionQueue");
        // No checks from here until the reporters: a null renderer, transport or other
        // collaborator is accepted and later returned by its getter as null.
        mVideoRenderer = videoRenderer;
        mEventTransport = eventTransport;
        mDataForwarder = dataForwarder;
        mTimeline = timeline;
        mMediaProfiler = mediaProfiler;
        mNetworkConnectionManager = networkConnectionManager;
        mPlaybackConfig = playbackConfig;
        mContextFactory = contextFactory;
        mRendererScheme = rendererScheme;
        // The parameter is named playbackInterface, but a null value fails with the message
        // "playbackReporter", matching the field and getter.
        mPlaybackReporter = Preconditions.checkNotNull(playbackInterface, "playbackReporter");
        mInteractionReporter = Preconditions.checkNotNull(interactionReporter, "interactionReporter");
    }

    public PlaybackEventTransport getEventTransport() {
        return mEventTransport;
    }

    @Nonnull
    public AloysiusPlaybackReporterInterface getPlaybackReporter() {
        return mPlaybackReporter;
    }

    public RendererSampleReceiver getDataForwarder() {
        return mDataForwarder;
    }

    @Nonnull
    public PlaybackActionQueue getActionQueue() {
        return mActionQueue;
    }

    public VideoRenderer getRenderer() {
        return mVideoRenderer;
    }

    public MediaProfiler getProfiler() {
        return mMediaProfiler;
    }

    public VideoPlaybackTimeline getTimeline() {
        return mTimeline;
    }

    public NetworkConnectionManager getNetworkConnectionManager() {
        return mNetworkConnectionManager;
    }

    public PlaybackConfig getConfig() {
        return mPlaybackConfig;
    }

    public DecryptionContextFactory getDecryptionContextFactory() {
        return mContextFactory;
    }

    public RendererScheme getRendererScheme() {
        return mRendererScheme;
    }

    @Nonnull
    public AloysiusInteractionReporterInterface getInteractionReporter() {
        return mInteractionReporter;
    }
}
