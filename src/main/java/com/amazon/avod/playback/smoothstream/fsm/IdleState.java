package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * {@code PlayerLifecycleState} of a session that holds no playback: the machine starts here and
 * comes back here after a restart's teardown, waiting for the next prepare.
 * @deprecated Remove this with PLSM.
 */
@Deprecated
class IdleState extends PlayerLifecycleState {

    public IdleState(@Nonnull final PlayerLifecycleStateMachine playerLifecycleStateMachine,
                     @Nonnull final PlaybackSessionResources playbackSessionResources,
                     @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(playerLifecycleStateMachine, Type.IDLE, playbackSessionResources, playbackSessionContext);
    }

    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {
        DLog.logf("Player lifecycle idle after %s", trigger); // null on the machine's start
    }
}
