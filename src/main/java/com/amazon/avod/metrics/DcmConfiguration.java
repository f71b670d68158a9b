package com.amazon.avod.metrics;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nullable;

/**
 * Dynamic Configurations for recording metrics for Dcm.
 */
public class DcmConfiguration extends ConfigBase {

    /**
     * Server-controlled and defaults to true, so metrics go under the default program name unless
     * this is turned off.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForDefaultProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForDefaultProgramName", true, ConfigType.SERVER);

    /**
     * Server-controlled and defaults to false, so metrics under an alternate name stay off until
     * this is enabled.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForAlternateProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForAlternateProgramName", false, ConfigType.SERVER);

    /**
     * Null until set; while it is null, the collector reports NoData for this pivot.
     */
    private final ConfigurationValue<String> mMostRecentlySeenVcrPivot = newStringConfigValue(
            "mostRecentlySeenVcrPivot", null, ConfigType.PERSISTENT);

    private final ConfigurationValue<String> mMostRecentlySeenRolePivot = newStringConfigValue(
            "mostRecentlySeenRolePivot", null, ConfigType.PERSISTENT);

    /**
     * The holder class is initialised on the first getInstance call. This gives a single instance
     * that is created lazily and thread-safely.
     */
    private static class SingletonHolder {
        private static final DcmConfiguration INSTANCE = new DcmConfiguration();
    }

    /**
     * @return Singleton instance
     */
    public static DcmConfiguration getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates a new DcmConfiguration object. There should only ever be one instance of these
     * (per process), thus this constructor is private.
     */
    private DcmConfiguration() {
        super("dcm.configuration");
    }

    /**
     * @return whether or not to record metrics under the default program name.
     */
    public boolean shouldRecordMetricsForDefaultProgramName() {
        return mRecordMetricsForDefaultProgramName.getValue();
    }

    /**
     * @return whether or not to record metrics under an alternate program name.
     */
    public boolean shouldRecordMetricsForAlternateProgramName() {
        return mRecordMetricsForAlternateProgramName.getValue();
    }

    /** @return the most recently seen VcrPivot, or {@code null} if one has not been set. */
    @Nullable
    public String getVcrPivot() {
        return mMostRecentlySeenVcrPivot.getValue();
    }

    /**
     * Sets a new VCR pivot value to use for Dcm metrics recording.
     * @param vcrPivot the VCR pivot value.
     */
    public void setVcrPivot(@Nullable final String vcrPivot) {
        mMostRecentlySeenVcrPivot.updateValue(vcrPivot);
    }

    /** @return the most recently seen Role pivot, or {@code null} if one has not been set. */
    @Nullable
    public String getRolePivot() {
        return mMostRecentlySeenRolePivot.getValue();
    }

    /** Sets a new Role pivot value to use for Dcm metrics recording. */
    public void setRolePivot(@Nullable final String rolePivot) {
        mMostRecentlySeenRolePivot.updateValue(rolePivot);
    }
}
