/*
 * Unlike DeviceCapabilityDetector, every question takes the renderer scheme as an argument, so a
 * single evaluator can answer for any scheme.
 */
package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tells what the device can play. A null renderer scheme type means the preferred scheme.
 */
public interface PlaybackSupportEvaluator {
    /**
     * Never null under this contract. Use isPlaybackSupported and isPlaybackSustainable on the
     * result rather than comparing it with individual constants.
     */
    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo(@Nullable RendererSchemeType rendererSchemeType);

    boolean isUhdSupported(@Nullable RendererSchemeType rendererSchemeType);

    boolean isHdSupported(@Nullable RendererSchemeType rendererSchemeType);

    boolean isHdrSupported(@Nullable RendererSchemeType rendererSchemeType);

    boolean isDolbyDigitalPlusSupported(@Nullable RendererSchemeType rendererSchemeType);

    boolean isHevcSupported(@Nullable RendererSchemeType rendererSchemeType);

    /**
     * Never null under this contract, so callers can use the list without a null check.
     */
    @Nonnull
    List<String> getDeviceVideoCodecOverride(@Nullable RendererSchemeType rendererSchemeType);

    @Nonnull
    List<String> getDeviceBitrateAdaptationsOverride(@Nullable RendererSchemeType rendererSchemeType);

    /**
     * Needs both the scheme and the content type, whereas the detector's version takes only the
     * content type because it stands for one scheme already.
     */
    boolean isMultiKeyDecryptionSupported(@Nullable RendererSchemeType rendererSchemeType, @Nonnull ContentType contentType);

    @Nonnull
    ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType rendererSchemeType);
}
