/*
 * Exposes two server-configurable boolean switches that decide whether DCM metrics are recorded
 * under the default program name and under an alternate one.
 */
package com.amazon.avod.playback.metrics;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * Configuration class for reading DCM metrics server configs for quick turning on/off of DCM cert metrics reporting.
 */
public class DcmConfiguration extends ServerConfigBase {

    private final ConfigurationValue<Boolean> mRecordMetricsForDefaultProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForDefaultProgramName", true);
    
    /**
     * This switch is off unless the server config turns it on, and the collector also needs a
     * non-null program name before it records under the alternate name.
     */
    private final ConfigurationValue<Boolean> mRecordMetricsForAlternateProgramName = newBooleanConfigValue(
            "shouldRecordMetricsForAlternateProgramName", false);

    public boolean shouldRecordMetricsForDefaultProgramName() {
        return mRecordMetricsForDefaultProgramName.getValue();
    }
    
    public boolean shouldRecordMetricsForAlternateProgramName() {
        return mRecordMetricsForAlternateProgramName.getValue();
    }
}
