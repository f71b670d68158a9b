package com.amazon.avod.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default implementation of {@code LocationResolver}.
 */
public class DefaultLocationResolver implements LocationResolver {
    /**
     * Fine location is the only permission checked and requested; coarse-only grants count as no
     * permission here.
     */
    private static final String REQUIRED_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    private final LocationAwarenessConfig mLocationAwarenessConfig;

    public DefaultLocationResolver() {
        this(LocationAwarenessConfig.getInstance());
    }

    /**
     * Package-private so a config can be injected; the public constructor uses the shared
     * singleton.
     */
    DefaultLocationResolver(@Nonnull final LocationAwarenessConfig locationAwarenessConfig) {
        mLocationAwarenessConfig = Preconditions.checkNotNull(locationAwarenessConfig, "locationAwarenessConfig");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasLocationPermission(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        return ActivityCompat.checkSelfPermission(context, REQUIRED_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestPermissions(@Nonnull final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");

        ActivityCompat.requestPermissions(activity, new String[] { REQUIRED_PERMISSION }, 12345);
    }

    /**
     * Validity is checked first, then age, then accuracy. If the current fix is missing or older
     * than the max age, newLocation is returned as is, even if it is null. Otherwise a missing or
     * too-old new fix keeps the current one.
     */
    @Override
    @Nullable
    public Location getBestLocation(@Nullable final Location currentLocation, @Nullable final Location newLocation) {
        if (!isLocationValid(currentLocation)) {
            return newLocation;
        } else if (!isLocationValid(newLocation)) {
            return currentLocation;
        }

        // Absent when the two fixes are within the significance window of each other; only then
        // does accuracy decide.
        final Optional<Location> bestLocationByAge = getBestLocationByAge(currentLocation, newLocation);

        if (bestLocationByAge.isPresent()) {
            return bestLocationByAge.get();
        }

        return getBestLocationByAccuracyAndAge(currentLocation, newLocation);
    }

    /**
     * Picks the best location by age.
     *
     * @param currentLocation The current location
     * @param newLocation The new location received
     * @return An optional location that is the best, if there is a winner by time deltas.
     */
    @Nonnull
    private Optional<Location> getBestLocationByAge(@Nonnull final Location currentLocation, @Nonnull final Location newLocation) {
        // Positive when the new fix is later by wall-clock time. With the 2-minute default, a fix
        // 3 minutes newer wins outright, while one 1 minute newer (or exactly 2) falls through as
        // absent.
        final long timeDelta = newLocation.getTime() - currentLocation.getTime();
        final long timeDeltaForSignificance = mLocationAwarenessConfig.getTimeDeltaForFixSignificanceMillis();

        // if the new fix is newer by more than the set time delta, use it
        if (timeDelta > timeDeltaForSignificance) {
            return Optional.of(newLocation);
            // if the new fix is older by more than the set time delta, keep the current one
        } else if (timeDelta < -(timeDeltaForSignificance)) {
            return Optional.of(currentLocation);
        }

        return Optional.absent();
    }

    /**
     * Picks the best location by accuracy and age.
     *
     * @param currentLocation The current location
     * @param newLocation The new location received
     * @return The best location object either by accuracy or age.
     */
    @Nonnull
    private Location getBestLocationByAccuracyAndAge(@Nonnull final Location currentLocation, @Nonnull final Location newLocation) {
        // Location accuracy is a radius in meters, so a positive delta means the new fix has the
        // larger radius.
        final float accuracyDelta = newLocation.getAccuracy() - currentLocation.getAccuracy();
        final float accuracyDeltaForSignificance = mLocationAwarenessConfig.getAccuracyDeltaForFixSignificanceMeters();
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > accuracyDeltaForSignificance;
        // A fix with an equal timestamp is not newer, so ties in time keep the current location.
        final boolean isNewer = newLocation.getTime() > currentLocation.getTime();

        // check if the new location is from the same provider
        final boolean isFromSameProvider = Objects.equal(newLocation.getProvider(), currentLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer) {
            // a newer fix wins if it has the same accuracy, or if it comes from the same provider
            // without a significant accuracy difference
            final boolean areSameAccuracy = accuracyDelta == 0;

            return areSameAccuracy || isFromSameProvider && !isSignificantlyLessAccurate
                    ? newLocation : currentLocation;
        }

        return currentLocation;
    }

    @Override
    public boolean isLocationValid(@Nullable final Location location) {
        if (location == null) {
            return false;
        }

        // Age is compared inclusively, so a fix exactly at the max age (2 hours by default) is
        // still valid.
        final long locationAge = getLocationAge(location);
        return locationAge <= mLocationAwarenessConfig.getLocationMaxAgeMillis();
    }

    private long getLocationAge(@Nonnull final Location location) {
        long now;
        long locationTimeMillis;
        // Elapsed realtime counts from boot and is unaffected by wall-clock changes, so the age
        // stays correct if the user changes the clock. Older APIs fall back to wall-clock times on
        // both sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later, grab the time since boot time as a baseline
            now = SystemClock.elapsedRealtime();

            // Check when the location was fixed in relation to boot time, then get that time in milliseconds
            locationTimeMillis = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
        } else {
            // Otherwise just grab the current system time, and the time on the last fix
            now = System.currentTimeMillis();
            locationTimeMillis = location.getTime();
        }

        // Both operands use the same clock, so the difference is a plain millisecond age.
        return now - locationTimeMillis;
    }
}
