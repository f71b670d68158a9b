/*
 * Answers which kinds of playback a device supports. HD, 1080p and UHD availability are each
 * decided by an availability profile config evaluated against a DeviceIdentity. Dolby 5.1, Dolby
 * Digital Plus with Atmos, WAN streaming and downloading are plain server booleans in this class's
 * namespace. getInstance serves one instance, built by the private constructor with three profile
 * configs. The package-private constructor takes any three availability configs instead, which
 * lets a caller substitute them.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Flags that determine if device is capable of certain type of playbacks, based on capability
 * overrides or configurations for individual devices.
 */
@Deprecated
@javax.inject.Singleton
public class DeviceCapabilityConfig extends ConfigBase {

    /**
     * Each field answers its capability per device through isAvailableForDevice, rather than
     * holding one stored flag.
     */
    private final WhitelistBlacklistAvailabilityConfig mCanPlayHD;
    private final WhitelistBlacklistAvailabilityConfig mCanPlay1080pHD;
    private final WhitelistBlacklistAvailabilityConfig mCanPlayUltraHD;

    /**
     * Created in the constructor after super, so they are registered under this class's namespace.
     */
    private final ConfigurationValue<Boolean> mSupportsDolby5dot1;
    private final ConfigurationValue<Boolean> mIsDDPlusWithAtmosSupported;
    private final ConfigurationValue<Boolean> mSupportsWANStreaming;
    private final ConfigurationValue<Boolean> mSupportsDownloading;

    /**
     * Holder idiom: the instance is built when Singleton is first loaded, which happens on the
     * first getInstance call.
     */
    public static final DeviceCapabilityConfig getInstance() {
        return Singleton.INSTANCE;
    }

    @SuppressWarnings("deprecation")
    private DeviceCapabilityConfig() {
        // The default profile strings map each listed profile to a value. HD and 1080p are true
        // for HD_HEVC, HD, HDR and UHD_HDR. UHD is true only for UHD_HDR and false for the other
        // three.
        this ( new WhitelistBlacklistAvailabilityProfileConfig("canPlayHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false),
               new WhitelistBlacklistAvailabilityProfileConfig("canPlay1080pHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false),
               new WhitelistBlacklistAvailabilityProfileConfig("canPlayUltraHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:false;HD:false;HDR:false;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false));
    }

    /**
     * Creates a new config from the given availability configs.
     */
    DeviceCapabilityConfig(@Nonnull final WhitelistBlacklistAvailabilityConfig canPlayHDConfig,
                           @Nonnull final WhitelistBlacklistAvailabilityConfig canPlay1080pHDConfig,
                           @Nonnull final WhitelistBlacklistAvailabilityConfig canPlayUltraHDConfig) {
        // The namespace is fixed whichever constructor is used, so the four boolean keys below
        // always live under it.
        super("com.amazon.avod.config.DeviceCapabilityConfig");

        mCanPlayHD = Preconditions.checkNotNull(canPlayHDConfig);
        mCanPlay1080pHD = Preconditions.checkNotNull(canPlay1080pHDConfig);
        mCanPlayUltraHD = Preconditions.checkNotNull(canPlayUltraHDConfig);

        // Defaults apply until the server supplies a value: Dolby 5.1 and Atmos are off, and WAN
        // streaming and downloading are on.
        mSupportsDolby5dot1 = newBooleanConfigValue("supportsDolby5dot1", false, ConfigType.SERVER);
        mIsDDPlusWithAtmosSupported = newBooleanConfigValue("audio_isDolbyDigitalPlusWithAtmosSupported", false, ConfigType.SERVER);
        mSupportsWANStreaming = newBooleanConfigValue("isWANStreamingSupported", true, ConfigType.SERVER);
        mSupportsDownloading = newBooleanConfigValue("supportsDownloading", true, ConfigType.SERVER);
    }

    /**
     * @return {@code true} if device can play HD titles
     */
    @SuppressWarnings("deprecation")
    public boolean canPlayHD(@Nonnull final DeviceIdentity deviceIdentity) {
        // Fails fast with a NullPointerException naming deviceIdentity before the profile lookup
        // runs. canPlay1080pHD and canPlayUltraHD do the same check.
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlayHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * @return {@code true} if device can play 1080p HD titles
     */
    @SuppressWarnings("deprecation")
    public boolean canPlay1080pHD(@Nonnull final DeviceIdentity deviceIdentity) {
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlay1080pHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * @return {@code true} if device can play UHD titles
     */
    @SuppressWarnings("deprecation")
    public boolean canPlayUltraHD(@Nonnull final DeviceIdentity deviceIdentity) {
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlayUltraHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * @return {@code true} if the device supports Dolby 5.1 titles
     */
    public boolean supportsDolby51() {
        // Reads the server value, or false when none is set.
        return mSupportsDolby5dot1.getValue();
    }


    /**
     * @return {@code true} if the device supports Dolby Digital Plus with Atmos (JOC) titles
     */
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return mIsDDPlusWithAtmosSupported.getValue();
    }

    /**
     * @return {@code true} if the device supports playing any videos over WAN.
     */
    public boolean supportsWANStreaming() {
        // Reads the server value, or true when none is set.
        return mSupportsWANStreaming.getValue();
    }

    /**
     * @return {@code true} if the device supports downloading.
     */
    public boolean supportsDownloading() {
        return mSupportsDownloading.getValue();
    }

    private static class Singleton {
        /**
         * Assigned once when the holder class initializes. The JVM guarantees that class
         * initialization is thread-safe, so concurrent first calls get the same instance.
         */
        private static DeviceCapabilityConfig INSTANCE = new DeviceCapabilityConfig();
    }
}
