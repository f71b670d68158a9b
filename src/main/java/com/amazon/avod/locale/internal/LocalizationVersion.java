package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.UnsupportedLocalizationTypeException;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * <p>A mechanism of choosing the client locale.</p>
 *
 * <p>Classes that implement this interface provide a way to resolve which language the application will follow.
 * It is expected that this object only contain the logic of choosing a locale. This object does NOT persist
 * or manage the strings in any regard.</p>
 *
 * <pre>
 * How to use:
 *      1. Call reportNewLocale to set the new current UX Language of the application
 *      2. Then call resolveApplicationLocale to get the resolution to what language family we want to follow
 * </pre>
 **/
public interface LocalizationVersion {

    /**
     * This method gets the locale that should be considered the "truth" when it comes to making actual decisions on locale and storing of decisions and checks.
     *
     * The currentUxLocale should be the java.util.Locale representation of what we have gathered
     * from the system as the UX language preference.
     *
     * @param currentUxLocale The java.util.Locale Object that holds the system's UX language preference choice.
     * @param supportedLocales the set of supported locales
     * @return LocaleInfo Object that contains information if the system requires a decision by user or if we have an explicit answer
     * @throws UnsupportedLocalizationTypeException
     */
    @Nonnull
    LocaleInfo reportNewLocale(@Nonnull final Locale currentUxLocale, final ImmutableSet<Locale> supportedLocales) throws UnsupportedLocalizationTypeException;

    /**
     * Check if the provided Locale Info Object requires an explicit user choice or if the system can use a default.
     *
     * @return true if the provided LocaleInfo object requires the user to select a locale first or false if we can continue with a default locale
     */
    @Nonnull
    boolean isLocaleSelectionByUserRequired(final LocaleInfo localeInfo);

    /**
     * Returns the locale choice the system will finally go ahead with, based on the locale previously reported through {@link #reportNewLocale}.
     *
     * @param supportedLocaleSet the final supported set of locales that we will use to limit the resolution process by
     * @return the new locale that should be used for future string lookup
     */
    @Nonnull
    LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocaleSet);
}
