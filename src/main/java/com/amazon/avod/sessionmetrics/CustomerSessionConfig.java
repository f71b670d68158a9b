/*
 * Persists each CustomerSession field as its own internal configuration value, so a session can be
 * rebuilt after the process is killed, and also exposes a server-type session timeout.
 * saveSessionToSharedPreferences writes a session's getters out, or resets every stored field to
 * its default when given null. getSessionFromSharedPreferences reverses this through
 * CustomerSession's package-private constructor. The stored UUID acts as the presence flag: while
 * it equals its null default, no session is restored.
 */
package com.amazon.avod.sessionmetrics;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * Configuration to help persist the customerSession info across app kills.
 */
public class CustomerSessionConfig extends ConfigBase {

    /**
     * One value per CustomerSession field. The UUID is kept as a string and parsed back with
     * UUID.fromString.
     */
    private ConfigurationValue<String> mSessionUuidConfigurationValue;
    private ConfigurationValue<Integer> mSessionBootCountConfigurationValue;
    private ConfigurationValue<Long> mSessionCreatedRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionLastForegroundRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionLastBackgroundRealtimeConfigurationValue;
    private ConfigurationValue<Long> mSessionTotalForegroundMillisConfigurationValue;
    private ConfigurationValue<Long> mSessionTotalBackgroundMillisConfigurationValue;
    private ConfigurationValue<Integer> mSessionTotalErrorCountConfigurationValue;
    private ConfigurationValue<Integer> mSessionForegroundCrashCountConfigurationValue;
    private ConfigurationValue<Integer> mSessionBackgroundCrashCountConfigurationValue;
    private ConfigurationValue<Integer> mSessionTimeoutMinutesConfigurationValue;

    /**
     * Registers all eleven values once, each with its key, default and config type; every key
     * starts with customerSession_.
     */
    protected CustomerSessionConfig() {
        super("aiv.CustomerSessionConfig");
        // The null default is what marks "no saved session", because
        // getSessionFromSharedPreferences compares against it.
        mSessionUuidConfigurationValue = newStringConfigValue("customerSession_uuid", null, ConfigType.INTERNAL);
        // -1 is also the value CustomerSession.getCurrentBootCount returns when the boot count is
        // unavailable.
        mSessionBootCountConfigurationValue = newIntConfigValue("customerSession_bootCount", -1, ConfigType.INTERNAL);
        mSessionCreatedRealtimeConfigurationValue = newLongConfigValue("customerSession_createdRealtime", -1L, ConfigType.INTERNAL);
        mSessionLastForegroundRealtimeConfigurationValue = newLongConfigValue("customerSession_lastForegroundRealtime", 0L, ConfigType.INTERNAL);
        mSessionLastBackgroundRealtimeConfigurationValue = newLongConfigValue("customerSession_lastBackgroundRealtime", 0L, ConfigType.INTERNAL);
        mSessionTotalForegroundMillisConfigurationValue = newLongConfigValue("customerSession_totalForegroundMillis", 0L, ConfigType.INTERNAL);
        mSessionTotalBackgroundMillisConfigurationValue = newLongConfigValue("customerSession_totalBackgroundMillis", 0L, ConfigType.INTERNAL);
        mSessionTotalErrorCountConfigurationValue = newIntConfigValue("customerSession_totalErrorCount", 0, ConfigType.INTERNAL);
        mSessionForegroundCrashCountConfigurationValue = newIntConfigValue("customerSession_foregroundCrashCount", 0, ConfigType.INTERNAL);
        mSessionBackgroundCrashCountConfigurationValue = newIntConfigValue("customerSession_backgroundCrashCount", 0, ConfigType.INTERNAL);
        // Unlike the others, this value is SERVER type with a default of 30.
        // saveSessionToSharedPreferences never touches it, so clearing a session keeps the
        // timeout.
        mSessionTimeoutMinutesConfigurationValue = newIntConfigValue("customerSession_sessionTimeoutMinutes", 30, ConfigType.SERVER);
    }

    /**
     * Saves/Updates the customer session info to the shared preferences (across app kills). If there is no valid Customer Session, null can be passed.
     */
    public void saveSessionToSharedPreferences(@Nullable final CustomerSession currentSession) {
        // Null clears: each of the ten session values is reset to its own default, which leaves
        // the UUID null so a later read returns no session.
        if (currentSession == null) {
            mSessionUuidConfigurationValue.updateValue(mSessionUuidConfigurationValue.getDefaultValue());
            mSessionBootCountConfigurationValue.updateValue(mSessionBootCountConfigurationValue.getDefaultValue());
            mSessionCreatedRealtimeConfigurationValue.updateValue(mSessionCreatedRealtimeConfigurationValue.getDefaultValue());
            mSessionLastForegroundRealtimeConfigurationValue.updateValue(mSessionLastForegroundRealtimeConfigurationValue.getDefaultValue());
            mSessionLastBackgroundRealtimeConfigurationValue.updateValue(mSessionLastBackgroundRealtimeConfigurationValue.getDefaultValue());
            mSessionTotalForegroundMillisConfigurationValue.updateValue(mSessionTotalForegroundMillisConfigurationValue.getDefaultValue());
            mSessionTotalBackgroundMillisConfigurationValue.updateValue(mSessionTotalBackgroundMillisConfigurationValue.getDefaultValue());
            mSessionTotalErrorCountConfigurationValue.updateValue(mSessionTotalErrorCountConfigurationValue.getDefaultValue());
            mSessionForegroundCrashCountConfigurationValue.updateValue(mSessionForegroundCrashCountConfigurationValue.getDefaultValue());
            mSessionBackgroundCrashCountConfigurationValue.updateValue(mSessionBackgroundCrashCountConfigurationValue.getDefaultValue());
        } else {
            // Writes each getter's current value. Totals and counters are saved as accumulated so
            // far, so a restored session resumes from them rather than from zero.
            mSessionUuidConfigurationValue.updateValue(currentSession.getUuid().toString());
            mSessionBootCountConfigurationValue.updateValue(currentSession.getSessionBootCount());
            mSessionCreatedRealtimeConfigurationValue.updateValue(currentSession.getCreatedRealtime());
            mSessionLastForegroundRealtimeConfigurationValue.updateValue(currentSession.getLastForegroundRealtime());
            mSessionLastBackgroundRealtimeConfigurationValue.updateValue(currentSession.getLastBackgroundRealtime());
            mSessionTotalForegroundMillisConfigurationValue.updateValue(currentSession.getTotalForegroundMillis());
            mSessionTotalBackgroundMillisConfigurationValue.updateValue(currentSession.getTotalBackgroundMillis());
            mSessionTotalErrorCountConfigurationValue.updateValue(currentSession.getTotalErrorCount());
            mSessionForegroundCrashCountConfigurationValue.updateValue(currentSession.getForegroundCrashCount());
            mSessionBackgroundCrashCountConfigurationValue.updateValue(currentSession.getBackgroundCrashCount());
        }
    }

    /**
     * Returns a {@link CustomerSession} object from the data stored in the SharedPreferences. Returns null if there is no data.
     */
    @Nullable
    public CustomerSession getSessionFromSharedPreferences() {
        // Objects.equal handles the null default, so an unset or cleared UUID returns null without
        // reading the other values.
        if (Objects.equal(mSessionUuidConfigurationValue.getDefaultValue(), mSessionUuidConfigurationValue.getValue())) {
            return null;
        } else {
            // Argument order must match the package-private CustomerSession constructor: uuid,
            // boot count, created, last foreground, last background, foreground total, background
            // total, errors, foreground crashes, background crashes. A stored UUID not in standard
            // form makes UUID.fromString throw IllegalArgumentException.
            return new CustomerSession(mSessionUuidConfigurationValue.getValue(), mSessionBootCountConfigurationValue.getValue(),
                    mSessionCreatedRealtimeConfigurationValue.getValue(), mSessionLastForegroundRealtimeConfigurationValue.getValue(),
                    mSessionLastBackgroundRealtimeConfigurationValue.getValue(), mSessionTotalForegroundMillisConfigurationValue.getValue(),
                    mSessionTotalBackgroundMillisConfigurationValue.getValue(), mSessionTotalErrorCountConfigurationValue.getValue(),
                    mSessionForegroundCrashCountConfigurationValue.getValue(), mSessionBackgroundCrashCountConfigurationValue.getValue());
        }
    }

    /**
     * Returns the configured session timeout in minutes.
     */
    public int getSessionTimeoutMinutes() {
        // Unboxed from the Integer value; callers get 30 while no other value has been set.
        return mSessionTimeoutMinutesConfigurationValue.getValue();
    }
}
