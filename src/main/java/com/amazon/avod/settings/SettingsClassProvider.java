package com.amazon.avod.settings;

import android.app.Activity;
import android.preference.PreferenceActivity;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility to provide access to Settings Activity Class as defined by application
 */
public class SettingsClassProvider {
    /**
     * Each page class stays null until its override method is called; the getters never return
     * null but throw IllegalStateException until then.
     */
    private static Class<? extends PreferenceActivity> sMainSettingsPage;
    private static Class<? extends Activity> sMobileSettingsPage;
    private static Class<? extends Activity> sWANLearnMorePage;

    /**
     * Registry method which a client has overridden the main settings page activity
     */
    public static void overrideMainSettingsActivity(@Nonnull final Class<? extends PreferenceActivity> mainSettings) {
        // A null class is rejected with NullPointerException before assignment, so a failed call
        // keeps the previous value. A later call replaces an earlier one.
        sMainSettingsPage = Preconditions.checkNotNull(mainSettings, "mainSettings");
    }

    /**
     * Return the custom Settings Activity class as defined by App
     */
    @Nonnull
    public static Class<? extends PreferenceActivity> getMainSettingsActivity() {
        // Calling this before overrideMainSettingsActivity is a setup-order error and throws
        // instead of returning null.
        Preconditions.checkState(sMainSettingsPage != null, "Main settings page activity has not been set");
        return sMainSettingsPage;
    }

    /** Registry method which a client has overridden the mobile settings page activity. */
    public static void overrideMobileSettingsActivity(@Nonnull final Class<? extends Activity> mobileSettings) {
        sMobileSettingsPage = Preconditions.checkNotNull(mobileSettings, "mobileSettings");
    }

    /** {@link Nonnull} mobile settings activity accessor. */
    @Nonnull
    public static Class<? extends Activity> getMobileSettingsActivity() {
        Preconditions.checkState(sMobileSettingsPage != null, "Mobile settings page activity has not been set");
        return sMobileSettingsPage;
    }

    /**
     * Registry method which sets the {@link Activity} class to to redirect to
     * when the user wants to learn more about WAN playback.
     *
     * Example Usage:
     * <code>
     *   SettingsClassProvider.overrideWanLearnMoreActivity(MyApp.MyAppWanLearnMoreActivity.class);
     * </code>
     */
    public static void overrideWanLearnMoreActivity(@Nonnull final Class<? extends Activity> wanLearnMoreClass) {
        sWANLearnMorePage =
                Preconditions.checkNotNull(wanLearnMoreClass, "Cannot set SettingsActivity class to null");
    }

    /**
     * Gets the WAN learn more activity class; throws {@link IllegalStateException} if it has not been set.
     */
    @Nonnull
    public static Class<? extends Activity> getWANLearnMoreActivity() {
        Preconditions.checkState(sWANLearnMorePage != null, "Settings page activity has not been set");
        return sWANLearnMorePage;
    }
}
