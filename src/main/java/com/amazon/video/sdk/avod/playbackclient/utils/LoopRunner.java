package com.amazon.video.sdk.avod.playbackclient.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Runs a task on the main thread over and over, a fixed time apart, between {@link #start()} and
 * {@link #stop()}.
 */
public class LoopRunner {
    private final Handler mHandler;
    private final long mPeriodMillis;
    private final Runnable mTask;
    private volatile boolean mIsRunning;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            if (!mIsRunning) {
                return;
            }
            mTask.run();
            mHandler.postDelayed(this, mPeriodMillis);
        }
    };

    LoopRunner(@Nonnull final Handler handler, final long periodMillis, @Nonnull final Runnable task) {
        Preconditions.checkArgument(periodMillis > 0, "periodMillis must be positive");
        mHandler = Preconditions.checkNotNull(handler, "handler");
        mPeriodMillis = periodMillis;
        mTask = Preconditions.checkNotNull(task, "task");
    }

    /**
     * Starts the loop; the first run comes at once. Starting a running loop does nothing.
     */
    public synchronized void start() {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mHandler.post(mLoop);
    }

    public synchronized void stop() {
        mIsRunning = false;
        mHandler.removeCallbacks(mLoop);
    }

    public static class Factory {
        @Nonnull
        public LoopRunner newLoopRunner(final long periodMillis, @Nonnull final Runnable task) {
            return new LoopRunner(new Handler(Looper.getMainLooper()), periodMillis, task);
        }
    }
}
