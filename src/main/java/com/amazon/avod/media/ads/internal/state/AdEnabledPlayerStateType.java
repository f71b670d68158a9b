/*
 * Lets the ad-enabled states be passed wherever a PlayerStateType is expected, alongside the
 * standard player types.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.PlayerStateType;

/**
 * The states of ad-enabled playback besides the standard player states.
 */
public enum AdEnabledPlayerStateType implements PlayerStateType {
    WAITING_FOR_PRIMARY_PLAYER,
    WAITING_FOR_AD_PLAN,
    CHECK_PREROLL,
    MONITORING_FOR_AD_BREAK,
    AD_BREAK,
    AD_CLIP,
    PREPARING_AD,
    PLAYING_AD,
    TRANSITION_STATE,
    ACTIVE,
    SHUTDOWN,
    /**
     * SEEKING is the type of both SeekState and PreparedSeekingState.
     */
    SEEKING,
    PAUSED,
    AD_PAUSED,
    AD_CLIP_ERROR,
    AD_BREAK_ERROR,
    POST_PRIMARY_CONTENT
}
