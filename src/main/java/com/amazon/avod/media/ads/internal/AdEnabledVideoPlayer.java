package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Implementation of a {@link VideoPlayer} that supports ad-enabled playback.
 */
public class AdEnabledVideoPlayer extends VideoPlayerProxy {
    
    /**
     * Creates a new {@link AdEnabledVideoPlayer} instance via a VideoPlayerFactory. Initialization of the
     * fields within is assumed to be done after {@link #initialize} has been called
     * @deprecated Use the {@link AdEnabledVideoPlayer#AdEnabledVideoPlayer(VideoPlayer, AdEnabledPlaybackManager)}
     * constructor instead so that mPlayer and mAdEnabledPlaybackManager can be marked {@code final}.
     */
    @Deprecated
    public AdEnabledVideoPlayer() { }

    /**
     * Creates a new {@link AdEnabledVideoPlayer} with a primary content {@link VideoPlayer} and specified {@link AdEnabledPlaybackManager}.
     *
     * @param primaryVideoPlayer The {@link VideoPlayer} used to play the primary content.
     * @param adEnabledPlaybackManager The {@link AdEnabledPlaybackManager} associated with this player.
     */
    public AdEnabledVideoPlayer(final @Nonnull VideoPlayer primaryVideoPlayer, final @Nonnull AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // Both collaborators are required. A null argument throws NullPointerException naming the
        // argument.
        mPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryPlayer");
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
    }

    /**
     * Initializes the internals that weren't set when this object was constructed by
     * the {@link VideoPlayerFactory}.
     *
     * @param primaryVideoPlayer The video player that handles the main program.
     * @param adEnabledPlaybackManager The {@link AdEnabledPlaybackManager} associated with this player.
     * @deprecated Use the {@link AdEnabledVideoPlayer#AdEnabledVideoPlayer(VideoPlayer, AdEnabledPlaybackManager)}
     * constructor instead so that mPlayer and mAdEnabledPlaybackManager can be marked {@code final}.
     */
    @Deprecated
    public void initialize(final VideoPlayer primaryVideoPlayer, final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // Replaces both fields on every call. A null argument throws NullPointerException without
        // a message.
        mPlayer = Preconditions.checkNotNull(primaryVideoPlayer);
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager);
    }

    @Override
    protected VideoPlayer getDelegate() {
        // Throws IllegalStateException until a primary player is set by the constructor or by
        // initialize.
        Preconditions.checkState(mPlayer != null,
                "Initialize must be called before the delegate can be retrieved.");
        return mPlayer;
    }

    @Override
    public void start() {
        // Only mPlayer is checked. Both setup paths assign it together with the manager, so the
        // check covers both. Playback control goes to the manager, not the delegate.
        Preconditions.checkState(mPlayer != null, "Initialize must be called before start.");
        mAdEnabledPlaybackManager.play();
    }

    @Override
    public void pause() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before pause.");
        mAdEnabledPlaybackManager.pause();
    }

    @Override
    public void seekTo(final long milliseconds) {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before seekTo.");
        // Milliseconds are converted to a TimeSpan because the manager works in TimeSpan.
        mAdEnabledPlaybackManager.seekTo(TimeSpan.fromMilliseconds(milliseconds));
    }

    /**
     * Not final because the deprecated path assigns these fields after construction.
     */
    private VideoPlayer mPlayer;
    private AdEnabledPlaybackManager mAdEnabledPlaybackManager;
}
