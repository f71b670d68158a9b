package com.amazon.avod.pushnotification.metric;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Push Notification top level contract for metrics data. Lower level definitions
 * are provided by subtypes.
 */
public class PushNotificationMetrics {
    private static final String PUSH_NOTIFICATION_PREFIX = "PN";
    private static final String UNDERSCORE = "_";

    /**
     * Builds the metric data from the provided base, suffix and parameters.
     *
     * @param base The base metric data to use.
     * @param suffix An optional suffix for the data.
     * @param values Parameters to add to the metric data.
     * @return The combined data.
     */
    private static String combineData(final @Nonnull String base,
                                      final @Nonnull Optional<String> suffix,
                                      final @Nullable String... values) {
        // The suffix is appended directly, with no separator. For example, "PNRegistration" plus
        // "Success" becomes "PNRegistrationSuccess".
        final StringBuilder builder = new StringBuilder(base);
        if (suffix.isPresent()) {
            builder.append(suffix.get());
        }

        // Join all the values with an underscore.
        if (values != null && values.length > 0) {
            // The underscore before the first value is added only when there is at least one
            // value, so a null or empty values array leaves no trailing underscore. For example,
            // base "PNErrorUnknownTopic" with values "a" and "b" gives "PNErrorUnknownTopic_a_b".
            // A null element inside values makes Guava's Joiner throw.
            final StringBuilder separatedBuilder = builder.append(UNDERSCORE);
            return Joiner.on(UNDERSCORE).appendTo(separatedBuilder, values).toString();
        }

        return builder.toString();
    }

    /**
     * Contract for reporting metric data.
     */
    public interface PushNotificationMetric {
        /**
         * Get the base metric to report.
         *
         * @return The base metric.
         */
        String getMetric();
    }

    /**
     * Push notification metric errors.
     */
    enum Error implements PushNotificationMetric {
        SETTING_PFE_ENDPOINT("SettingPfeEndpoint"),
        SETTING_KFE_ENDPOINT("SettingKfeEndpoint"),
        PUSH_MESSAGE_MALFORMED("PushMessageMalformed"),
        UNKNOWN_TOPIC("UnknownTopic"),
        GETTING_MESSAGE_PROCESSOR("GettingMessageProcessor"),
        DEVICE_DOES_NOT_SUPPORT_NOTIFICATIONS("DeviceDoesNotSupportNotifications"),
        HIDE_PUSH_SETTING_WHEN_NOT_REGISTERED("HidePushSettingWhenNotRegistered");

        private static final String ERROR_PREFIX = "Error";

        private final String mBase;

        Error(final @Nonnull String metricName) {
            // Error metrics carry both prefixes. For example, PUSH_MESSAGE_MALFORMED becomes
            // "PNErrorPushMessageMalformed".
            mBase = PUSH_NOTIFICATION_PREFIX.concat(ERROR_PREFIX).concat(metricName);
        }

        @Nonnull
        public String toMetric(final @Nullable String... values) {
            return combineData(mBase, Optional.<String>absent(), values);
        }

        /*
            PushNotificationMetric interface implementations
         */

        @Override
        public String getMetric() {
            // This returns the base only, without any values that toMetric would append.
            return mBase;
        }
    }

    /**
     * Push notification metric tasks.
     */
    enum Task implements PushNotificationMetric {
        RECEIVED_PUSH_MESSAGE("ReceivedPushMessage"),
        RECEIVED_PUSH_INTERACTION("ReceivedPushInteraction"),
        SITTING_TIME("SittingTime");

        private final String mBase;

        Task(final @Nonnull String metricName) {
            // Task metrics get only the "PN" prefix. For example, SITTING_TIME becomes
            // "PNSittingTime".
            mBase = PUSH_NOTIFICATION_PREFIX.concat(metricName);
        }

        @Nonnull
        public String toMetric(final @Nullable String... values) {
            return combineData(mBase, Optional.<String>absent(), values);
        }

        /*
            PushNotificationMetric interface implementation
         */
        @Override
        public String getMetric() {
            return mBase;
        }
    }

    /**
     * Push notification metric operations.
     */
    enum Operation implements PushNotificationMetric {
        INITIALIZED("Initialized"),
        PUSH_REGISTRATION("Registration"),
        REGISTER_APPLICATION_INSTALL("RegisterAppInstall"),
        UPDATE_APPLICATION_INSTALL("UpdateAppInstallId"),
        GET_SUBSCRIPTION("GetSubscription"),
        SET_SUBSCRIPTION("SetSubscription"),
        SUBSCRIBE_ALL_TOPICS_INITIAL_REGISTRATION("SubscribeAllTopicsInitRegistration"),
        STORE_SUBSCRIPTION("StoreSubscription"),
        ADD_TO_WATCHLIST("AddToWatchlist"),
        NOTIFICATION_SHOWN("ShowNotification"),
        NOTIFICATION_DISMISSED("DismissNotification");

        private final String mBase;

        Operation(final @Nonnull String metricName) {
            // The base carries no result. The result is appended only by toMetric.
            mBase = PUSH_NOTIFICATION_PREFIX.concat(metricName);
        }

        @Nonnull
        public String toMetric(final @Nonnull Result result, final @Nullable String... values) {
            Preconditions.checkNotNull(result, "result");
            // The result sits between the base and the values. For example, SET_SUBSCRIPTION with
            // FAILURE and value "x" gives "PNSetSubscriptionFailure_x".
            return combineData(mBase, Optional.of(result.getValue()), values);
        }

        public String getBase() {
            return mBase;
        }

        /*
            PushNotificationMetric interface implementation
         */
        @Override
        public String getMetric() {
            // This returns the base without the result suffix, so it never ends in Success or
            // Failure.
            return getBase();
        }
    }

    /**
     * Push Notification metric result status.
     */
    enum Result implements PushNotificationMetric {
        SUCCESS("Success"),
        FAILURE("Failure");

        private final String mBase;

        Result(final @Nonnull String mBase) {
            this.mBase = mBase;
        }

        public String getValue() {
            return this.mBase;
        }

        /*
            PushNotificationMetric interface implementation
         */
        @Override
        public String getMetric() {
            return getValue();
        }
    }
}
