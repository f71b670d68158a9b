/*
 * While primary content plays, arms one timeline task that fires an ad break trigger when playback
 * reaches the next break, preloading that break ahead of time. enter reads the player's current
 * position, selects the next break from the plan, preloads it, schedules the task on the timeline
 * monitor, and then initialises live ad tracking. exit removes the scheduled task and
 * deinitialises tracking, pairing with enter. When mid-roll aggressive caching is enabled, each
 * other break later than the current position is also preloaded, without the persistent cache.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets up ad break playback monitoring, then waits for an adBreak to occur.
 */
@Deprecated
class MonitoringPrimaryState extends AdEnabledPlaybackState {

    private final AdBreakSelector mBreakSelector;
    private final TimelineMonitor mTimelineMonitor;
    /**
     * Assigned only when a next break exists, so exit can remove the task scheduled in enter.
     */
    private TimelineMonitoringTask mMonitoringTask;
    private final LiveAdTrackingManager mLiveAdTrackingManager;

    /**
     * Creates an instance that monitors using {@code timelineMonitor} to schedule {@link AdBreak} loading and playback.
     */
    public MonitoringPrimaryState(final AdPlaybackStateMachineContext context,
                               final TimelineMonitor timelineMonitor,
                               final AdBreakSelector breakSelector,
                               @Nonnull final LiveAdTrackingManager liveAdTrackingManager) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;
        mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final long currentPlaybackPosition = getContext().getPrimaryPlayer().getCurrentPosition();
        // The player reports milliseconds, converted to a TimeSpan for break selection.
        setNextBreak(TimeSpan.fromMilliseconds(currentPlaybackPosition));
        mLiveAdTrackingManager.init();
    }

    private void setNextBreak(final TimeSpan currentPlaybackPosition) {
        final AdPlan adPlan = getContext().getPlan();
        // A null result means no further break, so no task is scheduled.
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(adPlan, currentPlaybackPosition);
        final VideoPlayer videoPlayer = getContext().getPrimaryPlayer();

        if (nextBreak != null) {
            final TimeSpan playbackPosition = TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getCurrentPosition());
            // Preloading takes a fresh read of the player position, and the persistent-cache flag
            // depends on the break's position type as judged by the context.
            nextBreak.preload(playbackPosition, getContext().shouldStoreInPersistentCache(nextBreak.getAdPositionType()), getConsumptionId());

            final Runnable breakTriggerTask = new Runnable() {
                @Override
                public void run() {
                    // Records the player's actual position when the task fires, which can differ
                    // from the break's start time, before firing the break trigger.
                    nextBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()));
                    doTrigger(new AdBreakTrigger(nextBreak));
                    DLog.devf("Monitoring State triggering adBreak from position = %d", videoPlayer.getCurrentPosition());
                }
            };
            // The task is keyed to the break's start time on the primary player.
            mMonitoringTask = new TimelineMonitoringTask(breakTriggerTask, nextBreak.getStartTime());
            mTimelineMonitor.scheduleTask(getContext().getPrimaryPlayer(), mMonitoringTask);
        }

        if (getContext().getAdsConfig().isMidRollAggressiveCachingEnabled()) {
            // Also runs when nextBreak is null; a null currentBreak then excludes no break from
            // preloading.
            aggressivelyLoadAllMidRolls(nextBreak, currentPlaybackPosition, getContext());
        }
    }

    public void aggressivelyLoadAllMidRolls(@Nullable final AdBreak currentBreak,
                                     @Nonnull final TimeSpan currentPlaybackPosition,
                                     @Nonnull final AdPlaybackStateMachineContext context) {
        Preconditions.checkNotNull(context, "context");

        for (final AdBreak adBreakEntry: context.getPlan().getBreaks()) {
            // Only preload future ad breaks
            if (!adBreakEntry.equals(currentBreak)) {
                // Strictly later only: at 60s, with breaks at 0s, 60s, 300s and 600s and 300s as
                // the current break, only 600s is preloaded here.
                if (adBreakEntry.getStartTime().greaterThan(currentPlaybackPosition)) {
                    adBreakEntry.preload(TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition()), false /* shouldStoreInPersistentCache */, getConsumptionId());
                }
            }
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Null when enter found no next break to schedule.
        if (mMonitoringTask != null) {
            mTimelineMonitor.removeTask(getContext().getPrimaryPlayer(), mMonitoringTask);
        }
        // Called even when no task was scheduled, matching the init call in enter.
        mLiveAdTrackingManager.deInit();
    }
}
