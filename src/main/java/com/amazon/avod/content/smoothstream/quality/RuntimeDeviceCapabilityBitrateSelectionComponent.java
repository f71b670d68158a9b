/*
 * Caps video quality with a clamper built in initialize from the session manifest and the
 * sustainable bitrate that the resolver computes from the device capability. selectQuality passes
 * non-video streams through and hands video to DeviceCapabilityBitrateSelectionComponent.clamp
 * together with that clamper. initialize must run before selectQuality, and each call to it
 * rebuilds the clamper for the new session's manifest. When the resolver throws ContentException,
 * the clamper is cleared instead of being built.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video at or below the highest bitrate this device's cores can sustain, resolved once per
 * session from the device capability. When that bitrate cannot be resolved, no cap applies.
 */
public class RuntimeDeviceCapabilityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final QualityLevelClamperFactory mClamperFactory;
    private final DeviceCapability mDeviceCapability;
    private final RuntimeDeviceCapabilityBasedBitrateResolver mBitrateResolver;
    /**
     * This is per-session state: null until initialize runs, replaced by every initialize, and set
     * back to null when resolving fails.
     */
    private QualityLevelClamper mClamper;

    public RuntimeDeviceCapabilityBitrateSelectionComponent(@Nonnull final QualityLevelClamperFactory clamperFactory,
                                                            @Nonnull final DeviceCapability deviceCapability) {
        // The public constructor builds the resolver from the shared config instance, while the
        // package-private one lets tests supply their own resolver.
        this(clamperFactory, deviceCapability,
                new RuntimeDeviceCapabilityBasedBitrateResolver(SmoothStreamingDeviceCapabilityConfig.INSTANCE));
    }

    @VisibleForTesting
    RuntimeDeviceCapabilityBitrateSelectionComponent(@Nonnull final QualityLevelClamperFactory clamperFactory,
                                                     @Nonnull final DeviceCapability deviceCapability,
                                                     @Nonnull final RuntimeDeviceCapabilityBasedBitrateResolver bitrateResolver) {
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
        mDeviceCapability = Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        mBitrateResolver = Preconditions.checkNotNull(bitrateResolver, "bitrateResolver");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        try {
            // Resolving can throw ContentException; the catch stops a failed lookup from aborting
            // initialize.
            final int bitrateCap = mBitrateResolver.getHighestSustainableBitrate(mDeviceCapability);
            mClamper = mClamperFactory.newDeviceCapabilityBasedQualityLevelClamper(context.getManifest(), bitrateCap);
        } catch (final ContentException e) {
            DLog.warnf("Could not resolve the device's sustainable bitrate, not capping: %s", e.getMessage());
            // Clearing the clamper here keeps a cap built from an earlier session's manifest from
            // carrying over.
            mClamper = null;
        }
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        if (!state.getStream().isVideo()) {
            return heuristic;
        }
        // mClamper is passed as it is, null included, so what a missing clamper means is decided
        // by clamp.
        return DeviceCapabilityBitrateSelectionComponent.clamp(mClamper, heuristic);
    }
}
