/*
 * Keeps the Android context and device configuration fixed for the provider's life and pairs them
 * with whatever data collector each call passes in, so one provider can serve many playback
 * sessions.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Builds the diagnostics controller of each player, over the playback session's data collector.
 */
public class DiagnosticsControllerProvider {
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;

    /**
     * Both arguments are checked here, so a null fails at construction and not later when a
     * controller is built.
     */
    public DiagnosticsControllerProvider(@Nonnull final Context context, @Nonnull final DeviceConfiguration deviceConfiguration) {
        mContext = Preconditions.checkNotNull(context, "context");
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
    }

    @Nonnull
    public DiagnosticsController newController(@Nonnull final DiagnosticDataCollector dataCollector) {
        // Builds a new controller on every call; the provider keeps no reference to it or to the
        // collector.
        return new SmoothStreamingDiagnosticsController(mContext, mDeviceConfiguration, dataCollector);
    }
}
