/*
 * Trigger of type MONITOR_PRIMARY_CONTENT that carries the position from which primary content is
 * monitored; toString includes that position for logging.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class MonitorTrigger implements Trigger<PlayerTriggerType> {

    private final TimeSpan mStartTime;

    /**
     * Instantiates a MonitorTrigger to start monitoring primary content from {@code startTime}.
     */
    public MonitorTrigger(TimeSpan startTime) {
        // A null start time throws NullPointerException here, which keeps getStartTime's @Nonnull
        // promise.
        mStartTime = Preconditions.checkNotNull(startTime);
    }

    @Nonnull
    public TimeSpan getStartTime() {
        return mStartTime;
    }

    @Override
    public PlayerTriggerType getType() {
        return AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT;
    }

    @Override
    public String toString() {
        return String.format("MonitorTrigger:%s", mStartTime);
    }
}
