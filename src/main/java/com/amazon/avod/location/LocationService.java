package com.amazon.avod.location;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An abstraction encapsulating capabilities for fetching current location of the device.
 */
public abstract class LocationService implements MetricParameter {

    /**
     * Named boolean flags that distinguish a single fetch from periodic updates.
     */
    static final boolean ONE_TIME = false;
    static final boolean PERIODIC = true;

    private static final String SETTINGS_METRIC_TEMPLATE = LocationService.class.getSimpleName() + ":%sSettings:";
    /**
     * Instance fields rather than static ones because METRIC_PIVOTS needs getClass() of the
     * concrete subclass.
     */
    private final String CHECK_SETTINGS_METRIC = String.format(SETTINGS_METRIC_TEMPLATE, "Check");
    private final String RESOLVE_SETTINGS_METRIC = String.format(SETTINGS_METRIC_TEMPLATE, "Resolve");
    /**
     * For a subclass named "GooglePlayLocationService", the pivot is "GooglePlay". The same
     * stripping is done in toReportableString.
     */
    private final ImmutableList<String> METRIC_PIVOTS = ImmutableList.of("Metric", getClass().getSimpleName().replace("LocationService", ""));

    /**
     * Possible outcomes for calls to retrieve the settings state of a device.
     */
    public enum SettingsState {
        /** Location settings are currently enabled. */
        SETTINGS_GOOD,
        /** Location settings are not currently enabled but can be resolved by the framework process once the UI layer has been attached. */
        SETTINGS_RESOLVABLE,
        /** Location settings are not currently enabled and can only be resolved manually via direction from the user. */
        SETTINGS_UNRESOLVABLE
    }

    /**
     * Check the settings of the device to determine if the necessary settings are present to retrieve the current location.
     * @return The current location settings state. See {@link SettingsState} for options.
     */
    public @Nonnull SettingsState checkLocationSettings() {
        // Must not run on the main thread; checkSettingsInternal may block.
        Preconditions2.checkNotMainThread();

        final long checkResolveStart = SystemClock.elapsedRealtime();
        final SettingsState checkResult = checkSettingsInternal();
        // Reported only when checkSettingsInternal returns normally. An exception skips the
        // metric.
        reportSettingsResult(CHECK_SETTINGS_METRIC, checkResult, checkResolveStart);

        return checkResult;
    }

    /**
     * Attempt to resolve any location settings issues preventing retrieval of the current location.
     * @param activity The {@code Activity} to be used as a host.
     * @return The current location settings state. See {@link SettingsState} for options.
     */
    public @Nonnull SettingsState resolveLocationSettings(final @Nonnull Activity activity) {
        // Unlike checkLocationSettings, there is no thread check here, since it takes an Activity
        // host.
        final long resolveStart = SystemClock.elapsedRealtime();
        final SettingsState checkResult = resolveSettingsInternal(activity);
        reportSettingsResult(RESOLVE_SETTINGS_METRIC, checkResult, resolveStart);

        return checkResult;
    }

    /**
     * Request the location service to begin monitoring and/or retrieving location updates.
     * @param activity The {@code Activity} to be used as a host for the location request.
     * @param callback The callback to be invoked once the current location has been determined.
     */
    public abstract void startLocationServices(final @Nonnull Activity activity,
                                               final @Nonnull LocationRetrievalCallback callback);

    /**
     * Stop the location service from receiving updates from the underlying location services.
     * @param requester The requester that needs to be unregistered.
     */
    public abstract void stopLocationUpdates(final @Nullable LocationRetrievalCallback requester);

    @Nonnull
    @Override
    public String toReportableString() {
        return getClass().getSimpleName().replace("LocationService", "");
    }

    /**
     * Internal implementation to check the settings of the device to determine if the necessary settings are present to retrieve the current location.
     * @return The current location settings state. See {@link SettingsState} for options.
     */
    protected abstract SettingsState checkSettingsInternal();

    /**
     * Internal implementation to attempt to resolve any location settings issues preventing retrieval of the current location.
     * @param activity The {@code Activity} to be used as a host.
     * @return The current location settings state. See {@link SettingsState} for options.
     */
    protected abstract SettingsState resolveSettingsInternal(final @Nonnull Activity activity);

    private void reportSettingsResult(final @Nonnull String actionMetric, final @Nonnull SettingsState result,
                                      final long start) {
        final long duration = SystemClock.elapsedRealtime() - start;
        // Example name: "LocationService:CheckSettings:SETTINGS_GOOD", so each outcome gets its
        // own timer metric.
        final String name = actionMetric + result.name();
        final DurationMetric durationMetric = new DurationMetric(name, METRIC_PIVOTS, duration);
        Profiler.reportTimerMetric(durationMetric);
    }

    /**
     * A runnable that delivers a location result to the callback, or a failure if no location is available.
     */
    static class LocationCallbackProxy implements Runnable {
        private final LocationRetrievalCallback mDelegate;
        /**
         * A null location is delivered as a LOCATION_UNAVAILABLE failure, not as a result.
         */
        private final @Nullable Location mLocation;

        LocationCallbackProxy(final @Nonnull LocationRetrievalCallback delegate, final @Nullable Location result) {
            this.mDelegate = Preconditions.checkNotNull(delegate, "delegate");
            mLocation = result;
        }

        @Override
        public void run() {
            DLog.logf("LocationService's callback wrapper delegating location %s.", mLocation != null ? "result" : "failure");

            if (mLocation != null) {
                // Goes through the callback's public entry points, so its single-delivery guard
                // still applies.
                mDelegate.onLocationResult(mLocation);
            } else {
                mDelegate.onLocationFailure(LocationFailure.LOCATION_UNAVAILABLE);
            }
        }
    }

    /**
     * A runnable that communicates a failure to the callback.
     */
    static class FailFastRunnable implements Runnable {
        private final LocationRetrievalCallback mCallback;
        private final LocationFailure mFailure;

        FailFastRunnable(final @Nonnull LocationRetrievalCallback callback, final @Nonnull LocationFailure failure) {
            this.mCallback = Preconditions.checkNotNull(callback, "callback");
            this.mFailure = Preconditions.checkNotNull(failure, "failure");
        }

        @Override
        public void run() {
            DLog.logf("LocationService's callback wrapper delegating location failure: %s", mFailure);
            // Used to report a known failure right away instead of waiting for the timeout.
            mCallback.onLocationFailure(mFailure);
        }
    }
}
