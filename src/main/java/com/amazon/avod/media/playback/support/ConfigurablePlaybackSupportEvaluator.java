/*
 * Answers playback-capability queries by combining a renderer scheme's device capability detector
 * with switches held in PlaybackSupportConfig. Each query resolves a capability detector for the
 * given scheme through the RendererSchemeController. For UHD, HD, HDR and HEVC the detector is
 * asked only when the matching config switch is on. Dolby Digital Plus, support info, multi-key
 * decryption and HDR formats come from the detector alone, and the bitrate adaptations override
 * comes from config alone. The video codec override depends on the HEVC answer.
 * PlaybackSupportConfig is a lazily created singleton that evaluates device-capability settings
 * and per-profile availability lists against the device identity.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * A class to make decisions about what type of stream we should ask for.  Decisions are based upon
 * 1) capability queries to the device and 2) static configuration settings.
 */
public class ConfigurablePlaybackSupportEvaluator implements PlaybackSupportEvaluator {
    private final PlaybackSupportConfig mConfig;
    private final RendererSchemeController mRendererSchemeController;

    /**
     * Returned in place of the configured override whenever HEVC is supported. It is an
     * ImmutableList, so callers cannot change this shared value.
     */
    final List<String> mHevcVideoCodecOverride = ImmutableList.of("H265");

    /**
     * Package-private so a different config can be supplied. Both arguments are null-checked up
     * front.
     */
    ConfigurablePlaybackSupportEvaluator(@Nonnull final PlaybackSupportConfig config,
                                         @Nonnull final RendererSchemeController rendererSchemeController) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * Constructor for dependency injection
     */
    @Inject
    public ConfigurablePlaybackSupportEvaluator(@Nonnull final RendererSchemeController rendererSchemeController) {
        // Uses the shared PlaybackSupportConfig singleton.
        this(PlaybackSupportConfig.getInstance(), rendererSchemeController);
    }

    @Nonnull
    DeviceCapabilityDetector getCapabilityDetector(@Nullable final RendererSchemeType rendererSchemeType) {
        // Asks the controller on every call, passing the scheme and null as the second argument.
        // Each query makes its own lookup, and getDeviceVideoCodecOverride makes one through
        // isHevcSupported.
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, null).getCapabilityDetector();
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo(@Nullable final RendererSchemeType rendererSchemeType) {
        return getCapabilityDetector(rendererSchemeType).getPlaybackSupportInfo();
    }

    @Override
    public boolean isUhdSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        // The && short-circuits: when config disables UHD, the detector is not asked and the
        // answer is false whatever the device can do.
        return mConfig.isUhdEnabled() && getCapabilityDetector(rendererSchemeType).isUhdSupported();
    }

    @Override
    public boolean isHdSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        return mConfig.isHdEnabled() && getCapabilityDetector(rendererSchemeType).isHdSupported();
    }

    @Override
    public boolean isHdrSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        return mConfig.isHdrEnabled() && getCapabilityDetector(rendererSchemeType).isHdrSupported();
    }

    @Override
    public boolean isDolbyDigitalPlusSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        // No config switch here, so the answer is exactly what the detector reports.
        return getCapabilityDetector(rendererSchemeType).isDolbyDigitalPlusSupported();
    }

    @Override
    public boolean isHevcSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        return mConfig.isHevcEnabled() && getCapabilityDetector(rendererSchemeType).isHevcSupported();
    }

    @Nonnull
    @Override
    public List<String> getDeviceVideoCodecOverride(@Nullable final RendererSchemeType rendererSchemeType) {
        // For example, HEVC enabled for the device's profile and supported by the detector gives
        // [H265]. Otherwise the configured list is returned, whose default is the single value
        // H264.
        if (isHevcSupported(rendererSchemeType)) {
            return mHevcVideoCodecOverride;
        } else {
            return mConfig.getDeviceVideoCodecOverride();
        }
    }

    @Nonnull
    @Override
    public List<String> getDeviceBitrateAdaptationsOverride(@Nullable final RendererSchemeType rendererSchemeType) {
        // The renderer scheme is ignored; the answer comes from configuration only.
        return mConfig.getDeviceBitrateAdaptationsOverride();
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nullable final RendererSchemeType rendererSchemeType, @Nonnull final ContentType contentType) {
        return getCapabilityDetector(rendererSchemeType).isMultiKeyDecryptionSupported(contentType);
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType rendererSchemeType) {
        return getCapabilityDetector(rendererSchemeType).getSupportedHdrFormats();
    }

    /**
     * Gating settings for the evaluator. UHD and HD come from DeviceCapabilityConfig, HDR and HEVC
     * from per-profile availability lists, and the codec and bitrate overrides from
     * semicolon-delimited config values. Each is evaluated against the device identity captured at
     * construction.
     */
    static class PlaybackSupportConfig extends MediaConfigBase {
        private static final String AVC_OVERRIDE = "H264";

        /**
         * The default mapping enables HDR for the HDR and UHD_HDR profiles and disables it for
         * HD_HEVC and HD. It is parsed with the boolean profile result parser.
         */
        private final WhitelistBlacklistAvailabilityConfig mIsHdrEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>("isHdrEnabled",
                ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:false;HD:false;HDR:true;UHD_HDR:true",
                false,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                false);

        /**
         * Same form as the HDR entry, but built from ThirdPartyProfileName constants with
         * String.format. It enables HEVC for HD_HEVC, HDR and UHD_HDR and disables it for HD and
         * SD_MEDIACODEC_SOFTWARE_PLAYREADY.
         */
        private final WhitelistBlacklistAvailabilityConfig mIsHevcEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>("isHevcEnabled",
                ThirdPartyConfigurationProfile.getInstance(),
                String.format("%s:%s;%s:%s;%s:%s;%s:%s;%s:%s", ThirdPartyProfileName.HD_HEVC, true,
                        ThirdPartyProfileName.HD, false,
                        ThirdPartyProfileName.HDR, true,
                        ThirdPartyProfileName.UHD_HDR, true,
                        ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY, false),
                false,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                false);

        /**
         * Defaults to the single entry H264. This is used only when HEVC is not supported.
         */
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride =
                newSemicolonDelimitedStringListConfigurationValue("prs_DeviceVideoCodecOverride", AVC_OVERRIDE);
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride =
                newSemicolonDelimitedStringListConfigurationValue("prs_DeviceBitrateAdaptationsOverride_2");

        private final DeviceCapabilityConfig mDeviceCapabilityConfig;
        private final DeviceIdentity mDeviceIdentity;

        public static PlaybackSupportConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * Both dependencies are fetched once and null-checked, so a missing one fails when the
         * singleton is first created instead of at each query.
         */
        private PlaybackSupportConfig() {
            mDeviceCapabilityConfig = Preconditions.checkNotNull(DeviceCapabilityConfig.getInstance(), "deviceCapabilityConfig");
            mDeviceIdentity = Preconditions.checkNotNull(MediaSystemSharedDependencies.getInstance().getDeviceIdentity(), "deviceIdentity");
        }

        public boolean isUhdEnabled() {
            return mDeviceCapabilityConfig.canPlayUltraHD(mDeviceIdentity);
        }

        public boolean isHdEnabled() {
            return mDeviceCapabilityConfig.canPlayHD(mDeviceIdentity);
        }

        public boolean isHdrEnabled() {
            return mIsHdrEnabled.isAvailableForDevice(mDeviceIdentity);
        }

        public boolean isHevcEnabled() {
            return mIsHevcEnabled.isAvailableForDevice(mDeviceIdentity);
        }

        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        public List<String> getDeviceBitrateAdaptationsOverride() {
            return mDeviceBitrateAdaptationsOverride.getValue();
        }

        private static final class SingletonHolder {
            public static final PlaybackSupportConfig INSTANCE = new PlaybackSupportConfig();
        }
    }
}
