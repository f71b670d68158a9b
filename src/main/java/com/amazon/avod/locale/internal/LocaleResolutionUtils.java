package com.amazon.avod.locale.internal;

import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

public class LocaleResolutionUtils {

    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    /**
     * Finds the closest matching locale in available options to the requested locale.
     * <p>
     *     The chosen locale is either the preferred one (if it is among the candidates), or the
     *     one with whatever language and region match as much as possible.
     * </p>
     * <p>
     *     This may return an absent result, so callers need to account for this.
     * </p>
     */
    @Nonnull
    public static Optional<Locale> findClosestMatch(@Nonnull final Locale requestedLocale,
                                                    @Nonnull final ImmutableSet<Locale> availableOptions) {

        Preconditions.checkNotNull(requestedLocale, "locale");
        Preconditions.checkNotNull(availableOptions, "options");

        // An exact hit is returned even when it is a pseudo-localization locale; those are only
        // skipped in the approximate search below.
        if (availableOptions.contains(requestedLocale)) {
            return Optional.of(requestedLocale);
        }

        Locale tentativeMatch = null;
        for (final Locale option : availableOptions) {
            // Pseudo-localization locales are never picked as approximate matches.
            if (LocalizationConfig.AMAZON_PSEUDO_LOCALIZATION_LOCALES.contains(option)) {
                continue;
            }
            final boolean languageMatch = requestedLocale.getLanguage().equals(option.getLanguage());
            final boolean countryMatch = requestedLocale.getCountry().equals(option.getCountry());
            // Reached only when language and country match but the locale still differs, e.g. by
            // variant; the first such option in set order wins.
            if (languageMatch && countryMatch) {
                return Optional.of(option);
            }
            // Remember the last option whose language matches, used if nothing better is found
            if (languageMatch) {
                tentativeMatch = option;
            }
        }

        // Exceptions take priority over a language-only match but not over a language-and-country
        // match.
        final Map<String, String> regionalVariantExceptions = LocalizationConfig.getInstance().getRefinedCloseMatchLocaleMap();

        final String localeString = IETFUtils.toAmazonLocaleString(requestedLocale);
        for (final Map.Entry<String, String> entry : regionalVariantExceptions.entrySet()) {
            // This is a substring test on the whole locale string; the first matching entry in map
            // order wins.
            if (localeString.contains(entry.getKey())) {
                // Each value must split on "_" into at least two parts, or indexing [1] throws.
                // The locale built here is not checked against availableOptions.
                String[] fallbackParts = entry.getValue().split("_");
                return Optional.of(new Locale(fallbackParts[0], fallbackParts[1]));
            }
        }

        if (tentativeMatch != null) {
            return Optional.of(tentativeMatch);
        }

        return Optional.absent();
    }


    /**
     * Optional inputs version of findClosestMatch.
     * @see #findClosestMatch(Locale, ImmutableSet)
     */
    @Nonnull
    public static Optional<Locale> findClosestMatch(@Nonnull final Optional<Locale> requestedLocale,
                                                    @Nonnull final ImmutableSet<Locale> availableOptions) {
        // An absent request yields absent without looking at the options.
        return requestedLocale.isPresent() ? findClosestMatch(requestedLocale.get(), availableOptions) : Optional.<Locale>absent();
    }

    public static Optional<Locale> getOSPseudoLocalizationLocale(@Nonnull final SystemLocaleTracker systemLocaleTracker) {

        final ImmutableList<Locale> deviceOSLocaleList = systemLocaleTracker.getDeviceOSLocaleList();
        // Only the first OS locale is considered; an empty list gives absent.
        return getPseudoLocalizationMatch(deviceOSLocaleList.isEmpty() ? Optional.<Locale>absent() : Optional.of(deviceOSLocaleList.get(0)));
    }

    public static Optional<Locale> getPseudoLocalizationMatch(@Nonnull final Optional<Locale> requestedLocale) {

        if (!requestedLocale.isPresent()) {
            return Optional.absent();
        }

        if (LocalizationConfig.AMAZON_PSEUDO_LOCALIZATION_LOCALES.contains(requestedLocale.get())) {
            return requestedLocale;
        }

        // Android pseudo locales are translated through the mapping; any other locale gives
        // absent.
        return LocalizationConfig.ANDROID_PSEUDO_LOCALIZATION_MAPPING.containsKey(requestedLocale.get()) ?
                Optional.of(LocalizationConfig.ANDROID_PSEUDO_LOCALIZATION_MAPPING.get(requestedLocale.get())) :
                Optional.<Locale>absent();
    }


    /**
     * Converts an optional amazon locale string representation to a normal optional locale.
     */
    @Nonnull
    public static Optional<Locale> toOptionalLocale(@Nonnull final Optional<String> amazonOptionalLocale) {
        if (!amazonOptionalLocale.isPresent()) {
            return Optional.absent();
        }

        try {
            return Optional.of(IETFUtils.fromAmazonLocaleString(amazonOptionalLocale.get()));
        } catch (final LocaleFormattingException le) {
            Throwables2.propagateIfWeakMode("Localization", le);
            // A malformed string gives absent whenever the call above returns rather than throws.
            return Optional.absent();
        }
    }
}
