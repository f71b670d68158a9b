package com.amazon.avod.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides on location permissions and on which of two location fixes is the better one.
 */
public interface LocationResolver {
    /**
     * @return true when the app holds the permission that location retrieval needs.
     */
    boolean hasLocationPermission(@Nonnull Context context);

    /**
     * Asks the user, through the given activity, for the permission that location retrieval needs.
     */
    void requestPermissions(@Nonnull Activity activity);

    /**
     * @return the better of the current and the new fix (either may be null).
     */
    @Nullable
    Location getBestLocation(@Nullable Location currentLocation, @Nullable Location newLocation);

    /**
     * @return true when the fix is present and not older than the configured maximum age.
     */
    boolean isLocationValid(@Nullable Location location);
}
