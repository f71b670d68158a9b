package com.amazon.avod.location;

import android.location.Location;

import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Holds the location that service requests report. Only the QA hook sets one in this build (no
 * location service feeds it), so requests carry a location only while the hook's override is set.
 */
public class LocationCoordinator {
    private volatile Location mQALocationOverride;

    private static final class SingletonHolder {
        private static final LocationCoordinator INSTANCE = new LocationCoordinator();
    }

    public static LocationCoordinator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    LocationCoordinator() {
    }

    /**
     * @return the location to report, or absent when none is known.
     */
    public Optional<Location> getLastLocation() {
        return Optional.fromNullable(mQALocationOverride);
    }

    /**
     * Replaces the device location with the given one; null clears the override.
     */
    public void overrideLocationQAHook(@Nullable final Location location) {
        mQALocationOverride = location;
    }
}
