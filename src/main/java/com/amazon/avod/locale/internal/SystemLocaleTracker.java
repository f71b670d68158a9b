package com.amazon.avod.locale.internal;

import android.app.Application;

import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Singleton provider of information about current (last seen) OS-reported locale.
 */
public class SystemLocaleTracker {
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final Object mLock = new Object();
    private AndroidLocalization.LocaleListProvider mLocaleListProvider;
    private Locale mDeviceOSLocale;
    private ImmutableList<Locale> mDeviceOSLocaleList;

    /**
     * Returns whichever instance is current. After resetInstance, earlier callers may still hold
     * the old one.
     */
    public static SystemLocaleTracker getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the SingletonHolder instance with a new, uninitialized instance.
     */
    public static void resetInstance() {
        // The field is volatile, so later getInstance calls on other threads see the new instance.
        // That instance must be initialized again before its getters are used.
        SingletonHolder.sInstance = new SystemLocaleTracker();
    }

    /**
     * Only SingletonHolder instantiates this class.  Clients should use the singleton instance.
     */
    private SystemLocaleTracker() {
    }

    /**
     * Initializes with current OS locale and locale list.
     */
    public void initialize(@Nonnull final Application application,
            @Nonnull final AndroidLocalization.LocaleListProvider localeListProvider) {
        mInitializationLatch.start(5L, TimeUnit.SECONDS);

        mLocaleListProvider = Preconditions.checkNotNull(localeListProvider, "localeListProvider");
        // Both fields are written under mLock, the same lock the getters and setDeviceOSLocale
        // take.
        synchronized (mLock) {
            mDeviceOSLocale = application.getResources().getConfiguration().locale;
            mDeviceOSLocaleList = mLocaleListProvider.getLocaleList();
        }

        // Completed only after both fields are set, so readers past checkInitialized see them
        // filled.
        mInitializationLatch.complete();
    }

    /**
     * Gets the last reported Android OS language locale.
     */
    @Nonnull
    public Locale getDeviceOSLocale() {
        mInitializationLatch.checkInitialized();

        synchronized (mLock) {
            return mDeviceOSLocale;
        }
    }

    /**
     * Retrieves Android OS language locale list.
     */
    @Nonnull
    public ImmutableList<Locale> getDeviceOSLocaleList() {
        mInitializationLatch.checkInitialized();

        synchronized (mLock) {
            return mDeviceOSLocaleList;
        }
    }

    /**
     * Updates the current OS language locale and refreshes the OS locale list.
     */
    public void setDeviceOSLocale(@Nonnull final Locale newLocale) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(newLocale, "newLocale");

        synchronized (mLock) {
            // Logs only on an actual change, but the locale list is refreshed on every call, even
            // with an equal locale.
            if (!newLocale.equals(mDeviceOSLocale)) {
                DLog.logf("Device OS locale changed from %s to %s", mDeviceOSLocale, newLocale);
            }

            mDeviceOSLocale = newLocale;
            mDeviceOSLocaleList = mLocaleListProvider.getLocaleList();
        }
    }

    /**
     * Holds the singleton instance.
     */
    private static class SingletonHolder {
        /**
         * The holder idiom creates the first instance when SingletonHolder is first loaded, on the
         * first getInstance or resetInstance call.
         */
        private static volatile SystemLocaleTracker sInstance = new SystemLocaleTracker();
    }
}
