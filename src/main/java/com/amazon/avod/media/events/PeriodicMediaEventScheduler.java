package com.amazon.avod.media.events;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Periodically produces media events using provided executor.
 */
public class PeriodicMediaEventScheduler {
    /**
     * Interval to stop scheduler
     */
    private static final long STOP_INTERVAL = -1;

    /**
     * Scheduler
     */
    private final ScheduledExecutorService mScheduler;

    /**
     * Holds reference to the task which is currently being scheduled
     */
    private ScheduledFuture<?> mScheduledTask;

    /**
     * Desired interval. Note that scheduler does not run if cyclic event reporting is disabled
     */
    private long mDesiredInterval = STOP_INTERVAL;

    /**
     * To synchronize access to mScheduledTask and mDesiredInterval
     */
    private final Object mMutex = new Object();

    /**
     * The kill switch. Scheduling runs only while this reports enabled and a start interval is
     * set.
     */
    @Nonnull
    private final AloysiusCyclicEventMasterController mCyclicEventMasterController;

    /**
     * Listener for whether reporting to the server is enabled/disabled
     */
    private final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener =
            new AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener() {
                @Override
                public void masterCyclicReporterStatusChanged(final boolean enabled) {
                    // Re-evaluates the schedule on every change. The kill switch can therefore
                    // stop a running task or resume one at the last requested interval.
                    updateScheduledStatus();
                }
            };

    private final List<MediaEventProducer> mProducers = Lists.newLinkedList();

    /**
     * Constructor
     * @param executor Passed in executor responsible talking to the server
     * @param cyclicEventMasterController Kill switch controller for periodic event reporting
     */
    PeriodicMediaEventScheduler(@Nonnull final ScheduledExecutorService executor,
                                @Nonnull final AloysiusCyclicEventMasterController cyclicEventMasterController) {
        mScheduler = Preconditions.checkNotNull(executor, "scheduler");
        mCyclicEventMasterController = Preconditions.checkNotNull(cyclicEventMasterController, "cyclicEventMasterController");
        // The listener is registered for the lifetime of the controller. This class never
        // unregisters it.
        mCyclicEventMasterController.registerListener(mCyclicEventMasterListener);
    }

    public PeriodicMediaEventScheduler(@Nonnull final ScheduledExecutorService executor) {
        this(executor, AloysiusCyclicEventMasterController.getInstance());
    }

    /**
     * Start scheduling at the given interval. Subsequent start calls will override the
     * previous runner and reset the interval.
     *
     * @param intervalInMillis interval between runs in milliseconds, must be positive
     */
    public void start(final long intervalInMillis) {
        synchronized (mMutex) {
            // The interval is stored before it is checked. If the controller is disabled, a
            // non-positive value is kept without error and only throws once the controller is
            // enabled.
            mDesiredInterval = intervalInMillis;
            updateScheduledStatus();
        }
    }

    /**
     * Stop the scheduled task if there is one
     */
    public void stop() {
        synchronized (mMutex) {
            mDesiredInterval = STOP_INTERVAL;
            updateScheduledStatus();
        }
    }

    /**
     * Update the schedule task according to the desired interval and the master
     * cyclic event reporter enabled/disabled state.
     */
    private void updateScheduledStatus() {
        synchronized (mMutex) {
            // Both conditions must hold. The STOP_INTERVAL value -1 never reaches startInternal.
            if (mDesiredInterval != STOP_INTERVAL && mCyclicEventMasterController.isEnabled()) {
                startInternal(mDesiredInterval);
            } else {
                stopInternal();
            }
        }
    }

    private void startInternal(final long intervalInMillis) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis");
        }

        synchronized (mMutex) {
            // first stop any scheduled task if there is one
            stopInternal();
            // NOTE: this does not check network.
            mScheduledTask = mScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs on the scheduler thread over a copy of the producers taken under
                    // mMutex, which add and remove also take.
                    final List<MediaEventProducer> producers;
                    synchronized (mMutex) {
                        producers = Lists.newArrayList(mProducers);
                    }
                    for (final MediaEventProducer mediaEventProducer : producers) {
                        DLog.devf("calling produce method on %s", mediaEventProducer.getClass().getSimpleName());
                        mediaEventProducer.produce();
                    }
                }
            }, intervalInMillis, intervalInMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void stopInternal() {
        synchronized (mMutex) {
            if (mScheduledTask != null) {
                // cancel(true) may interrupt a producer that is already running. The reference is
                // kept, and cancelling an already cancelled future again has no effect.
                mScheduledTask.cancel(true);
            }
        }
    }

    /**
     * Add a media event producer. Note that the scheduled task iterates a copy of the producers,
     * so a producer added or removed while scheduled takes effect on the next run.
     *
     * A common usage pattern is to add {@link MediaEventProducer} callbacks once and remove them
     * at some point for cleanup.
     *
     *
     * @param mediaEventProducer Media event producer callback. Must not be null
     */
    public void addMediaEventProducer(@Nonnull final MediaEventProducer mediaEventProducer) {
        synchronized (mMutex) {
            mProducers.add(Preconditions.checkNotNull(
                    mediaEventProducer, "mediaEventProducer"));
        }
    }

    /**
     * Removes the producer callback if there is any. See {@link #addMediaEventProducer(MediaEventProducer)}
     * for general usage caveat
     * @param mediaEventProducer Media event producer callback to be removed
     * @return Returns true if the producer was listed.
     */
    public boolean removeMediaEventProducer(@Nonnull final MediaEventProducer mediaEventProducer) {
        synchronized (mMutex) {
            return mProducers.remove(Preconditions.checkNotNull(
                    mediaEventProducer, "mediaEventProducer"));
        }
    }
}
