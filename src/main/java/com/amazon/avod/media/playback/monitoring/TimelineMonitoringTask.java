package com.amazon.avod.media.playback.monitoring;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents a task to be executed using a {@link TimelineMonitor}.
 */
public class TimelineMonitoringTask {
    private final Runnable mTask;
    private final TimeSpan mVideoTime;

    private final boolean mIsStrictMode;
    private final boolean mShouldRemoveAfterExecutingTask;

    /**
     * Creates a non-strict, repeating task.
     */
    public TimelineMonitoringTask(@Nonnull final Runnable task, @Nonnull final TimeSpan videoTime) {
        this(task, videoTime, false, false);
    }

    /**
     * In strict mode a task fires only if its time lies within the trust interval before the
     * current position. Otherwise it fires anywhere between the previous and current positions.
     */
    public TimelineMonitoringTask(@Nonnull final Runnable task, @Nonnull final TimeSpan videoTime, boolean isStrictMode, boolean shouldRemoveAfterExecuting) {
        mTask = Preconditions.checkNotNull(task);
        mVideoTime = Preconditions.checkNotNull(videoTime);
        mIsStrictMode = isStrictMode;
        mShouldRemoveAfterExecutingTask = shouldRemoveAfterExecuting;
    }

    @Nonnull
    public Runnable getTask() {
        return mTask;
    }

    @Nonnull
    public TimeSpan getScheduledTime() {
        return mVideoTime;
    }

    /**
     * @return Whether to remove the task from the task list after it has been executed.
     *         If set to false, the task will be re-executed when reaching its scheduled time again, e.g. after seeking away and back.
     */
    public boolean shouldRemoveAfterExecutingTask() {
        return mShouldRemoveAfterExecutingTask;
    }

    /**
     * Returns true if the expected value lies between start (inclusive) and end (exclusive).
     * @param start The start of the range.
     * @param end The end of the range.
     * @param expected The value to check.
     */
    private boolean isInRange(long start, long end, long expected) {
        // Half-open: a task exactly at end fires on the next poll, not on both. When end is not
        // greater than start the result is always false.
        return expected >= start && expected < end;
    }

    /**
     * Checks whether this task is expired based on start time and end time.
     * @param start The start of the range.
     * @param end The end of the range.
     */
    public boolean isExpired(long start, long end) {
        long taskTime = mVideoTime.getTotalMilliseconds();

        // Example with a 200 ms interval and end 5000: strict mode fires for 4800 to 4999 whatever
        // start is. After a jump from 1000 to 5000, a task at 3000 fires only in non-strict mode.
        if (mIsStrictMode) {
            return isInRange(end - TimelineMonitoringTaskConfigs.getInstance().getStrictModeTrustIntervalInMillis(),
                             end, taskTime);
        } else {
            return isInRange(start, end, taskTime);
        }
    }

    public static class TimelineMonitoringTaskConfigs extends MediaConfigBase {
        private TimelineMonitoringTaskConfigs() {};

        /**
         * The default of 200 equals the TimelineMonitor poll period.
         */
        private final ConfigurationValue<Integer> mStrictModeTrustIntervalInMillis =
                newIntConfigValue("playback.timelinemonitor.strictmode_trustIntervalInMillis", 200);

        /**
         * Holder idiom: the instance is built lazily and thread-safely when getInstance first
         * loads this class.
         */
        private static class InstanceHolder {
            private static final TimelineMonitoringTaskConfigs mInstance = new TimelineMonitoringTaskConfigs();
        }

        public static TimelineMonitoringTaskConfigs getInstance() {
            return InstanceHolder.mInstance;
        }

        /**
         * @return How much we trust the previous playback position when this task is in strict mode.
         */
        public int getStrictModeTrustIntervalInMillis() {
            return mStrictModeTrustIntervalInMillis.getValue();
        }
    }
}
