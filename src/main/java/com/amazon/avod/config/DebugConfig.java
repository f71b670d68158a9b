package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Debug client configurations.
 */
public class DebugConfig extends ConfigBase {
    /**
     * The same namespace string as FrameworkDebugConfig, so both classes store flags under one
     * namespace. Keys must stay distinct across the two classes.
     */
    public static final String NAMESPACE = "com.amazon.avod.config.annotate.PrefsEditorForDebugConfig";

    /**
     * Each overlay has a SERVER flag and an INTERNAL "User" flag. Getters OR the pair, and setters
     * write only the User flag.
     */
    private final ConfigurationValue<Boolean> mShouldShowFPSOverlay =
            newBooleanConfigValue("shouldShowFPSOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldShowImagePriorityOverlay =
            newBooleanConfigValue("shouldShowImagePriorityOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldShowProfilerOverlay =
            newBooleanConfigValue("shouldShowProfilerOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldShowTopCommandOverlay =
            newBooleanConfigValue("shouldShowTopCommandOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldShowSecondScreenOverlay =
            newBooleanConfigValue("shouldShowSecondScreenOverlay", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldShowServiceDebugData =
            newBooleanConfigValue("shouldShowServiceDebugData", false, ConfigType.SERVER);

    /**
     * The only flag here that defaults to true, is ACCOUNT-typed, and has no User counterpart. Its
     * setter writes it directly.
     */
    private final ConfigurationValue<Boolean> mPerformanceMetricsEnabled =
            newBooleanConfigValue("performance_metrics_enabled", true, ConfigType.ACCOUNT);

    private final ConfigurationValue<Boolean> mShouldShowFPSOverlayUser =
            newBooleanConfigValue("shouldShowFPSOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mShouldShowImagePriorityOverlayUser =
            newBooleanConfigValue("shouldShowImagePriorityOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mShouldShowProfilerOverlayUser =
            newBooleanConfigValue("shouldShowProfilerOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mShouldShowTopCommandOverlayUser =
            newBooleanConfigValue("shouldShowTopCommandOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mShouldShowSecondScreenOverlayUser =
            newBooleanConfigValue("shouldShowSecondScreenOverlayUser", false, ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mShouldShowServiceDebugDataUser =
            newBooleanConfigValue("shouldShowServiceDebugDataUser", false, ConfigType.INTERNAL);

    /**
     * Holder idiom: the instance is created on the first call, with thread safety coming from
     * class initialization.
     */
    public static DebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DebugConfig() {
        super(NAMESPACE);
    }

    /**
     * @return true if performance metrics are enabled.
     */
    public boolean isPerformanceMetricsEnabled() {
        return mPerformanceMetricsEnabled.getValue();
    }

    /**
     * @param performanceMetricsEnabled sets whether or not performance metrics are enabled.
     */
    public void setPerformanceMetricsEnabled(final boolean performanceMetricsEnabled) {
        mPerformanceMetricsEnabled.updateValue(performanceMetricsEnabled);
    }

    /**
    * @return true if the network overlay is to be shown.
     */
    public boolean isNetworkOverlayEnabled() {
        // Network overlay state lives in FrameworkDebugConfig, so both classes report the same
        // value.
        return FrameworkDebugConfig.getInstance().isNetworkCallDebuggingEnabled();
    }

    /**
     * @return true if the FPS overlay is to be shown.
     */
    public boolean isFPSOverlayEnabled() {
        // Example: server flag true and user flag false still returns true. The setter cannot
        // switch off a server-enabled overlay.
        return mShouldShowFPSOverlay.getValue() || mShouldShowFPSOverlayUser.getValue();
    }

    /**
     * @return true if the image pipeline priority overlay is to be shown.
     */
    public boolean isImagePriorityOverlayEnabled() {
        return mShouldShowImagePriorityOverlay.getValue() || mShouldShowImagePriorityOverlayUser.getValue();
    }

    /**
     * @return true if the profiler overlay is to be shown.
     */
    public boolean isProfilerOverlayEnabled() {
        return mShouldShowProfilerOverlay.getValue() || mShouldShowProfilerOverlayUser.getValue();
    }

    /**
     * @return true if the top command overlay is to be shown.
     */
    public boolean isTopCommandOverlayEnabled() {
        return mShouldShowTopCommandOverlay.getValue() || mShouldShowTopCommandOverlayUser.getValue();
    }

    /**
     * @return true if the second screen overlay is to be shown
     */
    public boolean isSecondScreenOverlayEnabled() {
        return mShouldShowSecondScreenOverlay.getValue() || mShouldShowSecondScreenOverlayUser.getValue();
    }

    /**
     * @return true if the service debug data overlay is to be shown.
     */
    public boolean isServerDebugDataEnabled() {
        return mShouldShowServiceDebugData.getValue() || mShouldShowServiceDebugDataUser.getValue();
    }

    /**
     * @param enabled Enables/disables the top command overlay
     */
    public void setTopCommandOverlayEnabled(final boolean enabled) {
        // Changes only the user flag. The getter still returns true while the server flag is on.
        mShouldShowTopCommandOverlayUser.updateValue(enabled);
    }

    /**
     * @param enabled Enables/disables the second screen overlay
     */
    public void setSecondScreenOverlayEnabled(final boolean enabled) {
        mShouldShowSecondScreenOverlayUser.updateValue(enabled);
    }

    /**
     * @param enabled Enables/disables the overlay showing network calls.
     */
    public void setNetworkOverlayEnabled(final boolean enabled) {
        FrameworkDebugConfig.getInstance().setNetworkCallDebuggingEnabled(enabled);
    }

    /**
     * @param enabled Enables/disables the overlay showing the current app frames per second (FPS).
     */
    public void setFPSOverlayEnabled(final boolean enabled) {
        mShouldShowFPSOverlayUser.updateValue(enabled);
    }

    /**
     * @param enabled Enables/disables the overlay showing the current prioritization in the image pipeline.
     */
    public void setImagePriorityOverlayEnabled(final boolean enabled) {
        mShouldShowImagePriorityOverlayUser.updateValue(enabled);
    }

    /**
     * @param enabled Enables/disables the profiler overlay.
     */
    public void setProfilerOverlayEnabled(final boolean enabled) {
        mShouldShowProfilerOverlayUser.updateValue(enabled);
    }

    /**
     * @param enabled Enables/disables the overlay showing service debug data.
     */
    public void setServerDebugDataEnabled(final boolean enabled) {
        mShouldShowServiceDebugDataUser.updateValue(enabled);
    }

    private static final class SingletonHolder {
        public static final DebugConfig INSTANCE = new DebugConfig();
    }
}
