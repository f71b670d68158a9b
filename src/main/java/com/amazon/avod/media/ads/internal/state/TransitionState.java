package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

import javax.annotation.Nonnull;

/**
 * {@link State} for transitioning between various ad-enabled states (preroll to second wave etc).
 */
public class TransitionState extends AdEnabledPlaybackState {
        /**
         * Different transitions that this state handles.  The entering trigger should describe
         * what the corresponding transition should lead to.
         */
    public enum TransitionType {
        TRANSITION_IN,
        TRANSITION_OUT_FROM_PRIMARY,
        TRANSITION_OUT_FROM_CLIP,
    }

    private final TransitionType mTransitionType;
    private final TimeSpan mDuration;

    /**
     * Constructor that sets up the transition.
     * @param context The PPS context.
     * @param transitionType Type of the transition this state with handle.
     * @param duration The duration to display the transition.
     */
    public TransitionState(final AdPlaybackStateMachineContext context,
                           final TransitionType transitionType,
                           @Nonnull final TimeSpan duration) {
        super(AdEnabledPlayerStateType.TRANSITION_STATE, context);
        mTransitionType = transitionType;
        mDuration = duration;
    }

    @Override
    public void enter(@Nonnull final Trigger<PlayerTriggerType> enterTrigger) {
        final TriggerTask task = new TriggerTask(enterTrigger);

        //Disable transition slates when ad-enabled rendering settings are present.
        final AdPlaybackStateMachineContext context = getContext();
        // True exactly when the context has no ad-enabled rendering settings.
        final boolean isNafDetected = context.getAdEnabledRenderingSettings() == null;

        // In every branch the entering trigger either fires immediately or is handed to the
        // transitioner as the completion task.
        switch (mTransitionType) {
        case TRANSITION_IN:
            //Play transition-in only if NAF is detected
            if (isNafDetected) {
                // No completion task is passed, so the trigger fires without waiting for the
                // transition-in to finish.
                context.getAdTransitioner().transitionIn(mDuration, null);
            }
            task.run();
            break;
        case TRANSITION_OUT_FROM_PRIMARY:
            // No transition-out is shown while a preroll is playing or when ad-enabled settings
            // exist.
            if (context.isPrerollPlaying() || !isNafDetected) {
                task.run();
            } else {
                context.getAdTransitioner().transitionOut(mDuration, task);
            }
            break;
        case TRANSITION_OUT_FROM_CLIP:
            //Play transition-out only if NAF is detected
            if (isNafDetected) {
                context.getAdTransitioner().transitionOut(mDuration, task);
            } else {
                task.run();
            }
            break;
        default:
            // Reachable only if a TransitionType is added without a case here.
            throw new IllegalStateException("Unknown transition state.");
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        if (mTransitionType == TransitionType.TRANSITION_OUT_FROM_PRIMARY) {
            // Only the transition out of primary content hides it on leaving.
            getContext().hidePrimaryContent();
        }
    }

    /**
     * Re-fires the trigger that entered this state, so the state machine acts on it once the
     * transition is done.
     */
    private class TriggerTask implements Runnable {
        private final Trigger<PlayerTriggerType> mTrigger;

        public TriggerTask(@Nonnull final Trigger<PlayerTriggerType> enterTrigger) {
            mTrigger = enterTrigger;
        }

        @Override
        public void run() {
            doTrigger(mTrigger);
        }
    }
}
