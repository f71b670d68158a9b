package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * Since the {@link AdEnabledPlaybackStateMachine} expands on the {@link StandardPlayerTriggerType},
 * new triggers need to be defined.
 */
public enum AdEnabledPlayerTriggerType implements PlayerTriggerType {
    /**
     * AdEnabledPlaybackStateMachine registers no transition for this constant, so it is logged
     * there as ignored.
     */
    WAIT_FOR_PREPARE,
    PRIMARY_CONTENT_PREPARED,
    AD_PREPARED,
    BEGIN_AD_BREAK,
    PREPARE_AD,
    PLAY_PRE_ROLLS,
    PLAY_AD,
    NO_MORE_ADS,
    /**
     * Causes the state machine to skip the current ad break
     */
    SKIP_CURRENT_AD_BREAK,

    /**
     * Causes the state machine to skip the current ad clip
     */
    SKIP_CURRENT_AD_CLIP,

    /**
     * The order in which this and PREPARED arrive decides which preparing path
     * AdEnabledPlaybackStateMachine takes.
     */
    AD_PLAN_READY,
    AD_PLAN_ERROR,
    
    /**
     * Starts monitoring the primary content while it plays.
     */
    MONITOR_PRIMARY_CONTENT,
    /**
     * A clip failed to prepare, or play back, or any other error that prevented to it from
     * playing.
     */
    AD_CLIP_ERROR
}
