package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * Represents the state when a wave is preparing ad playback.
 *
 * When preparing, the controller enters this state and prepares ad playback. If it fails, it
 * fires an ErrorTrigger.
 */
public class PreparingState extends AdEnabledPlaybackState {

    private final AsyncAdPlanRetriever mAdPlanTask;
    /**
     * Begun in enter() and ended in exit().
     */
    private TraceKey mStateTrace;

    /**
     * Construct a PreparingState with the given parent context.
     *
     * @param context parent context to place this state within.
     * @param adPlanRetriever Task to retrieve the ad plan.
     */
	public PreparingState(final AdPlaybackStateMachineContext context, final AsyncAdPlanRetriever adPlanRetriever) {
        super(StandardPlayerStateType.PREPARING, context);
        mAdPlanTask = adPlanRetriever;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        mStateTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s", getClass().getSimpleName());

        final PrepareTrigger prepareTrigger =
                CastUtils.castTo(trigger, PrepareTrigger.class);
        // Any trigger other than a PrepareTrigger fails with IllegalArgumentException.
        Preconditions.checkArgument(prepareTrigger != null, "Only PrepareTrigger triggers are handled.");
        final VideoPresentation presentation = prepareTrigger.getPresentation();
        try {
            // The listener is set before prepareAsync so prepare callbacks reach the state
            // machine.
            presentation.setListener(getContext().getStateMachine());
            presentation.prepareAsync();
        } catch (final MediaException e) {
            DLog.exceptionf(e);
            // On a prepare failure, the error's external code is reported and enter() returns
            // without fetching the ad plan.
            doTrigger(new ErrorTrigger(e.getErrorCode().getExternalCode()));
            return;
        }

        //Fetch ad plan while the primary presentation prepares
        mAdPlanTask.prepareAdPlan();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        Profiler.endTrace(mStateTrace);
    }

}
