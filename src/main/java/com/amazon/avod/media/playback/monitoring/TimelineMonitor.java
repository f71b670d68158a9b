package com.amazon.avod.media.playback.monitoring;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Monitors the video time-line by scheduling tasks to be notified when time is reached.
 * The implementation works on a best-effort basis, meaning that there is no guarantee that a task
 * will be executed exactly when it is scheduled.
 * </p>
 * <p>
 * To use this class, create an instance and then register tasks to the time-line.
 * To unregister tasks from the time-line, call TimelineMonitor.removeTask(VideoPlayer, TimelineMonitoringTask).
 * To stop monitoring a time-line, call #stopMonitoring(VideoPlayer).
 * </p>
 */
public class TimelineMonitor {
    // ExecutorService that the time-line is monitored on
    private final ScheduledExecutorService mScheduledExecutor;

    // Map of time-line monitoring jobs indexed by their associated VideoPlayer
    // Using weak keys allows the Garbage Collector to dispose the VideoPlayer instances if at some point we're holding the last reference
    // (in case the user forgot to call #stopMonitoring(VideoPlayer))
    // Note: All the operations are thread-safe
    private final ConcurrentMap<VideoPlayer, MonitoringContext> mMonitoredPlayers = new MapMaker().weakKeys().makeMap();

    /**
     * Runs on each poll. For every monitored player it reads the position once, collects the tasks
     * whose time falls between the previous and current positions, then runs them in the same
     * pass.
     */
    protected final Runnable mMonitoringTask = new Runnable() {
        // To reduce GC activity, no need to create a new list for this event
        private final List<TimelineMonitoringTask> mScheduledTasks = Lists.newLinkedList();

        @Override
        public void run() {
            for (final Map.Entry<VideoPlayer, MonitoringContext> playerWrapper : mMonitoredPlayers.entrySet()) {
                final MonitoringContext monitoringContext = playerWrapper.getValue();
                // update() must come first: it stores the new position and returns the old one.
                // For example, previous 10000 and current 10200 fire tasks at 10000 to 10199 ms.
                final long previousPlayerTime = monitoringContext.update();
                final long currentPlayerTime = monitoringContext.getCurrentPlayerTimeMilliseconds();
                // Schedule all the tasks matching the time-line interval
                for (final TimelineMonitoringTask task : monitoringContext.getTasks()) {
                    // After a backward seek current is below previous, so non-strict tasks see an
                    // empty range while strict tasks still check their trailing window.
                    if (task.isExpired(previousPlayerTime, currentPlayerTime)) {
                        mScheduledTasks.add(task);
                    }
                }

                // TODO handle delay
                // TODO synchronize task execution (prevent having two tasks running concurrently)
                for (final TimelineMonitoringTask scheduledTask : mScheduledTasks) {
                    // Tasks run on the polling thread, so a long task delays both the remaining
                    // tasks and the next poll.
                    try {
                        scheduledTask.getTask().run();
                    } catch (final RuntimeException e) {
                        DLog.exceptionf(e, "Timeline task threw");
                    }
                    if (scheduledTask.shouldRemoveAfterExecutingTask()) {
                        // Removal goes to the copy-on-write list, so it does not disturb a
                        // snapshot another thread is iterating.
                        monitoringContext.getTasks().remove(scheduledTask);
                    }
                }

                // Reset expired tasks, but re-use the list to reduce GC activity
                mScheduledTasks.clear();
            }
        }
    };

    private static List<TimelineMonitoringTask> newTaskList() {
        return Lists.newLinkedList();
    }

    /**
     * Creates a TimelineMonitor with its own single-threaded ScheduledExecutorService.
     */
    public TimelineMonitor() {
        // With a pool of one, every poll and every task runs on a single thread.
        this(ScheduledExecutorBuilder.newBuilderFor(TimelineMonitor.class).withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build());
    }

    /**
     * Creates a TimelineMonitor that polls the time-line on the given executor every 200 milliseconds.
     */
    TimelineMonitor(final ScheduledExecutorService scheduledExecutor) {
        mScheduledExecutor = Preconditions.checkNotNull(scheduledExecutor);
        // The first poll runs at once, then every 200 ms. If a run overruns, the next one starts
        // late; runs never overlap.
        mMonitoringFuture = mScheduledExecutor.scheduleAtFixedRate(mMonitoringTask,
                0L, 200L,
                TimeUnit.MILLISECONDS);
    }

    /**
     * <p>
     * Starts monitoring the specified {@link VideoPlayer}, and schedules the given task when the given time is reached.
     * </p>
     * <p>
     * Note that because the time-line is monitored by polling, there is no guarantee that the task will execute exactly at the given time-stamp.
     * The precision depends on the polling rate.
     * </p>
     *
     * @param player Player whose time-line will be monitored.
     * @param timelineMonitoringTask The task to schedule along the time-line.
     */
    public void scheduleTask(final VideoPlayer player, final TimelineMonitoringTask timelineMonitoringTask) {
        Preconditions.checkNotNull(player);
        Preconditions.checkNotNull(timelineMonitoringTask);
        Preconditions.checkState(!mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        // get then putIfAbsent: if two threads register the same new player together, both end up
        // sharing one context and the other one is dropped.
        MonitoringContext monitoringContext = mMonitoredPlayers.get(player);
        if (monitoringContext == null) {
            // The constructor reads the current position, so the first poll's interval starts at
            // registration time instead of at 0.
            monitoringContext = new MonitoringContext(player);

            final MonitoringContext previousContext = mMonitoredPlayers.putIfAbsent(player, monitoringContext);
            if (previousContext != null) {
                monitoringContext = previousContext;
            }
        }

        // Duplicates are kept, so a task added twice runs twice whenever its time is crossed.
        monitoringContext.getTasks().add(timelineMonitoringTask);
    }

    /**
     * Remove a previously scheduled {@link TimelineMonitoringTask} for the given {@link VideoPlayer}.
     * @param player Player to which this task is attached.
     * @param task {@link TimelineMonitoringTask} to remove.
     */
    public void removeTask(final VideoPlayer player, final TimelineMonitoringTask task) {
        Preconditions.checkNotNull(player);
        Preconditions.checkNotNull(task);
        Preconditions.checkState(!mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        final MonitoringContext monitoringContext = mMonitoredPlayers.get(player);
        if (monitoringContext != null) {
            // Does nothing if the player is not monitored or the task is not in its list.
            monitoringContext.getTasks().remove(task);
        }
    }

    /**
     * Stops polling and releases all associated resources for a given {@link VideoPlayer} and its time-line.
     * @param player Associated {@link VideoPlayer} to stop polling.
     */
    public void stopMonitoring(final VideoPlayer player) {
        Preconditions.checkNotNull(player);
        Preconditions.checkState(!mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");
        // Drops every task for this player; a later scheduleTask starts with a fresh context and a
        // new position.
        mMonitoredPlayers.remove(player);
    }

    private final ScheduledFuture<?> mMonitoringFuture;


    /**
     * Shutdown the associated ExecutorService and clear the previously scheduled tasks.
     * DO NOT USE unless absolutely certain that this object is no longer required, i.e. want to permanently stop the monitoring.
     */
    public void shutdown() {
        // cancel(false) lets a poll already in progress finish. After shutdown, scheduleTask,
        // removeTask and stopMonitoring throw IllegalStateException.
        mMonitoredPlayers.clear();
        // stop polling the time-line
        mMonitoringFuture.cancel(false);
        mScheduledExecutor.shutdown();
    }

    private static class MonitoringContext {
        /**
         * Copy-on-write so the polling thread can iterate while other threads add or remove tasks.
         */
        private final List<TimelineMonitoringTask> mTasks = Lists.newCopyOnWriteArrayList(newTaskList());
        /**
         * A weak reference stops the value from keeping its own weak map key alive.
         */
        private final WeakReference<VideoPlayer> mPlayer;
        private long mCurrentPlayerTimeMilliseconds;

        public MonitoringContext(VideoPlayer player) {
            mPlayer = new WeakReference<VideoPlayer>(player);
            update();
        }

        public long getCurrentPlayerTimeMilliseconds() {
            return mCurrentPlayerTimeMilliseconds;
        }

        /**
         * Reads the player's current position and returns the previously stored one.
         */
        public long update() {
            final long previousProgress = mCurrentPlayerTimeMilliseconds;
            final VideoPlayer player = mPlayer.get();
            // Once the player has been collected, the position stays at its last value, so the
            // interval is empty and no task fires.
            if (player != null) {
                mCurrentPlayerTimeMilliseconds = player.getCurrentPosition();
            }
            return previousProgress;
        }

        public List<TimelineMonitoringTask> getTasks() {
            return mTasks;
        }
    }
}
