package com.amazon.avod.playback.capability;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Reads the current battery state each time it is asked, from the sticky battery-changed broadcast.
 */
public class BatteryInfoProvider implements Provider<BatteryInfo> {
    private final Context mContext;

    @Inject
    public BatteryInfoProvider(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * @return the battery state, or null when the system has no battery broadcast to give
     */
    @Nullable
    @Override
    public BatteryInfo get() {
        // Registering a null receiver only returns the last sticky broadcast.
        final Intent batteryChanged = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryChanged == null ? null : BatteryInfo.fromBatteryChangedIntent(batteryChanged);
    }
}
