package com.amazon.avod.uhd;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

/**
 * A centralized repository for Ultra HD related flags/configs.
 */
public class UltraHdConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.uhd";

    /**
     * This flag is to control the enabling and disabling of UHD offers
     * It defaults to a fail closed state of false, but the WhitelistBlacklistAvailabilityProfileConfig
     * allows it to be controlled remotely.
     */
    private final ConfigurationValue<Boolean> mUhdOffersEnabled =
            new WhitelistBlacklistAvailabilityProfileConfig<>("ultra_hd_config_offers_enabled",
                    ThirdPartyConfigurationProfile.getInstance(),
                    /*String whiteList*/ "HD:true;HDR:true;UHD_HDR:true", /*boolean defaultValue*/ false,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(), /*boolean whitelistForTrial*/false)
                    .asConfigValue();

    /**
     * Returns the one shared instance. The nested holder class loads only on the first call, so
     * the config is built lazily and once, without locking.
     */
    public static final UltraHdConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean getUhdOffersEnabled() {
        return mUhdOffersEnabled.getValue();
    }

    /**
     * Private so that getInstance stays the only source. All keys resolve under LOCAL_NAMESPACE.
     */
    private UltraHdConfig() {
        super(LOCAL_NAMESPACE);
    }

    private static final class SingletonHolder {
        private static final UltraHdConfig INSTANCE = new UltraHdConfig();
    }
}
