/*
 * Holds Insights reporting settings as configuration values and serves them through one singleton,
 * created on the first getInstance call. Whether reporting is on depends on the active endpoint:
 * debug builds or a QA override read the dev flag (default true), and all others read the prod
 * flag (default false). A comma-separated blacklist of event type names turns individual log types
 * off. An inner BatchedEventConfig view reads the batch size, count and age values from the same
 * instance. Its force-process flag is stored in the outer object, so every reader of the singleton
 * sees the same value.
 */
package com.amazon.avod.insights;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.core.Framework;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class InsightsConfig extends ServerConfigBase {
    /**
     * Locale change and device capability events are off unless the configured value says
     * otherwise; the set is joined with commas to form the text default below.
     */
    private static final Set<String> DEFAULT_LOG_TYPE_BLACKLIST = ImmutableSet.of(
            InsightsEventType.LOCALE_CHANGE.getName(),
            InsightsEventType.DEVICE_CAPABILITIES.getName()
    );


    // Not forced by default
    private boolean mShouldForceProcess = false;

    /**
     * Declared before mBatchedHelper because field initializers run in order and the helper is
     * built from this config.
     */
    private final InsightsBatchedConfig mBatchedConfig = new InsightsBatchedConfig();
    private final BatchedEventHelper mBatchedHelper = new BatchedEventHelper(mBatchedConfig);

    private final ConfigurationValue<Boolean> mIsReportingEnabledProd =
            newBooleanConfigValue("insights_isReportingEnabled_prod",
                                  false);

    private final ConfigurationValue<Boolean> mIsReportingEnabledDev =
            newBooleanConfigValue("insights_isReportingEnabled_dev",
                                  true);

    /**
     * Split on commas. With defaults this holds the two names from DEFAULT_LOG_TYPE_BLACKLIST, so
     * an empty configured value would enable every type.
     */
    private final ConfigurationValue<Set<String>> mLogTypeBlacklist =
            newStringSetConfigValue("insights_logTypeBlacklist",
                                    Joiner.on(",").join(DEFAULT_LOG_TYPE_BLACKLIST),
                                    ",");
    private final ConfigurationValue<Float> mMaxBatchUploadSizeKb =
            newFloatConfigValue("insights_maxBatchUploadSizeKb", 100F);

    private final ConfigurationValue<Integer> mMaxBatchChildCount =
            newIntConfigValue("insights_maxBatchChildCount", 500);

    /**
     * The 30-day default is 2,592,000,000 ms, and the 1-day batch age below is 86,400,000 ms.
     */
    private final ConfigurationValue<Long> mEventExpiryAgeMillis =
            newLongConfigValue("insights_eventExpiryAgeMillis",
                               TimeUnit.DAYS.toMillis(30));

    private final ConfigurationValue<Long> mMaxBatchAgeMillis =
            newLongConfigValue("insights_maxBatchAgeMillis",
                               TimeUnit.DAYS.toMillis(1));

    private static final class SingletonHolder {
        private static final InsightsConfig INSTANCE = new InsightsConfig();
    }

    @Nonnull
    public static InsightsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private InsightsConfig() { }

    @Nonnull
    public InsightsBatchedConfig getBatchedConfig() {
        return mBatchedConfig;
    }

    @Nonnull
    public BatchedEventHelper getBatchedHelper() {
        return mBatchedHelper;
    }

    public boolean shouldReportToDevEndpoint() {
        // True if either condition holds. Both are checked on every call, so the endpoint can
        // change while the app runs if either setting changes.
        return Framework.isDebugConfigurationEnabled() || QASettings.getInstance().isQAOverrideEnabled();
    }

    /**
     * @return Insights Event Logger is enabled
     */
    public boolean isReportingEnabled() {
        // Picks one flag by endpoint. For example, a release build without a QA override reads
        // insights_isReportingEnabled_prod, which is false by default.
        return (shouldReportToDevEndpoint()) ? mIsReportingEnabledDev.getValue()
                                             : mIsReportingEnabledProd.getValue();
    }

    public boolean isLogTypeEnabled(@Nonnull final InsightsEventType logType) {
        Preconditions.checkNotNull(logType, "logType");
        // A type is enabled when its name is absent from the blacklist; matching is on the exact
        // name string.
        return !mLogTypeBlacklist.getValue().contains(logType.getName());
    }

    /**
     * Extend BatchedEventConfig with Insights-skinned versions of values.
     * Allows customized dynamic configurations for each type of batch event.
     */
    class InsightsBatchedConfig implements BatchedEventConfig {

        /**
         * Private constructor, so only the outer class creates it; the single instance is held in
         * mBatchedConfig.
         */
        private InsightsBatchedConfig() { }

        @Override
        public float getMaxBatchDataSizeKb() {
            return mMaxBatchUploadSizeKb.getValue();
        }

        @Override
        public int getMaxBatchChildCount() {
            return mMaxBatchChildCount.getValue();
        }

        @Override
        public long getMaxBatchAgeMillis() {
            return mMaxBatchAgeMillis.getValue();
        }

        @Override
        public long getChildExpiryAgeMillis() {
            return mEventExpiryAgeMillis.getValue();
        }

        @Override
        public boolean shouldForceProcess() {
            // Reads the outer class's field, so the flag belongs to the InsightsConfig singleton
            // rather than to this view.
            return mShouldForceProcess;
        }

        @Override
        public void setForceProcess(boolean forceProcess) {
            mShouldForceProcess = forceProcess;
        }

        @Override
        public EventType getEventType() {
            // Returns INSIGHTS_BATCH, while the request's batching policy is built with
            // EventType.INSIGHTS.
            return EventType.INSIGHTS_BATCH;
        }

        @Override
        public EventPriority getEventPriority() {
            return EventPriority.Medium;
        }

        @Override
        public String getEventName() {
            return "Insights";
        }
    }
}
