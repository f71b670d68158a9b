package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The capabilities of a device that decodes in hardware: playback is supported, no bitrate limit
 * comes from the CPU, HD and UHD follow the screen's size, the media config's default audio codecs
 * and only SDR video are claimed.
 */
public class DefaultDeviceCapabilityDetector implements DeviceCapabilityDetector {
    private static final int HD_SCREEN_HEIGHT = 720;
    private static final int UHD_SCREEN_HEIGHT = 2160;

    private final MediaSystemSharedContext mSharedContext;

    public DefaultDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext) {
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        return PlaybackSupportInfo.SUPPORTED_HARDWARE;
    }

    @Override
    public int getHighestSustainableBitrate() {
        return Integer.MAX_VALUE;
    }

    /** This device's processors; the decoders are the device's own (hardware), so no clock speed or NEON is needed. */
    @Nullable
    @Override
    public DeviceCapability getDeviceCapability() {
        return new DeviceCapability(Runtime.getRuntime().availableProcessors(), 0, false, true);
    }

    @Override
    public boolean isHevcSupported() {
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

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        // FourCCs, as the manifest's quality levels give them (AACL, ...).
        return MediaDefaultConfiguration.getInstance().getDefaultSupportedAudioCodecs();
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        return false;
    }

    @Override
    public boolean isHdSupported() {
        return getScreenHeight() >= HD_SCREEN_HEIGHT;
    }

    @Override
    public boolean isUhdSupported() {
        return getScreenHeight() >= UHD_SCREEN_HEIGHT;
    }

    @Override
    public boolean isHdrSupported() {
        return false;
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
    }

    private int getScreenHeight() {
        final DeviceConfiguration deviceConfiguration = mSharedContext.getDeviceConfiguration();
        // The shorter side, so a portrait screen counts the same as landscape.
        return Math.min(deviceConfiguration.getScreenWidth(), deviceConfiguration.getScreenHeight());
    }
}
