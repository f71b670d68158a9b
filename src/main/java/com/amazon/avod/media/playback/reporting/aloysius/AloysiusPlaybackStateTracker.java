/*
 * Tracks whether the player is in main content or in an ad by driving a finite state machine. A
 * static table, filled once in the static initializer, maps each (state, action) pair to a next
 * state. trigger looks up the current state and the action, moves to the result if there is one,
 * and reports which player the result belongs to. The table is shared by every instance, while
 * each instance keeps its own current state; getInstance returns one shared instance.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class AloysiusPlaybackStateTracker {
    public enum PlaybackState {
        // This state corresponds to:
        // 1. Initial state before playback is loaded.
        // 2. After the "stop" of main content is called.
        Uninitialized,
        AdPlaying,
        AdPaused,
        MainPlaying,
        MainPaused,
        // Reached on intent of play, before main or ad playback has started
        PlayerOpen
    }

    public enum ActionType {
        AdBegin,
        AdExit,
        AdPause,
        AdResume,
        MainStart,
        MainResume,
        MainPause,
        MainStop,
        IntentOfPlay
    }

    /**
     * Starts at Uninitialized and changes only through trigger.
     */
    @Nonnull
    private PlaybackState mPlayerCurrentState = PlaybackState.Uninitialized;

    @Nonnull
    public PlaybackState getPlayerCurrentState() {
        return mPlayerCurrentState;
    }

    /**
     * Rows and columns cover every enum value, and pairs never added by addTransition have no next
     * state. The table is declared before the static block because static initializers run in text
     * order, so addTransition finds it already created.
     */
    private static final Table<PlaybackState, ActionType, PlaybackState> mTransitionTable =
            ArrayTable.create(Arrays.asList(PlaybackState.values()), Arrays.asList(ActionType.values()));

    private static final AloysiusPlaybackStateTracker mInstance = new AloysiusPlaybackStateTracker();

    AloysiusPlaybackStateTracker() { }

    /*
     * @return Singleton instance of AloysiusPlaybackStateTracker
     */
    public static AloysiusPlaybackStateTracker getInstance() {
        return mInstance;
    }

    static {
        // For example, Uninitialized with IntentOfPlay goes to PlayerOpen, and a following AdBegin
        // goes to AdPlaying. From AdPlaying, MainPause has no entry, so trigger leaves the state
        // unchanged.
        addTransition(PlaybackState.Uninitialized, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.Uninitialized, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.Uninitialized, ActionType.IntentOfPlay, PlaybackState.PlayerOpen);
        addTransition(PlaybackState.PlayerOpen, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.PlayerOpen, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.AdPlaying, ActionType.MainResume, PlaybackState.MainPlaying);
        addTransition(PlaybackState.AdPlaying, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.AdPlaying, ActionType.AdPause, PlaybackState.AdPaused);
        addTransition(PlaybackState.AdPaused, ActionType.AdResume, PlaybackState.AdPlaying);
        addTransition(PlaybackState.AdPaused, ActionType.MainResume, PlaybackState.MainPlaying);
        addTransition(PlaybackState.AdPaused, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.MainPlaying, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.MainPlaying, ActionType.MainPause, PlaybackState.MainPaused);
        addTransition(PlaybackState.MainPaused, ActionType.MainResume, PlaybackState.MainPlaying);
        addTransition(PlaybackState.MainPaused, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.MainPaused, ActionType.AdResume, PlaybackState.AdPlaying);

        // MainStop returns every other state to Uninitialized.
        for (final PlaybackState state : PlaybackState.values()) {
            if (state != PlaybackState.Uninitialized) {
                addTransition(state, ActionType.MainStop, PlaybackState.Uninitialized);
            }
        }
    }

    public enum TransitioningTo {
        AdPlayer,
        MainPlayer,
    }

    private static void addTransition(@Nonnull final PlaybackState originalState,
            @Nonnull final ActionType actionType, @Nonnull final PlaybackState newState) {
        Preconditions.checkNotNull(originalState, "originalState");
        Preconditions.checkNotNull(actionType, "actionType");
        Preconditions.checkNotNull(newState, "newState");
        // Locks the table itself, the same lock that getNextState takes for its reads.
        synchronized (mTransitionTable) {
            mTransitionTable.put(originalState, actionType, newState);
        }
    }

    /**
     * Returns null when the pair has no next state, and trigger treats that as an ignored action.
     */
    @Nullable
    static PlaybackState getNextState(@Nonnull final PlaybackState state, @Nonnull final ActionType actionType) {
        Preconditions.checkNotNull(state, "state");
        Preconditions.checkNotNull(actionType, "actionType");

        synchronized (mTransitionTable) {
            if (!mTransitionTable.contains(state, actionType)) {
                DLog.warnf("In state: %s missing action for: %s", state, actionType);
                return null;
            }

            return mTransitionTable.get(state, actionType);
        }
    }

    /**
     * Trigger transition in a given state. If the transition is valid, updates the current state to the
     * next state. If not valid, the current state is kept.
     * @param actionType State transition to accomplish.
     * @return Player the transition goes to, or null if no transition was triggered.
     */
    @Nullable
    public TransitioningTo trigger(@Nonnull final ActionType actionType) {
        Preconditions.checkNotNull(actionType, "actionType");
        final PlaybackState newState = getNextState(mPlayerCurrentState, actionType);
        DLog.devf("current state = %s action = %s, new state = %s",
                mPlayerCurrentState.toString(), actionType.toString(), String.valueOf(newState));

        // On a valid transition the state is updated, and both ad states map to AdPlayer. Every
        // other new state, including PlayerOpen and Uninitialized, maps to MainPlayer. Example:
        // MainPlaying with MainPause gives MainPaused and returns MainPlayer.
        if (newState != null) {
            mPlayerCurrentState = newState;
            return newState == PlaybackState.AdPlaying || mPlayerCurrentState == PlaybackState.AdPaused
                    ? TransitioningTo.AdPlayer : TransitioningTo.MainPlayer;
        }
        // An action with no transition keeps the current state and returns null, so callers can
        // tell it apart from a real move to the main player.
        return null;
    }
}
