package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A state of an ad-enabled playback state machine. Used as is, it is a state that does nothing on entry or exit;
 * the states with work to do extend it.
 */
public class AdEnabledPlaybackState extends StateBase<PlayerStateType, PlayerTriggerType> {
    private final PlayerStateType mType;
    private final AdPlaybackStateMachineContext mContext;

    public AdEnabledPlaybackState(@Nonnull final PlayerStateType type, @Nonnull final AdPlaybackStateMachineContext context) {
        super(Preconditions.checkNotNull(context, "context").getStateMachine());
        mType = Preconditions.checkNotNull(type, "type");
        mContext = context;
    }

    @Override
    public PlayerStateType getType() {
        return mType;
    }

    @Nonnull
    protected AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    /**
     * @return the consumption id of the primary content session, passed with ad preloads.
     */
    protected String getConsumptionId() {
        return mContext.getPlaybackSessionContext().getContentSession().getConsumptionId();
    }
}
