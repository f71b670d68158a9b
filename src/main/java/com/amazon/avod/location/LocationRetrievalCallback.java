package com.amazon.avod.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * An abstract callback to define handling of location request results. Results and failures are delegated to the
 * derived implementation after necessary state checks are performed. Derived classes are expected to implement
 * {@code handleLocationRetrieval} and {@code handleLocationRetrievalFailure}.
 */
public abstract class LocationRetrievalCallback {
    private static final String RETRIEVAL_TIME_METRIC = "LocationRetrievalTime";

    private final LocationService mLocationService;
    private final Handler mHandler;
    private final LocationAwarenessConfig mConfig;
    private final TimeoutRunnable mTimeoutRunnable;
    /**
     * Cleared once the first result, failure or timeout is handled; nothing here sets it back, so
     * each instance delivers at most one outcome.
     */
    private volatile boolean mIsActive = true;
    private volatile boolean mWasTimerStarted = false;
    private volatile long mRequestTime;

    /**
     * Construct a new {@code LocationRetrievalCallback}.
     * @param locationService The location service from which to obtain location. This will be used to provide
     *                        location service specific metric parameters to clients, if called upon.
     * @param handler The handler to use when scheduling timeout runnables.
     * @param config The {@code LocationAwarenessConfig} from which to obtain timeout values.
     */
    LocationRetrievalCallback(final @Nonnull LocationService locationService, final @Nonnull Handler handler,
                              final @Nonnull LocationAwarenessConfig config) {
        Preconditions.checkNotNull(locationService, "locationService");

        mLocationService = locationService;
        mHandler = Preconditions.checkNotNull(handler, "handler");
        mConfig = Preconditions.checkNotNull(config, "config");

        mTimeoutRunnable = new TimeoutRunnable();
    }

    /**
     * Construct a new {@code LocationRetrievalCallback}.
     * @param locationService The location service from which to obtain location. This will be used to provide
     *                        location service specific metric parameters to clients, if called upon.
     */
    public LocationRetrievalCallback(final @Nonnull LocationService locationService) {
        // The timeout is posted to the main looper, so TIMEOUT failures are delivered on the main
        // thread.
        this(locationService, new Handler(Looper.getMainLooper()), LocationAwarenessConfig.getInstance());
    }

    /**
     * Handle the result of a location retrieval request.
     * @param location The location retrieved.
     */
    protected abstract void handleLocationRetrieval(@Nonnull final Location location);

    /**
     * Handle the failure to retrieve location.
     * @param failure A failure code which indicates the reason for failure.  See {@link LocationFailure} for options.
     */
    protected abstract void handleLocationRetrievalFailure(@Nonnull final LocationFailure failure);

    /**
     * Must be called before results arrive. It starts the timeout and records the start time for
     * the retrieval metric.
     */
    final void onLocationRequested() {
        mRequestTime = SystemClock.elapsedRealtime();
        final long timeoutMillis = mConfig.getCallbackTimeoutMillis();

        DLog.logf("Starting %ss timer to retrieve location", TimeUnit.MILLISECONDS.toSeconds(timeoutMillis));

        mWasTimerStarted = true;
        // Removing first keeps repeated calls from stacking several timeouts. Only the latest one
        // stays scheduled.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, timeoutMillis);
    }

    public final void onLocationResult(@Nonnull final Location result) {
        Preconditions.checkNotNull(result, "location");

        // A late result after a timeout or an earlier result is dropped here without logging or
        // delegation.
        if (!handleResult()) {
            return;
        }

        QALog.newQALog(QALog.QAEvent.LOCATION_UPDATE)
                .addMetric(QALog.QAMetric.SUCCESS, true)
                .addMetric(QALog.QAMetric.LONGITUDE, result.getLongitude())
                .addMetric(QALog.QAMetric.LATITUDE, result.getLatitude())
                .addMetric(QALog.QAMetric.TIMESTAMP, result.getTime())
                .addMetric(QALog.QAMetric.PROVIDER, result.getProvider())
                .addMetric(QALog.QAMetric.ACCURACY, result.hasAccuracy() ? result.getAccuracy() : "unknown")
                .send();

        handleLocationRetrieval(result);
    }

    public final void onLocationFailure(@Nonnull final LocationFailure failureCode) {
        Preconditions.checkNotNull(failureCode, "failure");

        // The timeout runnable also enters here, so a timeout racing a real result yields only
        // whichever takes the lock first.
        if (!handleResult()) {
            return;
        }

        QALog.newQALog(QALog.QAEvent.LOCATION_UPDATE)
                .addMetric(QALog.QAMetric.SUCCESS, false)
                .addMetric(QALog.QAMetric.ERROR_CODE, failureCode.name())
                .send();

        handleLocationRetrievalFailure(failureCode);
    }

    /**
     * Synchronized so the check and the clearing of mIsActive happen as one step across the
     * handler thread and whichever thread delivers the result.
     */
    private synchronized boolean handleResult() {
        if (!mIsActive) {
            return false;
        } else {
            Preconditions2.checkStateWeakly(mWasTimerStarted, "onLocationRequested must be called to ensure timeouts occur and retrieval time metrics are accurate.");
            mWasTimerStarted = false;

            // If onLocationRequested was never called, mRequestTime is 0 and this duration equals
            // the whole time since boot.
            final long retrievalTime = SystemClock.elapsedRealtime() - mRequestTime;
            final DurationMetric retrievalTimeMetric = new DurationMetric(RETRIEVAL_TIME_METRIC,
                    ImmutableList.of("Metric", mLocationService.toReportableString()), retrievalTime);
            Profiler.reportTimerMetric(retrievalTimeMetric);

            // Cancels a pending timeout. A timeout already running waits on this lock and then
            // sees the callback inactive.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mIsActive = false;

            return true;
        }
    }

    /* Private classes */

    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            onLocationFailure(LocationFailure.TIMEOUT);
        }
    }

}
