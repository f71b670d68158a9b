package com.amazon.avod.playback.renderer.visualon;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Which devices the VisualOn software renderer may play on.
 */
public class VisualOnDeviceCapabilityConfig extends MediaConfigBase {
    @Nonnull
    public static final VisualOnDeviceCapabilityConfig INSTANCE = new VisualOnDeviceCapabilityConfig();

    /** Architecture names ({@link VisualOnCpuArchitecture}) the library is built for. */
    private final ConfigurationValue<Set<String>> mSupportedArchitectures =
            newSemicolonDelimitedStringSetConfigurationValue("visualOn_supportedArchitectures", "ARM", "X86");
    /** "MANUFACTURER MODEL" of devices the renderer must not be used on. */
    private final ConfigurationValue<Set<String>> mBlackListedDevices =
            newSemicolonDelimitedStringSetConfigurationValue("visualOn_blackListedDevices");
    /** In MHz: a single-core device slower than this has too little capability. */
    private final ConfigurationValue<Integer> mLimitedCapabilityCoreFrequency =
            newIntConfigValue("visualOn_limitedCapabilityCoreFrequency", 1000);
    private final ConfigurationValue<List<String>> mDefaultSupportedAudioCodecs =
            newSemicolonDelimitedStringListConfigurationValue("visualOn_defaultSupportedAudioCodecs", "AAC");

    VisualOnDeviceCapabilityConfig() {
    }

    public boolean isSupportedArchitecture(@Nonnull final VisualOnCpuArchitecture architecture) {
        return mSupportedArchitectures.getValue().contains(architecture.name());
    }

    public boolean isDeviceBlackListed(@Nonnull final String deviceTypeInfo) {
        return mBlackListedDevices.getValue().contains(deviceTypeInfo);
    }

    public int getLimitedCapabilityCoreFrequency() {
        return mLimitedCapabilityCoreFrequency.getValue();
    }

    @Nonnull
    public List<String> getDefaultSupportedAudioCodecs() {
        return ImmutableList.copyOf(mDefaultSupportedAudioCodecs.getValue());
    }
}
