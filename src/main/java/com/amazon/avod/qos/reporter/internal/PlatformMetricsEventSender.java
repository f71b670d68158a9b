package com.amazon.avod.qos.reporter.internal;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.playback.weblabs.PlatformMetricsWeblab;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Broadcasts Platform metrics events as intents.
 *
 * This sender drops or throttles events based on config, knobs, weblab, and the reporting frequency.
 */
public class PlatformMetricsEventSender {
    @VisibleForTesting static final String BUNDLE_RUNTIME_KEY = "runtime";
    @VisibleForTesting static final String BUNDLE_METHOD_NAME_KEY = "methodName";
    @VisibleForTesting static final String METRICS_INTENT_NAME = "com.amazon.intent.action.RECORD_METRICS";

    private final Context mContext;
    private final PlatformMetricsConfig mConfig;
    private final EventThrottle mThrottle;
    private final PlatformMetricsWeblab mWeblab;

    /**
     * Constructs a new instance using default dependencies.
     *
     * This constructor is the one that should be used under normal conditions.
     */
    public PlatformMetricsEventSender(@Nonnull final Context context) {
        this(context, PlatformMetricsConfig.getInstance());
    }

    /**
     * Constructs a new instance using the specified {@code config}, along with a default
     * {@code PlatformMetricsWeblab}.
     */
    private PlatformMetricsEventSender(@Nonnull final Context context, @Nonnull final PlatformMetricsConfig config) {
        // The throttle period is read once, when the instance is built. Later config changes do
        // not alter the throttle of an existing sender (default 120 seconds).
        this(context, config, new EventThrottle(new ConstantIntSequence(config.getThrottlePeriodSeconds()), TimeUnit.SECONDS), new PlatformMetricsWeblab());
    }

    PlatformMetricsEventSender(
            @Nonnull final Context context,
            @Nonnull final PlatformMetricsConfig config,
            @Nonnull final EventThrottle throttle,
            @Nonnull final PlatformMetricsWeblab weblab) {
        mContext = Preconditions.checkNotNull(context, "context");
        mConfig = Preconditions.checkNotNull(config, "config");
        mThrottle = Preconditions.checkNotNull(throttle, "throttle");
        mWeblab = Preconditions.checkNotNull(weblab, "weblab");
    }

    /**
     * Returns true if Platform Metrics can be reported now.
     *
     * Platform Metrics can be reported if the sender is enabled via the config or knob
     * and via the weblab, and if enough time has elapsed since the last metric was reported.
     */
    public boolean canReportNow() {
        // All three must hold. Because && short-circuits, the throttle is only consulted when both
        // config and weblab allow reporting.
        return mConfig.isPlatformMetricsEnabled() && mWeblab.isEnabled() && mThrottle.shouldSendEvent();
    }

    /**
     * Broadcasts a rebuffer metric.
     */
    public void reportBufferingMetric(@Nonnull final MetricsBuilder builder) {
        final Bundle data = new Bundle();
        // Read the raw fields so that missing values are reported as "null"
        data.putString("bufferCount", nullSafeToString(builder.bufferCount));
        data.putString("timeSpentBuffering", nullSafeToString(builder.timeSpentBuffering));
        data.putString("avgBandwidth", nullSafeToString(builder.avgBandwidth));
        data.putString("stddevBandwidth", nullSafeToString(builder.stddevBandwidth));
        // The builder's download bandwidth is sent under the key "lastBandwidth".
        data.putString("lastBandwidth", nullSafeToString(builder.downloadBandwidth));
        data.putString("avgFragmentBitrate", nullSafeToString(builder.avgFragmentBitrate));
        data.putString("stddevFragmentBitrate", nullSafeToString(builder.stddevFragmentBitrate));
        // The builder's streaming bitrate is sent under the key "lastFragmentBitrate".
        data.putString("lastFragmentBitrate", nullSafeToString(builder.streamingBitRate));
        data.putString("connectionType", nullSafeToString(builder.connectionType));
        data.putString("signalStrength", nullSafeToString(builder.signalStrength));

        // this always uses the "immediate" runtime
        sendMetricsIntent("immediate", "recordVideoRebuffer", data);
    }

    private static @Nonnull String nullSafeToString(@Nullable final Object obj) {
        return (obj == null) ? "null" : obj.toString();
    }

    private void sendMetricsIntent(final String runtime, final String methodName, final Bundle data) {
        // When reporting is disabled or throttled, the event is dropped, not queued for later.
        if (!canReportNow()) {
            return;
        }

        // These keys are written after the caller's data, so they override any same-named entries
        // in the bundle.
        data.putString(BUNDLE_RUNTIME_KEY, runtime);
        data.putString(BUNDLE_METHOD_NAME_KEY, methodName);
        final Intent intent = new Intent(METRICS_INTENT_NAME);
        intent.putExtras(data);

        DLog.logf("Broadcasting metrics intent %s with runtime=%s, methodName=%s, extras=%s",
                intent.getAction(), runtime, methodName, intent.getExtras());
        mContext.sendBroadcast(intent);
        // The throttle window restarts only after a broadcast actually goes out. Dropped events do
        // not extend it.
        mThrottle.onEvent();
    }

    /**
     * Contains the server config for Platform Metrics reporting.
     */
    static class PlatformMetricsConfig extends ServerConfigBase {
        private static final String IS_ENABLED_KEY = "platformMetrics_isEnabled";

        private static final boolean IS_ENABLED_DEFAULT_VALUE = false;

        private final ConfigurationValue<Boolean> mIsPlatformMetricsEnabled = newBooleanConfigValue(IS_ENABLED_KEY, IS_ENABLED_DEFAULT_VALUE);
        private final ConfigurationValue<Integer> mPlatformMetricsThrottlePeriodSeconds = newIntConfigValue("platformMetrics_throttlePeriodSeconds", 120);

        /**
         * Gets the single instance of this class.
         */
        public static final PlatformMetricsConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private PlatformMetricsConfig() {}

        /**
         * Whether Platform Metrics reporting is enabled.
         *
         * @return The config value or the knob value.
         */
        public boolean isPlatformMetricsEnabled() {
            // Enabled if either the server config or the knob is true. Both default to false.
            return mIsPlatformMetricsEnabled.getValue()
                    || Knobs.get(IS_ENABLED_KEY, IS_ENABLED_DEFAULT_VALUE);
        }

        public int getThrottlePeriodSeconds() {
            return mPlatformMetricsThrottlePeriodSeconds.getValue();
        }

        /**
         * The holder class defers creation until the first getInstance() call. JVM class
         * initialization guarantees a single instance.
         */
        private static final class SingletonHolder {
            private static final PlatformMetricsConfig INSTANCE = new PlatformMetricsConfig();
        }
    }
}
