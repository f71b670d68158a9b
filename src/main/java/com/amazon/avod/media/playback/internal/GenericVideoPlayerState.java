package com.amazon.avod.media.playback.internal;

/**
 * The states of a simple (non-adaptive) video player.
 */
public enum GenericVideoPlayerState {
    IDLE(false),
    PREPARING(false),
    PREPARED(true),
    PLAYING(true),
    PAUSED(true),
    BUFFERING(true),
    PAUSED_DURING_BUFFERING(true),
    SEEKING(true),
    COMPLETED(true),
    TERMINATED(false),
    ERRORED(false);

    private final boolean mIsPlayback;

    GenericVideoPlayerState(final boolean isPlayback) {
        mIsPlayback = isPlayback;
    }

    /**
     * @return whether the player holds prepared media in this state (so its video size is known)
     */
    public boolean isPlayback() {
        return mIsPlayback;
    }
}
