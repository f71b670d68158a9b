package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link MonitoringPrimaryState} represents the state after preroll ad has been handled but
 * prior to triggering midroll ad.  It utilizes the configurable {@link AdBreakSelector} to
 * determine the next ad to be scheduled for playback.  It also schedules the preload of the
 * target ad relative to the current playback position.  Once playback of the primary content
 * reaches the {@link com.amazon.avod.media.TimeSpan} that indicates the ad should be played, the
 * target ad will be triggered for playback.
 */
class MonitoringPrimaryState extends AdEnabledPlaybackState {
    private final TimelineMonitor mTimelineMonitor;
    private final AdBreakSelector mBreakSelector;
    /**
     * Holds the most recently scheduled task; it is reassigned only when a break is scheduled.
     */
    private TimelineMonitoringTask mMonitoringTask;
    private final LiveAdTrackingManager mLiveAdTrackingManager;

    /**
     * Create state to represent period of playback prior to a given break.
     */
    public MonitoringPrimaryState(final AdPlaybackStateMachineContext context,
                                  final TimelineMonitor timelineMonitor,
                                  final AdBreakSelector breakSelector,
                                  @Nonnull final LiveAdTrackingManager liveAdTrackingManager) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        this.mTimelineMonitor = timelineMonitor;
        this.mBreakSelector = breakSelector;
        this.mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
    }

    /**
     * Schedule the monitoring of the next target break and preload the target ad.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdPlaybackStateMachineContext context = this.getContext();
        // The next break is chosen from the video player proxy's current position.
        final TimeSpan startTime = TimeSpan.fromMilliseconds(context.getVideoPlayerProxy().getCurrentPosition());
        setNextBreak(startTime);
        // Live ad tracking starts on entry and is stopped in exit().
        mLiveAdTrackingManager.init();
    }

    /**
     * Schedule task to trigger target ad and preload the clips within this break. Also delegate to the specific
     * aggressive caching strategy implementation, if required.
     *
     * @param startTime to reference for next break within the underlying manifest
     */
    private void setNextBreak(final TimeSpan startTime) {
        // Null when the plan has no break after startTime.
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(
                getContext().getPlan(), startTime);

        // There may be no next break; pre-roll breaks are not scheduled from this state.
        if (nextBreak != null && nextBreak.getAdPositionType() != AdPositionType.PRE_ROLL) {
            final VideoPlayer videoPlayer = getContext().getVideoPlayerProxy();

            // Whether the preload goes to the persistent cache depends on the break's position
            // type.
            boolean shouldStoreInPersistentCache = getContext().shouldStoreInPersistentCache(nextBreak.getAdPositionType());
            nextBreak.preload(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()),
                    shouldStoreInPersistentCache, getConsumptionId());

            // Runs when playback reaches the break's start time. It records the player position at
            // firing time as the trigger timestamp before triggering the break.
            Runnable monitoringAction = new Runnable() {
                @Override
                public void run() {
                    nextBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()));
                    MonitoringPrimaryState.this.doTrigger(new AdBreakTrigger(nextBreak));
                    DLog.devf("Monitoring State triggering adBreak from position = %d", videoPlayer.getCurrentPosition());
                }
            };

            mMonitoringTask =
                    new TimelineMonitoringTask(monitoringAction, nextBreak.getStartTime());
            // Scheduled against the proxy player, so the break fires based on that player's
            // position.
            mTimelineMonitor.scheduleTask(videoPlayer, mMonitoringTask);
        }

        // This runs even when nextBreak is null or a pre-roll, so later breaks are still
        // preloaded.
        if (getContext().getAdsConfig().isMidRollAggressiveCachingEnabled()) {
            aggressivelyLoadAllMidRolls(nextBreak, startTime, getContext());
        }
    }

    /**
     * Preloads only breaks that start strictly after startTime, and never to the persistent cache.
     * For example, with startTime 600s a break at 600s is skipped. nextBreak is excluded by
     * identity because setNextBreak already preloaded it.
     */
    public void aggressivelyLoadAllMidRolls(@Nullable final AdBreak nextBreak, @Nonnull final TimeSpan startTime, @Nonnull final AdPlaybackStateMachineContext context) {
        // Preload every break in the plan that starts after the given start time.
        for (AdBreak adBreak : context.getPlan().getBreaks()) {
            // Don't double preload an ad.
            if (adBreak != nextBreak && adBreak.getStartTime().greaterThan(startTime)) {
                // The position comes from the primary player, whereas setNextBreak reads it from
                // the proxy.
                adBreak.preload(TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition()), false, getConsumptionId());
            }
        }
    }

    /**
     * Removes the scheduled break task and stops live ad tracking.
     *
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> inputTrigger) {
        if (mMonitoringTask != null) {
            mTimelineMonitor.removeTask(getContext().getVideoPlayerProxy(), mMonitoringTask);
        }
        mLiveAdTrackingManager.deInit();
    }
}
