package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * Triggers for the ad-enabled player state machine.
 */
public class AdEnabledPlayerTriggers {

    /**
     * Sent after acquiring an ad plan.
     */
    public static final SimpleTrigger<PlayerTriggerType> AD_PLAN_READY =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.AD_PLAN_READY);

    /**
     * Each trigger constant is a single shared instance. This one wraps AD_PLAN_ERROR, the
     * counterpart of AD_PLAN_READY.
     */
    public static final SimpleTrigger<PlayerTriggerType> AD_PLAN_ERROR =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.AD_PLAN_ERROR);

    /**
     * Sent when ad playback finishes.
     */
    public static final SimpleTrigger<PlayerTriggerType> NO_MORE_ADS =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.NO_MORE_ADS);

    /**
     * Sent when playback is ready to start the next available ad.
     */
    public static final SimpleTrigger<PlayerTriggerType> PLAY_AD =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.PLAY_AD);
}
