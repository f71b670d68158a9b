/*
 * Builds the fixed set of playback engine states once, one object per PlaybackState value, and
 * hands them out by key. All ten states receive the same dependencies bundle and the same
 * PlaybackStateContext, so a value one state writes into the context is seen by the rest.
 * initializeStates puts the video specification and session protocol into that context. Until it
 * runs, the context returns null for both. getState and getStateContext then serve the cached
 * states and the shared context to callers.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Creates and caches all valid playback states and the context associated with them.
 */
public class PlaybackStateFactory {
    /**
     * The same object each state was built with, so getStateContext exposes live shared values
     * rather than a copy.
     */
    private final PlaybackStateContext mStateContext;
    private final ImmutableMap<PlaybackState, PlaybackEngineState> mStates;

    public PlaybackStateFactory(final PlaybackActionQueue actionQueue,
                                final VideoRenderer videoRenderer,
                                final PlaybackEventTransport eventTransport,
                                final VideoPlaybackTimeline timeline,
                                final MediaProfiler mediaProfiler,
                                final NetworkConnectionManager networkConnectionManager,
                                final DecryptionContextFactory contextFactory,
                                final PlaybackConfig playbackConfig,
                                final RendererScheme rendererScheme,
                                final AloysiusPlaybackReporterInterface playbackReporter,
                                @Nonnull final AloysiusInteractionReporterInterface interactionReporter) {
        // Builds the RendererSampleReceiver from the caller's renderer and config and starts with
        // an empty context. contextFactory and playbackConfig arrive here in the opposite order
        // from the one the dependencies constructor takes, so they are swapped when passed on.
        this(new PlaybackStateDependencies(actionQueue, videoRenderer, eventTransport,
                new RendererSampleReceiver(videoRenderer, playbackConfig), timeline, mediaProfiler,
                networkConnectionManager, playbackConfig, contextFactory, rendererScheme,
                playbackReporter, interactionReporter), new PlaybackStateContext());
    }

    PlaybackStateFactory(@Nonnull final PlaybackStateDependencies dependencies,
                         @Nonnull final PlaybackStateContext stateContext) {
        mStateContext = Preconditions.checkNotNull(stateContext, "context");

        // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so each
        // PlaybackState listed maps to exactly one instance; a value left out of this list has no
        // entry and getState rejects it.
        mStates = ImmutableMap.<PlaybackState, PlaybackEngineState>builder()
                .put(PlaybackState.Uninitialized, new UninitializedState(dependencies, stateContext))
                .put(PlaybackState.Initializing, new InitializingState(dependencies, stateContext))
                .put(PlaybackState.Loading, new LoadingState(dependencies, stateContext))
                .put(PlaybackState.Launching, new LaunchingState(dependencies, stateContext))
                .put(PlaybackState.Paused, new PauseState(dependencies, stateContext))
                .put(PlaybackState.Playing, new PlayingState(dependencies, stateContext))
                .put(PlaybackState.Buffering, new BufferingState(dependencies, stateContext))
                .put(PlaybackState.Seeking, new SeekingState(dependencies, stateContext))
                .put(PlaybackState.Shutdown, new ShutdownState(dependencies, stateContext))
                .put(PlaybackState.Error, new ErrorState(dependencies, stateContext))
                .build();
    }

    public void initializeStates(final VideoSpecification videoSpec,
                                 final PlaybackSessionProtocol playbackSessionProtocol) {
        // Both values overwrite whatever was there, and both setters accept null, so calling this
        // again replaces the specification and protocol for every state at once.
        mStateContext.setSpecification(videoSpec);
        mStateContext.setProtocol(playbackSessionProtocol);
    }

    public PlaybackEngineState getState(final PlaybackState playbackState) {
        final PlaybackEngineState actualState = mStates.get(playbackState);
        // A PlaybackState with no entry throws IllegalArgumentException. A null key also finds no
        // entry, but playbackState.name() then throws NullPointerException while the message
        // arguments are built, before the check runs.
        Preconditions.checkArgument(actualState != null, "Playback state: ", playbackState.name(), " missing from the PlaybackStateFactory.");

        return actualState;
    }

    /**
     * @return The shared context containing values used to drive {@link PlaybackEngineState} implementations.
     */
    @Nonnull
    public PlaybackStateContext getStateContext() {
        return mStateContext;
    }
}
