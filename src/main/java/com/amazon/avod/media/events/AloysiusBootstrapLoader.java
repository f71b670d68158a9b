/*
 * Obtains an app instance id from the media report client's bootstrap call on a scheduled executor
 * and uses the returned config to set event batching, report retries and the event dispatcher's
 * id. initialize queues the first attempt at once, and each failed attempt queues the next one
 * with a longer delay. A success stores the id, after which scheduleTask does nothing more. The
 * task lock guards the check-then-schedule step shared by the initial call and the retry path, and
 * mInitAttempts counts failures both to size the delays and to stop retrying.
 */
package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.events.clientapi.BootstrapConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * <p>
 *     This class schedules a bootstrap task that requests "appInstanceId"; on failure it is rescheduled with a
 *     growing delay, and once "appInstanceId" is retrieved the retry mechanism stops.
 * </p>
 */
public class AloysiusBootstrapLoader implements MediaComponent {

    /**
     * Held only while deciding whether to schedule and storing the new future, so the initial call
     * and a retry from an executor thread cannot both start a task.
     */
    private final Lock mTaskLock;
    private final MediaReportClient mMediaReportClient;
    private final MediaEventDispatcher mMediaEventDispatcher;
    private final MediaReportDispatcherServices mMediaReportDispatcherServices;
    private final AloysiusConfig mAloysiusConfig;
    private final ScheduledExecutorService mExecutorService;
    private final AloysiusBootstrapLoaderConfig mConfig;
    /**
     * Number of failed bootstrap attempts; it is incremented only in getNextRetryDelayInSeconds
     * and both scales each retry delay and, when retries are capped, decides when the task stops
     * calling the endpoint.
     */
    private int mInitAttempts;
    /**
     * Stays null until a bootstrap succeeds; once it is set, scheduleTask never schedules again.
     */
    private String mAppInstanceId;
    private ScheduledFuture<String> mScheduledTask; //the currently scheduled bootstrap task, if any

    @Inject
    public AloysiusBootstrapLoader(@Nonnull final MediaReportClient mediaReportClient,
                                   @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                                   @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
                                   @Nonnull final AloysiusConfig aloysiusConfig,
                                   @Nonnull final AloysiusBootstrapLoaderConfig bootstrapLoaderConfig,
                                   @Nonnull final ScheduledExecutorService executorService) {
        this.mMediaReportClient = Preconditions.checkNotNull(mediaReportClient);
        this.mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher);
        this.mMediaReportDispatcherServices = Preconditions.checkNotNull(mediaReportDispatcherServices);
        this.mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        this.mExecutorService = Preconditions.checkNotNull(executorService);
        this.mConfig = Preconditions.checkNotNull(bootstrapLoaderConfig, "bootstrapLoaderConfig");
        this.mTaskLock = new ReentrantLock();
    }

    @Override
    public void initialize() {
        // Zero delay and no forced retry: the task starts at once unless an id is already held or
        // an earlier task is still pending.
        scheduleTask(0, false);
    }

    private Callable<String> createBootstrapTask() {
        return new Callable<String>() {
            @Override
            public String call() {
                if (mAloysiusConfig.isAloysiusEnabled()) {
                    // Checked at the start of each run; with the cap on and a maximum of 20, the
                    // 21st run logs and returns without calling the endpoint, because 20 failed
                    // calls have raised the count to 20.
                    if(shouldScheduleAnotherRetry()) {
                        try {
                            DLog.logf("aloysius bootstrap: calling endpoint");
                            final BootstrapConfig bootstrapConfig = mMediaReportClient.bootstrap();
                            finishStartupProcess(bootstrapConfig);
                            DLog.logf("aloysius bootstrap: done!");
                            return bootstrapConfig.getAppInstanceId();
                        } catch (final ServerResponseException | InvalidRequestException | RuntimeException e) {
                            DLog.errorf("aloysius bootstrap: %s - %s", e.getMessage(), e.getCause());
                            // forceRetry is needed because this task's own future is not done
                            // while it is still running, so the isDone check alone would refuse
                            // the reschedule. If finishStartupProcess throws after it has stored
                            // the id, scheduleTask finds the id set and schedules nothing.
                            scheduleTask(getNextRetryDelayInSeconds(), true);
                        }
                    } else {
                        DLog.logf("aloysius bootstrap: cancelling retry task, max attempts was achieved, attempts: %d", mInitAttempts);
                    }
                } else {
                    DLog.logf("aloysius bootstrap: cancelling retry task, aloysius is disabled");
                }
                // The future's result is null when Aloysius is disabled, when retries are
                // exhausted, or when the attempt failed.
                return null;
            }
        };
    }

    private void scheduleTask(final int delayInSeconds, final boolean forceRetry) {
        mTaskLock.lock();
        try {
            // A task is scheduled only while no id is held, and then only if forced, if none was
            // ever scheduled, or if the last one has finished; repeated initialize calls therefore
            // cannot queue duplicate tasks.
            if (mAppInstanceId == null && (forceRetry || mScheduledTask == null || mScheduledTask.isDone())) {
                DLog.logf("aloysius bootstrap: creating a new bootstrap task, delayInSeconds: %d", delayInSeconds);
                mScheduledTask = mExecutorService.schedule(createBootstrapTask(),
                        delayInSeconds,
                        TimeUnit.SECONDS);
            }
        } finally { //just in case if something bad happens such as NPE
            mTaskLock.unlock();
        }
    }

    private int getNextRetryDelayInSeconds() {
        // The count is incremented before use, so with the defaults of 10 seconds and 20 retries
        // the delays are 10, 20, 30 and so on, reaching 200 seconds at the 20th failure and
        // staying there.
        return mConfig.getRetryDelayInSeconds() * Math.min(++this.mInitAttempts, mConfig.getMaxRetries());
    }

    private boolean shouldScheduleAnotherRetry() {
        // With the cap flag off, retries go on indefinitely at the capped delay; with it on, they
        // stop once failures reach the maximum.
        return !mConfig.isDisableRetriesAfterReachMax() || mInitAttempts < mConfig.getMaxRetries();
    }

    private void finishStartupProcess(@Nonnull final BootstrapConfig bootstrapConfig) {
        Preconditions.checkNotNull(bootstrapConfig, "bootstrapConfig");

        DLog.logf("aloysius bootstrap: updating QoS APIs, appInstanceId: %s", bootstrapConfig.getAppInstanceId());

        // important to set first the appInstance
        this.mAppInstanceId = bootstrapConfig.getAppInstanceId();

        // The batch and retry settings from the server response are applied before the dispatcher
        // is bootstrapped with the id.
        this.mMediaEventDispatcher.setBatchConfig(bootstrapConfig.getBatching());
        this.mMediaReportDispatcherServices.setRetryConfig(bootstrapConfig.getRetry());
        this.mMediaEventDispatcher.bootstrap(bootstrapConfig.getAppInstanceId());

        DLog.logf("aloysius bootstrap: QoS APIs are configured!");
    }

    /**
     * Settings for the retry schedule: base delay, retry maximum and whether reaching the maximum
     * ends retries; each getter returns the current value of its ConfigurationValue.
     */
    public static class AloysiusBootstrapLoaderConfig extends MediaConfigBase {
        private final ConfigurationValue<Integer> mRetryDelayInSeconds = newIntConfigValue("playback.aloysius.bootstrap.retryDelayInSeconds", 10);
        private final ConfigurationValue<Integer> mMaxRetries = newIntConfigValue("playback.aloysius.bootstrap.maxRetries", 20);
        private final ConfigurationValue<Boolean> mDisableRetriesAfterReachMax = newBooleanConfigValue("playback.aloysius.bootstrap.disableRetriesAfterReachMax", true);

        /**
         * @return the seconds to wait before the next retry
         */
        public int getRetryDelayInSeconds() {
            return this.mRetryDelayInSeconds.getValue();
        }

        /**
         * @return the maximum number of retries
         */
        public int getMaxRetries() {
            return this.mMaxRetries.getValue();
        }

        /**
         * after it hits the max retries, it will kill the retry mechanism
         *
         * @return true/false
         */
        public Boolean isDisableRetriesAfterReachMax() {
            return this.mDisableRetriesAfterReachMax.getValue();
        }

        /**
         * Lazy holder idiom: the instance is built when InstanceHolder is first initialized, which
         * the JVM does once and thread-safely.
         */
        public static AloysiusBootstrapLoaderConfig getInstance () {
            return InstanceHolder.mAloysiusConfig;
        }

        private AloysiusBootstrapLoaderConfig() {
        }

        private static class InstanceHolder {
            private static final AloysiusBootstrapLoaderConfig mAloysiusConfig = new AloysiusBootstrapLoaderConfig();
        }

    }
}
