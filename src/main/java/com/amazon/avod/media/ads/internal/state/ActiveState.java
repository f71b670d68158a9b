package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;

/**
 * The parent of every state of a running ad-enabled playback: it only carries the SHUTDOWN and
 * ERROR transitions that apply everywhere below it.
 */
public class ActiveState extends AdEnabledPlaybackState {
    public ActiveState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.ACTIVE, context);
    }
}
