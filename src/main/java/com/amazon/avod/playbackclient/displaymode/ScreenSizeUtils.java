package com.amazon.avod.playbackclient.displaymode;

import android.content.Context;

import com.amazon.avod.playback.R;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utils for getting information about screen size.
 */
public class ScreenSizeUtils {

    /**
     * @return true if the device is compact.
     */
    public static boolean isCompactDevice( @Nonnull final Context context ) {
        Preconditions.checkNotNull(context, "Context");

        // Read from a boolean resource, so the answer follows the resource qualifiers of the
        // device's current configuration.
        return context.getResources().getBoolean(R.bool.is_compact);
    }
}
