/*
 * Holds one shared, payload-free trigger for each of five standard types. PREPARE has no constant
 * here. SEEK and ERROR are built per use through their own classes, which carry data.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.SimpleTrigger;

/**
 * Shared triggers for the standard trigger types that carry no data.
 */
public class PlayerTriggers {
    public static final SimpleTrigger<PlayerTriggerType> PREPARED =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PREPARED);

    public static final SimpleTrigger<PlayerTriggerType> PLAY =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PLAY);

    public static final SimpleTrigger<PlayerTriggerType> PAUSE =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.PAUSE);

    public static final SimpleTrigger<PlayerTriggerType> COMPLETED =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.COMPLETED);

    public static final SimpleTrigger<PlayerTriggerType> SHUTDOWN =
            new SimpleTrigger<PlayerTriggerType>(StandardPlayerTriggerType.SHUTDOWN);

    /**
     * Private so the class stays a holder of constants and is never instantiated.
     */
    private PlayerTriggers() {
    }
}
