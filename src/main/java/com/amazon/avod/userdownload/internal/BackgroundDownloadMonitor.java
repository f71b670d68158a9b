package com.amazon.avod.userdownload.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.amazon.avod.activitylifecycle.callbacks.BaseActivityLifeCycleCallbacks;
import com.amazon.avod.connectivity.ConnectivityChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A class that can be used to ensure the downloads state is consistent when things like connectivity changes, app lifecycle changes occur.
 */
public class BackgroundDownloadMonitor
    extends BaseActivityLifeCycleCallbacks implements ConnectivityChangeListener {
    /**
     * These are shared instances, so a second queued copy repeats the same task.
     * ValidateLicenseRunnable rechecks the TTL when it runs, so a duplicate returns early.
     */
    private final Runnable mValidateLicenseRunnable = new ValidateLicenseRunnable();
    private final Runnable mAvailabilityBaselineRunnable = new AvailabilityBaselineRunnable();
    private final UserDownloadManager mUserDownloadManager;
    private final ExecutorService mExecutorService;
    private final DownloadServiceConfig mDownloadConfig;
    /**
     * Volatile because it is written on the executor thread and read from connectivity callbacks.
     * Zero means never validated, so the first run validates.
     */
    private volatile long mLastValidationMillis;

    /**
     * Creates a monitor with its own single-threaded executor.
     */
    public BackgroundDownloadMonitor() {
        // Sized to a single thread, which is allowed to expire when idle.
        this(
                UserDownloadManager.getInstance(),
                ExecutorBuilder
                        .newBuilderFor(BackgroundDownloadMonitor.class)
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry()
                        .build(),
                DownloadServiceConfig.INSTANCE);
    }

    /**
     * Constructor that allows for supplying the resources used in {@link #BackgroundDownloadMonitor()}
     */
    BackgroundDownloadMonitor(@Nonnull final UserDownloadManager userDownloadManager, @Nonnull final ExecutorService executorService,
            @Nonnull final DownloadServiceConfig downloadConfig) {
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mDownloadConfig = Preconditions.checkNotNull(downloadConfig, "downloadConfig");
        mLastValidationMillis = 0L;
    }

    /**
     * Starts tracking background download monitoring.
     *
     * @param connectionManager used to react to the connectivity event offline.
     * @param context used to react to the backgrounding of the app.
     */
    public void startTracking(@Nonnull final NetworkConnectionManager connectionManager, @Nonnull final Context context) {
        // Both tasks are queued before any listener is registered. An initial validation and
        // baseline therefore run even if no connectivity or lifecycle event ever arrives.
        mExecutorService.execute(mValidateLicenseRunnable);
        mExecutorService.execute(mAvailabilityBaselineRunnable);
        connectionManager.registerListener(this);
        // Casts to Application. A context whose application context is not an Application fails
        // here with ClassCastException.
        final Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo, final DetailedNetworkInfo detailedNetworkInfo) {
        // Validation is queued only when full network access is lost and the TTL has lapsed. The
        // baseline is queued on every connectivity change.
        if (shouldValidateLicenses() && !detailedNetworkInfo.hasFullNetworkAccess()) {
            mExecutorService.execute(mValidateLicenseRunnable);
        }

        mExecutorService.execute(mAvailabilityBaselineRunnable);
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // Pausing any activity requests a baseline.
        mExecutorService.execute(mAvailabilityBaselineRunnable);
    }

    /**
     * To help manage the work being done here we declare a "validate time to live" as to when we should start doing work to
     * perform the license validation work.
     *
     * @return true if the licenses should be validated
     */
    private boolean shouldValidateLicenses() {
        // For example, a last validation at 1,000 ms with a TTL of 500 ms allows validation from
        // 1,500 ms onward. Moving the clock backwards delays the next validation.
        return mLastValidationMillis + mDownloadConfig.getOfflineLicenseValidatorTTLMillis() <= System.currentTimeMillis();
    }

    /** Ensures the availability baseline is performed. */
    private final class AvailabilityBaselineRunnable implements Runnable {
        @Override
        public void run() {
            DLog.devf("DWNLD Requesting availability baseline");
            // Blocks the executor thread until media components are ready, ignoring interrupts.
            mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();
            mUserDownloadManager.performAvailabilityBaseline();
        }
    }

    /**
     * Syncs the license state of every download that has a DRM asset id.
     */
    private final class ValidateLicenseRunnable implements Runnable {
        @Override
        public void run() {
            // Checked again on the executor thread, because a run queued earlier may have just
            // updated the timestamp.
            if (!shouldValidateLicenses()) {
                return;
            }

            mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();
            DLog.devf("DWNLD Running license validation");

            for (final UserDownload validatableDownload : mUserDownloadManager.getAllDownloadsForAllUsers()) {
                final Optional<String> maybeDrmAssetId = validatableDownload.getDrmAssetId();
                try {
                    // Downloads without a DRM asset id are skipped. A LicenseQueryException for
                    // one download is logged and the loop moves on. Any other exception ends the
                    // run without updating the timestamp.
                    if (maybeDrmAssetId.isPresent()) {
                        mUserDownloadManager.syncLicenseState(validatableDownload, LicenseOperationCause.AUTOMATIC_OFFLINE_VALIDATOR);
                    }
                } catch (final LicenseQueryException e) {
                    DLog.exceptionf(e, "DWNLD License validation failed with an exception");
                }
            }

            // Set after the loop even if some syncs failed, so failures do not cause an immediate
            // retry.
            mLastValidationMillis = System.currentTimeMillis();
        }
    }
}
