/*
 * Models playback as three states and registers, for each one, which interaction types move it and
 * where. Whether an interaction is accepted depends only on whether the current state has a
 * transition for its type. Callers of getInstance share one instance, so they also share its
 * current state.
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.fsm.SimpleState;
import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateMachine;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Decides which user interactions are reported: one the playback is already in is dropped (a play
 * while playing, a pause while not playing, a stop with nothing playing). Every other interaction
 * is accepted in any state. {@link #doTrigger} answers whether the interaction was accepted.
 */
public class InteractionEventStateMachine extends StateMachine<InteractionEventStateMachine.StateType, Type> {
    public enum StateType {
        NOT_PLAYING,
        PLAYING,
        PAUSED
    }

    /**
     * Only these four types get per-state transitions. Every other type gets a self-loop in all
     * three states from the loop in the constructor.
     */
    private static final EnumSet<Type> PLAYBACK_CHANGES = EnumSet.of(Type.Play, Type.Pause, Type.Stop, Type.StartFromBeginning);

    private static final InteractionEventStateMachine INSTANCE = new InteractionEventStateMachine();

    @Nonnull
    public static InteractionEventStateMachine getInstance() {
        return INSTANCE;
    }

    InteractionEventStateMachine() {
        super("AloysiusInteraction");
        final State<StateType, Type> notPlaying = new SimpleState<>(StateType.NOT_PLAYING);
        final State<StateType, Type> playing = new SimpleState<>(StateType.PLAYING);
        final State<StateType, Type> paused = new SimpleState<>(StateType.PAUSED);

        // NOT_PLAYING has no transition for Pause or Stop, so those two are the interactions
        // dropped here.
        final StateSetup notPlayingSetup = setupState(notPlaying)
                .registerTransition(Type.Play, playing)
                .registerTransition(Type.StartFromBeginning, playing);
        final StateSetup playingSetup = setupState(playing)
                .registerTransition(Type.Pause, paused)
                .registerTransition(Type.Stop, notPlaying)
                .registerTransition(Type.StartFromBeginning, playing);
        final StateSetup pausedSetup = setupState(paused)
                .registerTransition(Type.Play, playing)
                .registerTransition(Type.Stop, notPlaying)
                .registerTransition(Type.StartFromBeginning, playing);

        // complementOf yields every Type outside PLAYBACK_CHANGES, and each gets a transition to
        // the state it started in. A Type added to the enum is therefore accepted everywhere
        // without changing state unless it is also put in PLAYBACK_CHANGES.
        for (final Type type : EnumSet.complementOf(PLAYBACK_CHANGES)) {
            notPlayingSetup.registerTransition(type, notPlaying);
            playingSetup.registerTransition(type, playing);
            pausedSetup.registerTransition(type, paused);
        }
        // Every new instance begins at NOT_PLAYING, so a first Pause or Stop is dropped.
        start(notPlaying);
    }
}
