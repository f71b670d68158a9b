/*
 * Presents the clickstream settings as the BatchedEventConfig that ClickstreamBatchedEvent and its
 * BatchedEventHelper read. The size, count, age and expiry limits are read from ClickstreamConfig
 * on every call rather than copied, so later config changes take effect. The only state held here
 * is the force-process flag.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Wrapper around clickstream configuration for use by ClickstreamBatchedEvent.
 *
 * See {@link BatchedEventConfig} for documentation on accessors.
 */
public class ClickstreamBatchedEventConfig implements BatchedEventConfig {

    private final ClickstreamConfig mClickstreamConfig;
    /**
     * Starts false, so a batch goes out only on reaching the size or age limit until
     * setForceProcess(true) is called; ClickstreamBatchedEvent.isReady checks this flag first.
     */
    private boolean mShouldForceProcess = false;

    public ClickstreamBatchedEventConfig(@Nonnull final ClickstreamConfig clickstreamConfig) {
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
    }

    @Override
    public float getMaxBatchDataSizeKb() {
        return mClickstreamConfig.getMaxBatchDataSizeKb();
    }

    @Override
    public int getMaxBatchChildCount() {
        // Uses the same max batch size that ClickstreamBatchedEvent.isReady compares the child
        // count against, so both sides agree on when a batch is full.
        return mClickstreamConfig.getMaxBatchSize();
    }

    @Override
    public long getMaxBatchAgeMillis() {
        return mClickstreamConfig.getMaxBatchAgeMillis();
    }

    @Override
    public long getChildExpiryAgeMillis() {
        return mClickstreamConfig.getEventExpiryAgeMillis();
    }

    @Override
    public boolean shouldForceProcess() {
        return mShouldForceProcess;
    }

    @Override
    public void setForceProcess(final boolean shouldForceProcess) {
        mShouldForceProcess = shouldForceProcess;
    }

    @Override
    public EventType getEventType() {
        return EventType.CLSM_BATCH;
    }

    @Override
    public EventPriority getEventPriority() {
        return EventPriority.Low;
    }

    @Override
    public String getEventName() {
        return "";
    }
}
