package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReport;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.RetryConfig;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.events.clientapi.UpdateConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONException;

/**
 * This class dispatches the reports passed to it to the server. It also keeps a list of the
 * reports it receives while there is no network access; once back online, the queue is flushed.
 */
public class MediaReportDispatcherServices {

    private final MediaReportClient mMediaReportClient;
    private final ScheduledExecutorService mExecutorService;
    private final MediaReportDispatcherServicesConfig mDispatcherConfig;
    private final NetworkConnectionManager mNetworkManager;
    private final NetworkListener mNetworkListener;
    /**
     * Tasks waiting for a data connection. The queue is capped at mMaxReportsInMemory by
     * addPendingTask, which drops the oldest entries first.
     */
    private final ConcurrentLinkedQueue<Runnable> mPendingTasks;
    private final AloysiusConfig mAloysiusConfig;
    /**
     * Stays null until the server returns a retry config or setRetryConfig is called. While it is
     * null, every retry waits mDefaultRetryDelayTimeInSeconds.
     */
    private RetryConfig mRetryConfig;
    private boolean mIsAloysiusEnabled;
    private int mDefaultRetryDelayTimeInSeconds;
    private int mMaxReportsInMemory;
    /**
     * The config values are read only on the first task run. Later config changes do not reach
     * this instance.
     */
    private boolean mAreConfigsCached = false;

    /**
     * Constructor
     *
     * @param mediaReportClient      the media report client
     * @param scheduledExecutorService the executor
     * @param configs                {@link MediaReportDispatcherServicesConfig} for this class
     * @param networkManager         network manager
     * @param aloysiusConfig         {@link AloysiusConfig} for this class
     */
    public MediaReportDispatcherServices(@Nonnull final MediaReportClient mediaReportClient,
        @Nonnull final ScheduledExecutorService scheduledExecutorService,
        @Nonnull final MediaReportDispatcherServicesConfig configs,
        @Nonnull final NetworkConnectionManager networkManager,
        @Nonnull final AloysiusConfig aloysiusConfig) {

        mMediaReportClient = Preconditions.checkNotNull(mediaReportClient, "mediaReportClient");
        mExecutorService =
            Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mDispatcherConfig = Preconditions.checkNotNull(configs, "configs");
        mNetworkManager = Preconditions.checkNotNull(networkManager, "networkManager");
        mPendingTasks = new ConcurrentLinkedQueue<>();
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mNetworkListener = new NetworkListener();
    }

    /**
     * Constructor
     *
     * @param mediaReportClient the media report client
     * @param configs           {@link MediaReportDispatcherServicesConfig} for this class
     * @param networkManager    network manager
     */
    @Inject
    public MediaReportDispatcherServices(@Nonnull final MediaReportClient mediaReportClient,
                                         @Nonnull final MediaReportDispatcherServicesConfig configs,
                                         @Nonnull final NetworkConnectionManager networkManager) {
        // Uses a fixed pool of getNumberOfThreads() threads, which is 1 by default, so tasks can
        // run in parallel only if that value is raised.
        this(
                mediaReportClient,
                ScheduledExecutorBuilder.newBuilderFor(MediaReportDispatcherServices.class)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .withFixedThreadPoolSize(configs.getNumberOfThreads())
                        .build(),
                configs,
                networkManager,
                AloysiusConfig.getInstance());
    }

    /**
     * Executed for dispatching task.
     *
     * @param appInstanceId    app instance id
     * @param recordInflator   Used to inflate record to a media report. This method returns a
     *                         record (null if the record does not exist), which is then used
     *                         to generate a report.
     * @param successCallback  called when a response is received from the server
     * @param doNotRetryCallback called when an error is encountered. The rationale behind
     *                         this call back is that dispatching the same media report over
     *                         and over, will not resolve the issue.
     */
    public void dispatch(@Nonnull final String appInstanceId,
                         @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
                         @Nullable final ExecutionCallback successCallback,
                         @Nullable final ExecutionCallback doNotRetryCallback) {
        // the initial delay is 0
        Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        Preconditions.checkNotNull(recordInflator, "recordInflator");

        // The first attempt runs at once with lastDelay 0, and every retry's backoff grows from
        // that value.
        mExecutorService.schedule(
            createTask(appInstanceId, recordInflator, successCallback, doNotRetryCallback, 0),
            0, TimeUnit.SECONDS);
    }

    /**
     * A callback function that can be passed to the media report receiver. It can be used
     * when {@link MediaReportClient#submitReport(MediaReport)} succeeds or fails.
     */
    public interface ExecutionCallback {
        /**
         * on complete method
         *
         * @param batching batch config
         */
        void onComplete(@Nullable final BatchConfig batching);
    }

    /**
     * Reads the values on the first call only. The flag is set last, so a call that fails partway
     * reads everything again next time.
     */
    private void cacheConfigs() {
        if (!mAreConfigsCached) {
            mIsAloysiusEnabled = mAloysiusConfig.isAloysiusEnabled();
            mDefaultRetryDelayTimeInSeconds = mDispatcherConfig.getDefaultRetryDelayTimeInSeconds();
            mMaxReportsInMemory = mDispatcherConfig.getMaxReportsInMemory();
            mAreConfigsCached = true;
        }
    }

    /**
     * This method returns a runnable, based on the given media report receiver and its parameters.
     *
     * @param appInstanceId    app instance id
     * @param recordInflator   Used to inflate record to a media report. This method returns a
     *                         record (null if the record does not exist), which is then used
     *                         to generate a report.
     * @param successCallback  called when a response is received from the server
     * @param doNotRetryCallback called when an error is encountered. The rationale behind
     *                         this call back is that dispatching the same media report over
     *                         and over, will not resolve the issue.
     * @param lastDelay        delay of the previous execution
     * @return Runnable
     */
    private Runnable createTask(final String appInstanceId,
                                @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
                                @Nullable final ExecutionCallback successCallback,
                                @Nullable final ExecutionCallback doNotRetryCallback,
                                final int lastDelay) {
        // Each run takes one of three paths. If reporting is off, it reschedules with backoff. If
        // there is no data connection, it parks in the pending queue. Otherwise it inflates and
        // submits the record.
        return new Runnable() {
            @Override
            public void run() {

                cacheConfigs();

                // When reporting is disabled the record is not dropped. It keeps rescheduling
                // itself with growing delays until reporting is enabled.
                if (!mIsAloysiusEnabled) {
                    scheduleTask(appInstanceId, recordInflator, successCallback, doNotRetryCallback, calculateDelay(lastDelay));
                } else if (mNetworkManager.hasDataConnection()) {
                    BatchConfig batchConfig = null;

                    try {
                        final List<String> reportPayload = recordInflator.inflate();
                        // A null payload means the record no longer exists. It is reported through
                        // doNotRetryCallback with null batching and is never retried.
                        if (reportPayload == null) {
                            if (doNotRetryCallback != null) {
                                doNotRetryCallback.onComplete(null);
                            }
                        } else {
                            final UpdateConfig updateConfig =
                                mMediaReportClient.submitReport(new MediaReport(appInstanceId, System.currentTimeMillis(), reportPayload));

                            if (successCallback != null) {
                                // The success callback receives the server's batching config
                                // before the retry config is updated.
                                successCallback.onComplete(updateConfig.getBatching());
                            }

                            // Only a non-null retry config replaces the current one. A response
                            // without one keeps the previous backoff settings.
                            if (updateConfig.getRetry() != null) {
                                mRetryConfig = updateConfig.getRetry();
                            }
                        }
                    } catch (final ServerResponseException e) {
                        // Could not uptake payload into the cloud. We can retry later, according
                        // to the backoff strategy.
                        DLog.warnf("aloysius server response error, message: %s", e.getMessage());
                        // The retry carries the new delay as its lastDelay, so repeated server
                        // errors back off further each time.
                        scheduleTask(appInstanceId, recordInflator, successCallback, doNotRetryCallback, calculateDelay(lastDelay));
                    } catch (final InvalidRequestException e) {
                        // Aloysius call failed - invalid request. This report will never be
                        // processed correctly if we retry the same request again and again.
                        // instead, log error and drop the record.
                        // Although we do not send the record, we do a call back with the
                        // UpdateConfig extracted from InvalidRequestException, if any.
                        DLog.errorf("aloysius invalid request error, message: %s - root cause: %s", e.getMessage(), e.getCause());

                        final Object responseObject = e.getResponseObject();
                        // Any other response object type is ignored, and the callback then gets
                        // null batching.
                        final UpdateConfig updateConfig = responseObject instanceof UpdateConfig ? (UpdateConfig) responseObject : null;

                        if (updateConfig != null) {
                            batchConfig = updateConfig.getBatching();
                        }

                        if (doNotRetryCallback != null) {
                            doNotRetryCallback.onComplete(batchConfig);
                        }

                        if (updateConfig != null && updateConfig.getRetry() != null) {
                            mRetryConfig = updateConfig.getRetry();
                        }
                    } catch (final JSONException e) {
                        // Invalid JSON is unrecoverable; retrying would not help, so the
                        // record is dropped.
                        DLog.errorf(
                            "Invalid JSON in Aloysius record, dropping record: %s - root cause: %s",
                            e.getMessage(), e.getCause());
                        if (doNotRetryCallback != null) {
                            doNotRetryCallback.onComplete(null);
                        }
                    }
                } else {
                    // This re-queues the same runnable with its original lastDelay. When the
                    // network returns, it runs again with no delay.
                    addPendingTask(this);
                }
            }
        };
    }

    /**
     * This method schedules a task to dispatch the given record.
     *
     * @param appInstanceId    app instance id
     * @param recordInflator   Used to inflate record to a media report. This method returns a
     *                         record (null if the record does not exist), which is then used
     *                         to generate a report.
     * @param successCallback  called when a response is received from the server
     * @param doNotRetryCallback called when an error is encountered. The rationale behind
     *                         this call back is that dispatching the same media report over
     *                         and over, will not resolve the issue.
     * @param delaySeconds     delay in seconds
     */
    private void scheduleTask(
        final String appInstanceId,
        @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
        @Nullable final ExecutionCallback successCallback,
        @Nullable final ExecutionCallback doNotRetryCallback,
        final int delaySeconds) {

        DLog.logf("scheduling aloysius dispatch task in %d seconds, record id: %s", delaySeconds, recordInflator.getRecordId());

        // The new task stores delaySeconds as its lastDelay, so the next calculateDelay builds on
        // this delay.
        mExecutorService.schedule(
                createTask(appInstanceId, recordInflator, successCallback, doNotRetryCallback, delaySeconds), delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Add runnable to pending task queue. if queue was empty, register a network listener
     * @param runnable The runnable to be added to the pending task queue
     */
    private void addPendingTask(final Runnable runnable) {
        // The listener is registered only when the queue goes from empty to non-empty. The flush
        // unregisters it once it has drained the queue.
        if (mPendingTasks.isEmpty()) {
            // note: the observer will be unregistered when the queue is being flushed
            mNetworkManager.registerListener(mNetworkListener);
        }

        mPendingTasks.add(runnable);

        final int maxReportsInMemory = mMaxReportsInMemory;
        DLog.logf("aloysius: removing in-queue reports");
        // poll removes the head, so the oldest reports are dropped. For example, with a cap of 30,
        // adding a 31st task discards the first one queued. With a cap of 0, every task is
        // dropped.
        while (mPendingTasks.size() > maxReportsInMemory) {
            mPendingTasks.poll();
        }

        DLog.logf("aloysius: total of in memory reports: %d", mPendingTasks.size());
    }

    /**
     * Without a retry config the delay is the default, 120 s. Otherwise, with jitter 5, modifier 2
     * and max 600, successive delays are 10, 30, 70, 150, 310, and then 600 (capped from 630).
     * With jitter 0, a lastDelay of 0 stays 0, so retries run immediately.
     */
    private int calculateDelay(final int lastDelay) {
        if (mRetryConfig == null) {
            return mDefaultRetryDelayTimeInSeconds;
        }

        // Delay = min(max, (jitter + last delay) * modifier)
        return Math.min(
                (lastDelay + mRetryConfig.getJitter()) * mRetryConfig.getModifier(),
                mRetryConfig.getMax());
    }

    /**
     * Passing null returns retries to the default delay.
     */
    public void setRetryConfig(final RetryConfig retryConfig) {
        mRetryConfig = retryConfig;

    }

    /**
     * Listens to network events, and flush the queue when network is available
     */
    private class NetworkListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(
                final DetailedNetworkInfo oldNetwork,
                final DetailedNetworkInfo newNetwork) {

            // Any change to a network that has access triggers a flush. Changes that lose access
            // are ignored, and the queue keeps waiting.
            if (!newNetwork.hasNoNetworkAccess()) {
                // When online, flush the queue
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("network is back, number of pending tasks: %d", mPendingTasks.size());

                        // Each task is rescheduled with no delay and removed. A task that still
                        // finds no connection re-queues itself through addPendingTask, which
                        // registers the listener again if the queue was empty at that moment.
                        for (final Iterator<Runnable> i = mPendingTasks.iterator(); i.hasNext(); ) {
                            mExecutorService.schedule(i.next(), 0, TimeUnit.SECONDS);
                            i.remove();
                        }

                        // The listener is unregistered only if no task was added during the flush.
                        // Otherwise it stays registered for the next change.
                        if (mPendingTasks.isEmpty()) {
                            mNetworkManager.unregisterListener(mNetworkListener);
                        }
                    }
                });
            }
        }
    }

    /**
     * Defaults: 1 thread, a 120 s retry delay and 30 pending reports in memory.
     */
    public static class MediaReportDispatcherServicesConfig extends MediaConfigBase {
        private final ConfigurationValue<Integer> mNumberOfThreads =
                newIntConfigValue("playback.aloysius.dispatcherservices.numberOfThreads", 1);
        private final ConfigurationValue<Integer> mDefaultRetryDelayTimeInSeconds =
                newIntConfigValue("playback.aloysius.dispatcherservices.defaultRetryDelayTimeInSeconds", 2 * 60);
        private final ConfigurationValue<Integer> mMaxReportsInMemory =
                newIntConfigValue("playback.aloysius.dispatcherservices.maxReportsInMemory", 30);

        public int getNumberOfThreads() {
            return mNumberOfThreads.getValue();
        }

        public int getDefaultRetryDelayTimeInSeconds() { return mDefaultRetryDelayTimeInSeconds.getValue(); }

        /**
         * Maximum number of Pending reports in-memory. Older reports are dropped once the
         * cap is exceeded.
         *
         * @return Maximum number of Pending reports. Default is 30.
         */
        public int getMaxReportsInMemory() { return mMaxReportsInMemory.getValue(); }
    }
}
