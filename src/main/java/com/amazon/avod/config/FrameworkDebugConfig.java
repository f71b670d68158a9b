package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Flags for debugging framework features.
 */
public class FrameworkDebugConfig extends ConfigBase {
    /**
     * Same namespace as DebugConfig, which reads and writes the network overlay through this
     * class.
     */
    public static final String NAMESPACE = "com.amazon.avod.config.annotate.PrefsEditorForDebugConfig";

    private final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabled =
            newBooleanConfigValue("shouldShowNetworkOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabledUser =
            newBooleanConfigValue("shouldShowNetworkOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mAdbCommandLogEnabledUser =
            newBooleanConfigValue("adbCommandLogEnabledUser", false, ConfigType.INTERNAL);

    public static FrameworkDebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FrameworkDebugConfig() {
        super(NAMESPACE);
    }

    /**
     * @return {@code true} if network overlay needs to be shown
     */
    public boolean isNetworkCallDebuggingEnabled() {
        // True when either the SERVER or the INTERNAL user flag is set.
        return mNetworkCallDebuggingEnabled.getValue() || mNetworkCallDebuggingEnabledUser.getValue();
    }

    /**
     *
     * @param enabled enables / disables the network call debugging
     */
    public void setNetworkCallDebuggingEnabled(final boolean enabled) {
        // Changes only the user flag. While the server flag is true, isNetworkCallDebuggingEnabled
        // stays true.
        mNetworkCallDebuggingEnabledUser.updateValue(enabled);
    }

    /**
     *
     * @param enabled enables / disables ADB command log
     */
    public void setAdbCommandLogEnabled(final boolean enabled) {
        mAdbCommandLogEnabledUser.updateValue(enabled);
    }

    /**
     * @return true if ADB command log is enabled.
     */
    public boolean isAdbCommandLogEnabled() {
        // ADB command logging has only the user flag, with no server-side counterpart.
        return mAdbCommandLogEnabledUser.getValue();
    }

    private static final class SingletonHolder {
        public static final FrameworkDebugConfig INSTANCE = new FrameworkDebugConfig();
    }
}
