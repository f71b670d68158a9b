package com.amazon.avod.location;

import android.content.Intent;
import android.location.Location;

import com.amazon.avod.qahooks.QATestFeature;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link QATestFeature} which enables overriding the device's real location with a
 * fake one. When the intent carries {@code enable=true}, the {@code longitude} and
 * {@code latitude} float extras are used as the overriding location. Without
 * {@code enable=true}, the override is cleared.
 */
public class QALocationFeature implements QATestFeature {

    private static final String ENABLE_KEY = "enable";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";

    private LocationCoordinator mLocationCoordinator;

    /**
     * Constructs a new {@code QALocationFeature}.
     */
    public QALocationFeature() {
        this(LocationCoordinator.getInstance());
    }

    /**
     * Allow for dependency injection.
     */
    QALocationFeature(final @Nonnull LocationCoordinator locationCoordinator) {
        this.mLocationCoordinator = Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
    }

    @Override
    public void handleIntent(final Intent intent) {
        final boolean enable = intent.getBooleanExtra(ENABLE_KEY, false);
        // Extras are read as float and widened to double, so coordinates keep only float
        // precision. Missing extras default to 0.0.
        final double longitude = intent.getFloatExtra(LONGITUDE_KEY, 0.0F);
        final double latitude = intent.getFloatExtra(LATITUDE_KEY, 0.0F);

        // Any intent without enable=true clears the override, even if coordinates were supplied.
        if (!enable) {
            mLocationCoordinator.overrideLocationQAHook(null);
        } else {
            // Only latitude and longitude are set. Time, accuracy and the other fields keep their
            // Location defaults.
            final Location location = new Location("dummyprovider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            mLocationCoordinator.overrideLocationQAHook(location);
        }
    }
}
