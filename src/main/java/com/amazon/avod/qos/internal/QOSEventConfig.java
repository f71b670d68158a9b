/*
 * Single shared source of the QoS batching limits: each limit is a named configuration value with
 * a default, while event type, priority and child expiry are fixed. The defaults are 2 MB per
 * batch expressed in KB, 30 children, a one-hour batch age, 3 retries and no sending over WAN. The
 * force-process flag is the only mutable state and is held in memory.
 */
package com.amazon.avod.qos.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Configuration values for QOS events.
 */
public class QOSEventConfig extends MediaConfigBase implements BatchedEventConfig {

    /**
     * Singleton instance.
     */
    public static final QOSEventConfig INSTANCE = new QOSEventConfig();

    /**
     * Held only in memory, not read from configuration; starts false and changes only through
     * setForceProcess.
     */
    private boolean mShouldForceProcess = false;
    
    /**
     * The default is 2 megabytes converted to kilobytes, since the getter reports the size in KB.
     */
    private final ConfigurationValue<Float> mMaxBatchDataSizeKb = newFloatConfigValue("qos_maximumBatchDataSizeKb",
            (float) DataUnit.MEGABYTES.toKiloBytes(2));
    private final ConfigurationValue<Integer> mMaxBatchChildCount = newIntConfigValue("qos_maximumBatchUploadSize", 30);

    /**
     * The default is one hour, that is 3,600,000 ms.
     */
    private final ConfigurationValue<Long> mMaximumBatchAgeMillis = newLongConfigValue(
            "qos_maximumBatchAgeMillis", TimeUnit.HOURS.toMillis(1));

    private final ConfigurationValue<Integer> mMaximumPolicyRetries = newIntConfigValue(
            "qos_maximumBatchUploadRetries", 3);

    /**
     * QOSBaseEvent.preProcess skips sending on a WAN connection unless this is true.
     */
    private final ConfigurationValue<Boolean> mSendBatchEventsOverWAN = newBooleanConfigValue(
            "qos_sendBatchEventsOverWAN", false);

    /**
     * Private, so INSTANCE is the only instance.
     */
    private QOSEventConfig() {
        // Private constructor since we want the singleton instance
    }
    
    @Override
    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    @Override
    public int getMaxBatchChildCount() {
        return mMaxBatchChildCount.getValue();
    }

    @Override
    public long getMaxBatchAgeMillis() {
        return mMaximumBatchAgeMillis.getValue();
    }

    @Override
    public boolean shouldForceProcess() {
        return mShouldForceProcess;
    }

    @Override
    public void setForceProcess(final boolean shouldForce) {
        mShouldForceProcess = shouldForce;
    }

    public int getMaxRetries() {
        return mMaximumPolicyRetries.getValue();
    }

    public boolean getSendBatchEventsOverWAN() {
        return mSendBatchEventsOverWAN.getValue();
    }

    @Override
    public EventType getEventType() {
        return EventType.QOS_BATCHED;
    }

    @Override
    public EventPriority getEventPriority() {
        return EventPriority.Low;
    }

    @Override
    public long getChildExpiryAgeMillis() {
        // Long.MAX_VALUE means a child never reaches its expiry age.
        return Long.MAX_VALUE;
    }

    @Override
    public String getEventName() {
        return "";
    }

}
