package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * DefaultHeuristicsConfigurationSynchronizer is responsible for background loading of customer's default audio and subtitle settings using
 * {@link DefaultHeuristicsSettingsFetcher} and storing them using {@link HeuristicsConfigStore}.
 * <p>
 * This synchronizer will start to load user settings when:
 *      - 1) the synchronizer is initialized;
 *      - 2) device switches to active state;
 *      - 3) device connects to internet;
 * <p>
 * After each successful loading the synchronizer will sleep for some duration before loading again, the time duration is defined in
 * {@link HeuristicsConfigStore}
 */
@Singleton
public class DefaultHeuristicsConfigurationSynchronizer implements MediaComponent {
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;
    private final HeuristicsConfigStore mHeuristicsConfigStore;
    private final DefaultHeuristicsSettingsFetcher mDefaultHeuristicsSettingsFetcher;
    /**
     * Built with one thread, so loading tasks never run concurrently. The queue-empty check in the
     * task relies on this executor holding only this task.
     */
    private final ScheduledThreadPoolExecutor mScheduledExecutorService;
    private final AVODServiceConfig mAVODServiceConfig;
    private final AndroidIdentity mIdentity;

    /**
     * These flags are written from listener callbacks and read on the executor thread, hence
     * volatile.
     */
    private volatile boolean mIsInitialized;
    private volatile boolean mHasInternetAccess;
    private volatile boolean mIsApplicationActive;
    /**
     * Not volatile; it is assigned before the volatile write of mIsInitialized, so code that has
     * read mIsInitialized as true also sees this task.
     */
    private DefaultHeuristicsConfigurationLoadingTask mDefaultHeuristicsConfigurationLoadingTask;

    @Inject
    public DefaultHeuristicsConfigurationSynchronizer(@Nonnull final EventReporterFactory eventReporterFactory) {
        this(NetworkConnectionManager.getInstance(),
                ApplicationVisibilityTracker.getInstance(),
                SharedPreferencesHeuristicsConfigStore.getInstance(),
                new DefaultHeuristicsSettingsFetcher(eventReporterFactory.newStandaloneEventReporter(null)),
                ScheduledExecutorBuilder.newBuilder("HeuristicsConfigurationScheduler")
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build(),
                AVODServiceConfig.getInstance(),
                MediaSystem.getInstance().getIdentity());
    }

    DefaultHeuristicsConfigurationSynchronizer(@Nonnull final NetworkConnectionManager networkConnectionManager,
                                               @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
                                               @Nonnull final HeuristicsConfigStore heuristicsConfigStore,
                                               @Nonnull final DefaultHeuristicsSettingsFetcher defaultHeuristicsSettingsFetcher,
                                               @Nonnull final ScheduledThreadPoolExecutor playbackReportSchedulerThreadPoolExecutor,
                                               @Nonnull final AVODServiceConfig avodServiceConfig,
                                               @Nonnull final AndroidIdentity identity) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        mHeuristicsConfigStore = Preconditions.checkNotNull(heuristicsConfigStore, "heuristicsConfigStore");
        mDefaultHeuristicsSettingsFetcher = Preconditions.checkNotNull(defaultHeuristicsSettingsFetcher, "defaultHeuristicsSettingsFetcher");
        mScheduledExecutorService = Preconditions.checkNotNull(playbackReportSchedulerThreadPoolExecutor, "scheduledThreadPoolExecutor");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void initialize() {
        // A second call throws IllegalStateException.
        Preconditions.checkState(!mIsInitialized, "Cannot initialize twice");

        mDefaultHeuristicsConfigurationLoadingTask = new DefaultHeuristicsConfigurationLoadingTask();

        // State is sampled before listeners are registered, so the first task has values even if
        // no callback ever fires.
        mIsApplicationActive = mApplicationVisibilityTracker.getApplicationVisibility().isDeviceActive();
        mHasInternetAccess = mNetworkConnectionManager.hasDataConnection();

        // Must be set before registering listeners, because both callbacks checkState on it and
        // would throw if called right away.
        mIsInitialized = true;

        // Register this synchronizer as a listener for networkConnectionManager and applicationVisibilityTracker.
        mNetworkConnectionManager.registerListener(new PrivateConnectionChangeListener());
        mApplicationVisibilityTracker.addListener(new PrivateApplicationStateListener(), 0);

        // Start the initial attempt to load default heuristics settings. Future attempts will be facilitated from other callbacks.
        mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Listener that detects application state changes. If the application has become active, then a loading of default heuristics settings will be
     * triggered immediately.
     */
    private class PrivateApplicationStateListener implements ApplicationVisibilityTracker.ApplicationStateListener {
        @Override
        public void onApplicationStateChanged(ApplicationVisibility previousState, ApplicationVisibility currentState) {
            Preconditions.checkState(mIsInitialized, "onApplicationStateChanged should not be called before initialization");

            if (currentState.isDeviceActive()) {
                mIsApplicationActive = true;
                // Each activation submits a run. Extra runs are cheap, since the task returns
                // early while the stored config is unexpired.
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                mIsApplicationActive = false;
            }
        }
    }

    /**
     * Listener that detects the change in Internet access. If the Internet access has come back after disconnection, then a loading of default
     * heuristics settings will be triggered immediately.
     */
    private class PrivateConnectionChangeListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo, final DetailedNetworkInfo currentNetworkInfo) {
            Preconditions.checkState(mIsInitialized, "onConnectionChange should not be called before initialization");

            if (currentNetworkInfo.hasFullNetworkAccess()) {
                mHasInternetAccess = true;
                // Regaining access submits a run, the same as activation does.
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                mHasInternetAccess = false;
            }
        }
    }

    /**
     * Task that loads the customer's default audio and subtitle settings.
     */
    private class DefaultHeuristicsConfigurationLoadingTask implements Runnable {
        @Override
        public void run() {
            // Returns without rescheduling, so no further runs occur until a listener submits one.
            if (!mAVODServiceConfig.isMiyagiEnabled()) {
                return;
            }

            // Blocks the executor's only thread until identity is ready, ignoring interrupts.
            // Other queued runs wait behind it.
            mIdentity.waitOnInitializationUninterruptibly();

            // No reschedule here either; a later activation or reconnect retries.
            if (!mIdentity.getHouseholdInfo().getCurrentUser().isPresent()) {
                DLog.logf("Stop loading heuristics configuration because customer has not logged in");
                return;
            }

            // Both flags must be true. The listeners resubmit when either condition returns.
            if (!mHasInternetAccess || !mIsApplicationActive) {
                DLog.logf("Stop loading heuristics configuration because device is offline or inactive");
                return;
            }

            // A positive value means the stored config has not expired; 0 or less means fetch now.
            // For example, 60000 means wait 60 s and check again.
            final long updateIntervalMillis = mHeuristicsConfigStore.getTimeToLiveMillis();
            if (updateIntervalMillis > 0) {
                // We already have a stored configuration that has not expired. So no need to fetch it again.
                // Trigger next task again after updateIntervalMillis if one hasn't been scheduled.
                if(mScheduledExecutorService.getQueue().isEmpty()) {
                    // The running task is not in the queue, so an empty queue means no later run
                    // is pending. This keeps listener-triggered runs from piling up scheduled
                    // repeats.
                    mScheduledExecutorService.schedule(mDefaultHeuristicsConfigurationLoadingTask, updateIntervalMillis, TimeUnit.MILLISECONDS);
                }

                return;
            }

            final Map<String, String> defaultHeuristicsSettings = mDefaultHeuristicsSettingsFetcher.getPlaybackSettings();
            // Null signals a failed fetch. Nothing is rescheduled, so the next attempt waits for a
            // listener callback.
            if (defaultHeuristicsSettings == null) {
                DLog.warnf("There is an error while getting playback settings. Skip updating");
                // We failed to get customer's default heuristics settings.
                return;
            }

            // Reload first, because the next interval comes from the newly stored config.
            mHeuristicsConfigStore.reload(defaultHeuristicsSettings);

            // Trigger next task based on the updateIntervalMillis stored in mHeuristicsConfigStore
            final long nextUpdateIntervalMillis = mHeuristicsConfigStore.getTimeToLiveMillis();
            // A zero or negative interval makes the executor run the next task at once.
            mScheduledExecutorService.schedule(mDefaultHeuristicsConfigurationLoadingTask, nextUpdateIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }
}
