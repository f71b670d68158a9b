package com.amazon.avod.launchscreens;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Set;

import javax.annotation.Nonnull;

/** Configuration for the launch screens feature. */
public class LaunchScreensConfig extends ConfigBase {

    private final ConfigurationValue<Boolean> mLaunchScreensEnabled;
    private final ConfigurationValue<Boolean> mCustomerShownWelcomeScreens;
    private final ConfigurationValue<Boolean> mShouldCheckLaunchScreens;
    private final ConfigurationValue<Set<String>> mPushScreensDisplayed;

    private final QASettings mQASettings;

    /**
     * A plain field rather than a ConfigurationValue, so it starts false on every new instance,
     * including after resetInstance. It limits push screens to one per instance.
     */
    private boolean mHasShownPushScreen;

    /** Lazy singleton holder. */
    private static final class SingletonHolder {
        /**
         * The holder is initialized on the first getInstance call, so the QASettings lookup
         * happens lazily. It is volatile so a replacement by resetInstance is seen across threads.
         */
        private static volatile LaunchScreensConfig sInstance = new LaunchScreensConfig();
    }

    /** Retrieve singleton configuration instance. */
    public static LaunchScreensConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /** Reset the configuration instance. */
    public static void resetInstance() {
        SingletonHolder.sInstance = new LaunchScreensConfig();
    }

    LaunchScreensConfig() {
        super("LaunchScreensConfig");

        mHasShownPushScreen = false;

        // Only the feature switch is server-typed and defaults to on. The other values are
        // internal and start false or empty.
        mLaunchScreensEnabled = newBooleanConfigValue("launchScreensEnabled", true, ConfigType.SERVER);
        mCustomerShownWelcomeScreens = newBooleanConfigValue("welcomeScreensShownToCustomer", false, ConfigType.INTERNAL);
        mShouldCheckLaunchScreens = newBooleanConfigValue("shouldCheckLaunchScreens", false, ConfigType.INTERNAL);
        // Stored as one string split on ","; starts as an empty set.
        mPushScreensDisplayed = newStringSetConfigValue("pushScreensDisplayed", "", ",", ConfigType.INTERNAL);

        mQASettings = Preconditions.checkNotNull(QASettings.getInstance(), "perfSettingsFactory");
    }

    /**
     * Returns whether the launch screens feature is enabled or not.
     *
     * @return true if the feature is enabled.
     */
    public boolean isLaunchScreensFeatureEnabled() {
        // Both must allow it: the QA setting can turn the feature off but never on when the server
        // value is false.
        return mLaunchScreensEnabled.getValue() && !mQASettings.areLaunchScreensDisabled();
    }

    /**
     * Returns whether welcome screens are shown to customer.
     *
     * @return true if welcome screens were shown to customer, false otherwise.
     */
    public boolean hasDisplayedWelcomeScreens() {
        return mCustomerShownWelcomeScreens.getValue();
    }

    /**
     * Indicate welcome screens were shown to customer.
     */
    public void setHasDisplayedWelcomeScreens() {
        mCustomerShownWelcomeScreens.updateValue(true);
    }

    /**
     * Returns whether launch screens for this app session should be checked.
     *
     * @return true if check should be performed, false otherwise.
     */
    public boolean shouldCheckLaunchScreens() {
        return mShouldCheckLaunchScreens.getValue();
    }

    /**
     * Sets whether launch screens should be checked.
     *
     * @param shouldCheckLaunchScreens true if launch screens should be checked, false otherwise.
     */
    public void setShouldCheckLaunchScreens(final boolean shouldCheckLaunchScreens) {
        mShouldCheckLaunchScreens.updateValue(shouldCheckLaunchScreens);
    }

    /**
     * Gets the set of push screens that have been displayed to the customer.
     *
     * @return set of push screen urls that have been shown to the customer.
     */
    @Nonnull
    public Set<String> getPushScreensDisplayed() {
        return mPushScreensDisplayed.getValue();
    }

    /**
     * Add the given screen to the list of push navigation urls that
     * have been shown to the customer.
     * @param newlyDisplayedScreens  List of the screens to add to the "already shown" config set.
     */
    public void addPushScreensDisplayed(@Nonnull final ImmutableList<LaunchScreenItem> newlyDisplayedScreens) {
        Preconditions.checkNotNull(newlyDisplayedScreens, "newlyDisplayedScreens");

        // Only urls are recorded, so a url shown under one page type counts as shown for every
        // page type.
        final ImmutableList.Builder<String> displayedScreensListBuilder = ImmutableList.builder();
        for (LaunchScreenItem item : newlyDisplayedScreens) {
            displayedScreensListBuilder.add(item.mScreenUrl);
        }

        // Merges into the stored set and writes the whole set back, so earlier urls stay recorded.
        // A url shown twice is stored once.
        final Set<String> displayedPushScreens = mPushScreensDisplayed.getValue();
        displayedPushScreens.addAll(displayedScreensListBuilder.build());
        mPushScreensDisplayed.updateValue(displayedPushScreens);
    }

    /**
     * Check to see if a push screen has already been shown this session.
     * @return True if a pushscreen has been shown this session, false otherwise.
     */
    public boolean hasShownPushScreen() {
        return mHasShownPushScreen;
    }

    /**
     * Set the flag for whether a push screen has been shown this session.
     * @param hasShownPushScreen  True if a push screen has been shown this session, false otherwise.
     */
    public void setPushScreenShown(final boolean hasShownPushScreen) {
        mHasShownPushScreen = hasShownPushScreen;
    }

}
