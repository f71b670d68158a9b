/*
 * An immutable value that the state, buffer and quality listeners receive with their events. It
 * pairs a play head position in milliseconds with a player type.
 */
package com.amazon.avod.playback;

import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * Where the play head was, and which player played, when a playback event happened.
 */
public class PlaybackEventContext {
    public enum PlayerType {
        AMAZON_PLAYER,
        ANDROID_PLAYER
    }

    private final long mPlayHeadPositionInMillis;
    private final PlayerType mPlayerType;

    /**
     * Callers that give no player type get AMAZON_PLAYER.
     */
    public PlaybackEventContext(final long playHeadPositionInMillis) {
        this(playHeadPositionInMillis, PlayerType.AMAZON_PLAYER);
    }

    public PlaybackEventContext(final long playHeadPositionInMillis, @Nonnull final PlayerType playerType) {
        mPlayHeadPositionInMillis = playHeadPositionInMillis;
        // Null is rejected here, so getPlayerType never returns null.
        mPlayerType = Preconditions.checkNotNull(playerType, "playerType");
    }

    public long getPlayHeadPositionInMillis() {
        return mPlayHeadPositionInMillis;
    }

    @Nonnull
    public PlayerType getPlayerType() {
        return mPlayerType;
    }
}
