package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The primary content and the ad plan are both ready: the presentation's listeners are told, and
 * when pre-init preloading is on the breaks at the start of the content begin to load before PLAY.
 */
@Deprecated
public class PreparedState extends AdEnabledPlaybackState {
    private final boolean mIsPreInitAdPreloadingEnabled;

    public PreparedState(final PlayerStateType type, final AdPlaybackStateMachineContext context,
                         final boolean isPreInitAdPreloadingEnabled) {
        super(type, context);
        mIsPreInitAdPreloadingEnabled = isPreInitAdPreloadingEnabled;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        if (mIsPreInitAdPreloadingEnabled) {
            final TimeSpan start = getContext().getVideoSpecification().getStartTime();
            for (final AdBreak adBreak : getContext().getPlan().getBreaks()) {
                if (!adBreak.isPlayed() && adBreak.getStartTime().equals(start)) {
                    adBreak.preload(start, getContext().shouldStoreInPersistentCache(adBreak.getAdPositionType()), getConsumptionId());
                }
            }
        }
        getContext().getPresentationEventListener().onPrepared(getContext().getPrimaryPresentationPlaybackStatus());
    }
}
