/*
 * Decides whether the device can play content with this renderer by running checks in a fixed
 * order: SDK level, CPU architecture, a manufacturer-and-model block list, presence of a device
 * capability, limited hardware, and sustainable bitrate. The first failing check determines the
 * result. The device capability is fetched from an injected provider on every call, and the config
 * supplies the supported architectures, block list, frequency threshold and default audio codecs.
 * HEVC support follows the capability's NEON flag, and the remaining feature queries return false.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.os.Build;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

public class VisualOnDeviceCapabilityDetector implements DeviceCapabilityDetector {

    /**
     * Minimum supported SDK version (ICS).
     */
    private static final int MINIMUM_SUPPORTED_SDK_VERSION = 15;
    private final VisualOnDeviceCapabilityConfig mVisualOnConfig;
    private final RuntimeDeviceCapabilityBasedBitrateResolver mBitrateResolver;
    /**
     * Queried anew on each getDeviceCapability call and may return null.
     */
    private final Provider<DeviceCapability> mDeviceCapabilityProvider;

    /**
     * Creates a {@link VisualOnDeviceCapabilityDetector}.
     */
    @Inject
    public VisualOnDeviceCapabilityDetector(@Nonnull final PlaybackNativeLibrariesLoader loader) {
        // Get an immutable resolver with the config loaded in
        this(new RuntimeDeviceCapabilityBasedBitrateResolver(SmoothStreamingDeviceCapabilityConfig.INSTANCE),
                VisualOnDeviceCapabilityConfig.INSTANCE, new VisualOnDeviceCapabilityProvider(loader));
    }

    /**
     * Creates a detector with the given dependencies.
     */
    VisualOnDeviceCapabilityDetector(@Nonnull final RuntimeDeviceCapabilityBasedBitrateResolver resolver,
                             @Nonnull final VisualOnDeviceCapabilityConfig checker,
                             @Nonnull final Provider<DeviceCapability> deviceCapabilityProvider) {
        this.mBitrateResolver = Preconditions.checkNotNull(resolver);
        this.mVisualOnConfig = Preconditions.checkNotNull(checker);
        this.mDeviceCapabilityProvider = Preconditions.checkNotNull(deviceCapabilityProvider);
    }


    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        // The overload takes the SDK level as a parameter, so package code can evaluate any level.
        return getPlaybackSupportInfo(android.os.Build.VERSION.SDK_INT);
    }

    @SuppressWarnings("VariableNotUsedInsideIf")
    PlaybackSupportInfo getPlaybackSupportInfo(final int sdkVersion) {
        // Example: level 14 returns NOT_SUPPORTED_PLATFORM_OS; level 15 passes.
        if (sdkVersion < MINIMUM_SUPPORTED_SDK_VERSION) {
            return PlaybackSupportInfo.NOT_SUPPORTED_PLATFORM_OS;
        }

        if (!mVisualOnConfig.isSupportedArchitecture(VisualOnCpuArchitecture.INSTANCE)) {
            return PlaybackSupportInfo.NOT_SUPPORTED_HARDWARE_ARCHITECTURE;
        }

        // The block list is checked against the string "MANUFACTURER MODEL".
        if (mVisualOnConfig.isDeviceBlackListed(getDeviceTypeInfo())) {
            return PlaybackSupportInfo.NOT_SUPPORTED_BLACK_LISTED;
        }

        // NOTE: This must happen AFTER the architecture check, so that the device capability
        // is only queried on a supported architecture.
        if (getDeviceCapability() == null) {
            // A null capability is reported as a native-library load timeout.
            return PlaybackSupportInfo.NOT_SUPPORTED_NATIVE_LIB_LOAD_TIMEOUT;
        }

        // A device counts as limited only when it has exactly one core and runs below the
        // configured frequency; two cores at any frequency pass.
        if (isLimitedCapabilityDevice()) {
            return PlaybackSupportInfo.NOT_SUPPORTED_LIMITED_CAPABILITIES;
        }

        final int lowestPlaybackBitrate = mBitrateResolver.getLowestPlaybackBitrate();

        // When the bitrate lookup fails it yields Integer.MAX_VALUE, which is never below the
        // lowest bitrate, so the result falls through to SUPPORTED_SOFTWARE.
        if (getHighestSustainableBitrate() < lowestPlaybackBitrate) {
            return PlaybackSupportInfo.SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION;
        }

        return PlaybackSupportInfo.SUPPORTED_SOFTWARE;
    }

    @Nonnull
    private String getDeviceTypeInfo() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    private boolean isLimitedCapabilityDevice() {
        // Each getDeviceCapability call here queries the provider again.
        final boolean isSingleCore = getDeviceCapability().getNumberOfCores() == 1;
        final boolean isLowFrequency = getDeviceCapability().getCoreFrequency() < mVisualOnConfig.getLimitedCapabilityCoreFrequency();
        return isSingleCore && isLowFrequency;
    }

    /**
     * @see RuntimeDeviceCapabilityBasedBitrateResolver#getHighestSustainableBitrate
     */
    @Override
    public int getHighestSustainableBitrate() {
        try {
            return mBitrateResolver.getHighestSustainableBitrate(getDeviceCapability());
        } catch (ContentException e) {
            DLog.errorf("Getting the sustainable bitrate failed with: %s", e);
            // MAX_VALUE on failure keeps a lookup error from being reported as degraded
            // performance.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public DeviceCapability getDeviceCapability() {
        return mDeviceCapabilityProvider.get();
    }

    @Override
    public boolean isHevcSupported() {
        final DeviceCapability deviceCapability = getDeviceCapability();
        if (deviceCapability != null) {
            // HEVC support is taken from the NEON flag; a null capability gives false.
            return deviceCapability.getNeonSupport();
        }

        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return false;
    }

    @Override
    @Nonnull
    public List<String> getSupportedAudioCodecs() {
        return mVisualOnConfig.getDefaultSupportedAudioCodecs();
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        return false;
    }

    @Override
    public boolean isHdSupported() {
        return false;
    }

    @Override
    public boolean isUhdSupported() {
        return false;
    }

    @Override
    public boolean isHdrSupported() {
        return false;
    }

    @Override
    @Nonnull
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        // Holds only None, matching isHdrSupported returning false.
        return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
    }
}
