package com.amazon.avod.contentrestriction;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Provides global configurations for the content restriction services.
 */
public class ContentRestrictionConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.contentrestriction";

    /**
     * Gets an instance of the config.
     *
     * @return Singleton of config.
     */
    public static ContentRestrictionConfig getInstance() {
        // The holder class is loaded only on the first call here. JVM class initialization then
        // builds exactly one instance, even when several threads call this at once.
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final ContentRestrictionConfig INSTANCE = new ContentRestrictionConfig();
    }

    /**
     * Package-private, so code outside this package reaches the config only through getInstance.
     */
    ContentRestrictionConfig() {
        super(LOCAL_NAMESPACE);
    }

    /**
     * Instance field initializers run after super(LOCAL_NAMESPACE) returns, so every value below
     * is created once the base class has its namespace.
     */
    private final ConfigurationValue<Integer> mDefaultFSKPinLength = newIntConfigValue(
            "content_restriction_default_pin_length",
            4,
            ConfigType.SERVER);

    /**
     * Get the default length of the pin screen.
     */
    public int getDefaultFSKPinLength() {
        return mDefaultFSKPinLength.getValue();
    }

    private final ConfigurationValue<Boolean> mIsViewingRestrictedContentAllowed = newBooleanConfigValue(
            "content_restriction_viewing_restricted_content_allowed",
            false,
            ConfigType.SERVER);

    /**
     * A Config to hold the flag that allows parental controlled content to be viewable in the app.
     * @return Flag for viewing Restricted Content.
     */
    public boolean isViewingRestrictedContentAllowed() {
        return mIsViewingRestrictedContentAllowed.getValue();
    }

    private final ConfigurationValue<Boolean> mIsViewingRestrictedLiveContentAllowed = newBooleanConfigValue(
            "content_restriction_viewing_restricted_live_content_allowed",
            true,
            ConfigType.SERVER);

    /**
     * Similar to the one above, but for restricted live content.
     *
     * @return Flag for viewing Restricted Live Content.
     */
    public boolean isViewingRestrictedLiveContentAllowed() {
        return mIsViewingRestrictedLiveContentAllowed.getValue();
    }

    private final ConfigurationValue<Boolean> mShouldIncludeRestrictionsInServiceCalls = newBooleanConfigValue(
            "content_restriction_include_restrictions",
            true,
            ConfigType.SERVER);

    /**
     * A Config to hold the a flag that allows additional Pcon parameters to be sent in service calls where needed.
     * @return Flag for including restrictions in service calls.
     */
    public boolean shouldIncludeRestrictionsInServiceCalls() {
        return mShouldIncludeRestrictionsInServiceCalls.getValue();
    }

    // Only allow FSK 18 content on the Kindle Fire TV devices if the flag is enabled.
    private final ConfigurationValue<Boolean> mFSK18StreamEnabledInKFT = newBooleanConfigValue(
            "fsk18_stream_enabled_in_kft",
            false,
            ConfigType.SERVER);

    /**
     * A Config to hold the flag that allows FSK 18 content to be viewable in the app.
     * @return Flag for FSK 18 Content.
     */
    public boolean isFSK18StreamEnabledInKFT() {
        return mFSK18StreamEnabledInKFT.getValue();
    }

    /**
     * The default of four hours is 14,400,000 ms.
     */
    private final ConfigurationValue<Long> mItemRestrictionStaleness = newLongConfigValue(
            "content_restriction_item_staleness_millis",
            TimeUnit.HOURS.toMillis(4),
            ConfigType.SERVER);

    public long getItemStalenessMillis() {
        return mItemRestrictionStaleness.getValue();
    }

    /**
     * The key and the getter both treat this value as minutes. The default of 180 is three hours.
     */
    private final ConfigurationValue<Long> mLiveUnscheduledCheckMinutes = newLongConfigValue(
            "content_restriction_live_unscheduled_timer_minutes",
            180,
            ConfigType.SERVER);

    public long getLiveUnscheduledTimerMinutes() {
        return mLiveUnscheduledCheckMinutes.getValue();
    }

    /**
     * The default of fifteen minutes is 900,000 ms.
     */
    private final ConfigurationValue<Long> mMaxAppSwitchDurationWithoutPinCheckMillis = newLongConfigValue(
            "content_restriction_max_app_switch_duration_without_pin_check_millis",
            TimeUnit.MINUTES.toMillis(15),
            ConfigType.SERVER);

    public long getMaxAppSwitchDurationWithoutPinCheckMillis() {
        return mMaxAppSwitchDurationWithoutPinCheckMillis.getValue();
    }

    private final ConfigurationValue<Boolean> mBypassPreValidatedPINForLive = newBooleanConfigValue(
            "content_bypass_pre_validated_pin_for_live",
            true,
            ConfigType.SERVER);

    /**
     * A config value to specify whether a pre-validated PIN may be bypassed for live content.
     */
    public boolean bypassPreValidatedPINForLive() {
        return mBypassPreValidatedPINForLive.getValue();
    }

    /**
     * The default of true means a PIN check cancelled without user action only cancels the check
     * and leaves the activity in place.
     */
    private final ConfigurationValue<Boolean> mSkipActivityTeardownOnNonUserTriggeredPinCheckCancellation = newBooleanConfigValue(
            "skipActivityTeardownOnNonUserTriggeredPinCheckCancellation",
            true,
            ConfigType.SERVER);

    /**
     * A config value to specify if we should tearDown an activity in which a pin check is canceled without user
     * action. When the config value is true, we will not tearDown the activity, rather only cancel the pin check.
     */
    public boolean skipActivityTeardownOnNonUserTriggeredPinCheckCancellation() {
        return mSkipActivityTeardownOnNonUserTriggeredPinCheckCancellation.getValue();
    }

    /**
     * The default of true logs state transitions unless the server turns it off.
     * ContentRestrictionStateMachine.doVerboseLogging reads this on every call.
     */
    private final ConfigurationValue<Boolean> mLogPCONStateTransitions = newBooleanConfigValue(
            "content_restriction_log_pcon_state_transitions",
            true,
            ConfigType.SERVER);

    public boolean getLogPCONStateTransitions() {
        return mLogPCONStateTransitions.getValue();
    }

}
