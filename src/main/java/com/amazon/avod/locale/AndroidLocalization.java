package com.amazon.avod.locale;

import android.app.Application;

import com.amazon.avod.locale.internal.ActiveActivities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Localization contract. initialize is called once with the application and lifecycle tracker; the
 * getters are only meaningful after it. PlaybackLocalization, for example, checks an
 * initialization latch on every getter.
 */
public interface AndroidLocalization {

    /**
     * Initializes the localization for the given application.
     *
     * @param application the application being initialized
     * @param activeActivities the activity lifecycle tracker
     * @param localeListProvider provides the list of locales
     */
    void initialize(@Nonnull final Application application,
                    @Nonnull final ActiveActivities activeActivities,
                    @Nonnull final LocaleListProvider localeListProvider
    );

    /**
     * Returns the current application locale.
     */
    @Nonnull
    Locale getCurrentApplicationLocale();

    /**
     * Returns the locale reported by the device OS.
     */
    @Nonnull
    Locale getDeviceOSLocale();

    /**
     * Returns the set of locales this application supports.
     */
    @Nonnull
    ImmutableSet<Locale> getSupportedLocales();

    /**
     * Provides a list of locales.
     */
    interface LocaleListProvider {
        /**
         * Returns an ImmutableList, so callers cannot change the list they receive.
         */
        ImmutableList<Locale> getLocaleList();
    }
}
