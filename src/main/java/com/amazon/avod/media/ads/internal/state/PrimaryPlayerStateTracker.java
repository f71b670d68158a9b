package com.amazon.avod.media.ads.internal.state;

/**
 * Tracks the state of the primary player, including session's fake transitions.
 */
public class PrimaryPlayerStateTracker {

    /**
     * All the possible transitions to another state in the player.
     */
    public enum PlayerStateTransitions {
        STARTING,
        RESTARTING,
        STOPPING
    }

    /**
     * Read and written only inside the synchronized method.
     */
    private PlayerState mPlayerCurrentState;

    /**
     * Initializes the instance to an UNINITIALIZED state.
     */
    public PrimaryPlayerStateTracker() {
        mPlayerCurrentState = PlayerState.UNINITIALIZED;
    }

    /*
     * It uses swith case instead of table because the transitions are very simple and there are only 5 possible states,
     * and it becomes more simple to follow this way rather than a table lookup.
     */
    public synchronized boolean isSessionTransition(final PlayerStateTransitions playerStateLifecycle) {
        switch (mPlayerCurrentState) {
            case UNINITIALIZED:
                switch (playerStateLifecycle) {
                    case STARTING:
                        mPlayerCurrentState = PlayerState.STARTED;
                        return true;
                    default:
                        break;
                }
                break;

            case STARTED:
                switch (playerStateLifecycle) {
                    case STOPPING:
                        mPlayerCurrentState = PlayerState.STOPPED;
                        return true;
                    case RESTARTING:
                        mPlayerCurrentState = PlayerState.RESTARTING;
                        break;
                    default:
                        break;
                }
                break;

            case RESTARTING:
                switch (playerStateLifecycle) {
                    case STARTING:
                        mPlayerCurrentState = PlayerState.STARTED;
                        break;
                    case STOPPING:
                        // A stop during a restart is held back. It is reported only if another
                        // STOPPING arrives before a STARTING.
                        mPlayerCurrentState = PlayerState.STOP_WHILE_RESTARTING;
                        break;
                    default:
                        break;
                }
                break;

            case STOP_WHILE_RESTARTING:
                switch (playerStateLifecycle) {
                    case STARTING:
                        mPlayerCurrentState = PlayerState.STARTED;
                        break;
                    case STOPPING:
                        mPlayerCurrentState = PlayerState.STOPPED;
                        return true;
                    default:
                        break;
                }
                break;
            default:
                // No transition is tracked from the remaining states.
                return false;
        }
        return false;
    }

    /**
     * State of the player, these are the internal states of PP.
     */
    private enum PlayerState {
        UNINITIALIZED,
        STARTED,
        RESTARTING,
        STOP_WHILE_RESTARTING,
        STOPPED
    }
}
