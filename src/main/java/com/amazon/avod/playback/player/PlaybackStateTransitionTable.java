package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;

import java.util.Arrays;

/**
 * Class representing PlaybackState Engine State Transition Table State Transitions are
 * defined as a matrix of State (current state) and Action (next action) properties.
 * The 'intersection' of the current state and next action properties provides the next
 * state property.
 */
public class PlaybackStateTransitionTable {
    /**
     * ArrayTable fixes every PlaybackState row and every ActionType column up front, so each pair
     * has a cell and a missing transition reads as null. ArrayTable is not thread-safe, so every
     * access locks on the table itself.
     */
    private static final Table<PlaybackState, ActionType, PlaybackState> mTransitionTable =
            ArrayTable.create(Arrays.asList(PlaybackState.values()), Arrays.asList(ActionType.values()));

    static {

        addTransition(PlaybackState.Uninitialized, ActionType.Initialize, PlaybackState.Initializing);
        addTransition(PlaybackState.Initializing, ActionType.InitialLoad, PlaybackState.Loading);
        addTransition(PlaybackState.Loading, ActionType.LaunchPlayback, PlaybackState.Launching);
        addTransition(PlaybackState.Launching, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Buffering, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Buffering, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Buffering, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Paused, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Paused, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Playing, ActionType.Buffer, PlaybackState.Buffering);
        addTransition(PlaybackState.Playing, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Playing, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Playing, ActionType.Shutdown, PlaybackState.Shutdown);
        addTransition(PlaybackState.Seeking, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Seeking, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Seeking, ActionType.Seek, PlaybackState.Seeking);

        // Shutdown should be always allowed.
        for (final PlaybackState state : PlaybackState.values()) {
            if (state != PlaybackState.Shutdown) {
                addTransition(state, ActionType.Shutdown, PlaybackState.Shutdown);
            }
        }
    }

    /**
     * Add an entry in the playback engine transition table
     * @param currentState - the Playback State matrix X property
     * @param actionType - the Playback Action type matrix Y property
     * @param nextState - the Playback State transitioned to when encountered with currentState
     * and actionType.
     */

    public static void addTransition(final PlaybackState currentState, final ActionType actionType, final PlaybackState nextState) {
        // Public and usable after static init. A later put for the same state and action replaces
        // the earlier target.
        synchronized (mTransitionTable) {
            mTransitionTable.put(currentState, actionType, nextState);
        }
    }

    /**
     *
     * @param currentState - the current Playback state to determine next state
     * @param nextActionType - the requested action in the current state
     * @return - the next Playback state or null if a transition for the action has
     * not been provided
     */
    public static PlaybackState getNextState(final PlaybackState currentState, final ActionType nextActionType) {
        synchronized (mTransitionTable) {
            // Both reads happen under one lock, so the value cannot change between the null check
            // and the return.
            if (mTransitionTable.get(currentState, nextActionType) == null) {
                DLog.warnf("In state: %s missing action for: %s", currentState, nextActionType);
                return null;
            }
            return mTransitionTable.get(currentState, nextActionType);
        }
    }
}
