/*
 * Sets up the renderer when an InitializeAction arrives. onEnter picks the video and audio codec
 * identifiers, initializes the renderer inside a profiler timing tag, and stores the returned
 * status flags in the shared playback state context. onExecute only waits for the next action, so
 * the state moves on as soon as another action is enqueued. onExit has nothing to undo.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.threading.Tickers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * This state is responsible for initializing the underlying VideoRenderer.
 */
public class InitializingState extends PlaybackEngineState {
    /**
     * Only constructor, use during construction of PEI from outside the framework
     */
    public InitializingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Initializing;
    }

    @Override
    public void onEnter(final Action incomingAction) throws MediaException {
        // Any other action type fails with IllegalArgumentException before the profiler starts, so
        // the cast below cannot fail.
        Preconditions.checkArgument(incomingAction instanceof InitializeAction,
                "Can only accept InitializeAction in InitializingState!");
        final InitializeAction initializeAction = (InitializeAction) incomingAction;

        final MediaProfiler mediaProfiler = getProfiler();

        mediaProfiler.start(ProfilerTags.INITIALIZE_RENDERER);

        // Video is always initialized with the AVC1 identifier whatever the action holds; only the
        // audio codec depends on the action's format.
        final String videoCodecType = AVC_FOUR_CC;
        final String audioCodecType;
        // AC_3_5_1 maps to the DDP identifier; every other format, including a null one, falls
        // back to AACL.
        if (initializeAction.getAudioFormat() == AudioFormat.AC_3_5_1) {
            audioCodecType = AudioStreamType.DDP.getFourCC();
        } else {
            audioCodecType = AudioStreamType.AACL.getFourCC();
        }

        // Dolby passthrough is requested unconditionally, for both DDP and AACL audio.
        final boolean enableDolbyPassthrough = true;

        final int rendererStatusFlags = getRenderer().initialize(videoCodecType, audioCodecType,
                enableDolbyPassthrough);

        // The flags are kept in the shared context rather than in a field of this state object.
        mPlaybackStateContext.setRendererStatusFlags(rendererStatusFlags);

        mediaProfiler.stop(ProfilerTags.INITIALIZE_RENDERER);
    }

    /**
     * This state does not need to wait for any condition to be true to transition forward,
     * so this method simply waits for the next action.
     */
    @Override
    public void onExecute() throws MediaException {
        waitForNextAction();
    }

    @Override
    public void onExit() throws MediaException {

    }

    private static class ProfilerTags {
        public static final String INITIALIZE_RENDERER = "VideoRenderer.initialize";
    }

    @VisibleForTesting
    static final String AVC_FOUR_CC = "AVC1";
}
