/*
 * Each method answers one question about the device for a single renderer scheme. Implementations
 * range from fixed answers to lookups of the platform's decoders.
 */
package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tells what the device can play with one renderer scheme.
 */
public interface DeviceCapabilityDetector {
    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo();

    int getHighestSustainableBitrate();

    /**
     * This may be null, so callers must check it before reading processor details.
     */
    @Nullable
    DeviceCapability getDeviceCapability();

    boolean isHevcSupported();

    boolean isDolbyDigitalPlusSupported();

    boolean isDolbyDigitalPlusWithAtmosSupported();

    @Nonnull
    List<String> getSupportedAudioCodecs();

    boolean isMultiKeyDecryptionSupported(@Nonnull ContentType contentType);

    boolean isHdSupported();

    boolean isUhdSupported();

    boolean isHdrSupported();

    @Nonnull
    ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats();
}
