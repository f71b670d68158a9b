/*
 * Trigger whose type is always SEEK and which carries a non-null target TimeSpan. The machine
 * matches on the type and the handler reads the position from the trigger.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Asks a player to seek, carrying the target position.
 */
public class SeekTrigger implements Trigger<PlayerTriggerType> {
    private final TimeSpan mSeekPosition;

    public SeekTrigger(@Nonnull final TimeSpan seekPosition) {
        mSeekPosition = Preconditions.checkNotNull(seekPosition, "seekPosition");
    }

    @Nonnull
    public TimeSpan getSeekPosition() {
        return mSeekPosition;
    }

    @Override
    public PlayerTriggerType getType() {
        // This type is fixed, so every seek follows the same SEEK transitions regardless of
        // position.
        return StandardPlayerTriggerType.SEEK;
    }

    @Override
    public String toString() {
        return String.format("SeekTrigger:%s", mSeekPosition);
    }
}
