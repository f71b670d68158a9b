package com.amazon.avod.util;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Conversions between {@link Locale}s, IETF language tags ("en-US") and the Amazon locale format
 * ("en_US": language, then optionally an underscore and the country).
 */
public final class IETFUtils {
    private static final Pattern AMAZON_LOCALE = Pattern.compile("[a-zA-Z]{2,8}(_[a-zA-Z0-9]{2,3})?");
    private static final String UNDETERMINED = "und";

    private IETFUtils() {
    }

    /**
     * @throws LocaleFormattingException if the string is not language or language_COUNTRY
     */
    @Nonnull
    public static Locale fromAmazonLocaleString(@Nonnull final String amazonLocaleString) throws LocaleFormattingException {
        Preconditions.checkNotNull(amazonLocaleString, "amazonLocaleString");
        if (!AMAZON_LOCALE.matcher(amazonLocaleString).matches()) {
            throw new LocaleFormattingException(amazonLocaleString);
        }
        final String[] parts = amazonLocaleString.split("_");
        return parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
    }

    @Nonnull
    public static String toAmazonLocaleString(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        return Strings.isNullOrEmpty(locale.getCountry())
                ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    @Nonnull
    public static String toAmazonLocaleStringCommaSeparated(@Nonnull final Collection<Locale> locales) {
        final List<String> strings = new ArrayList<>();
        for (final Locale locale : locales) {
            strings.add(toAmazonLocaleString(locale));
        }
        return Joiner.on(',').join(strings);
    }

    @Nonnull
    public static String toIETFLanguageTag(@Nonnull final Locale locale) {
        return locale.toLanguageTag();
    }

    @Nonnull
    public static Locale getLocaleFromLanguageTag(@Nonnull final String languageTag) {
        return Locale.forLanguageTag(languageTag.replace('_', '-'));
    }

    /**
     * @return the code in one comparable form: lower case, with dashes ("en_US" and "en-us" both
     * give "en-us"); null gives the empty string.
     */
    @Nonnull
    public static String sanitize(@Nullable final String languageCode) {
        return Strings.nullToEmpty(languageCode).trim().replace('_', '-').toLowerCase(Locale.US);
    }

    /**
     * @return the tag in the form streams declare their languages in (IETF, "en-US"), or the code
     * unchanged when it is no language tag.
     */
    @Nullable
    public static String convertToStreamLanguageTag(@Nullable final String languageCode) {
        if (Strings.isNullOrEmpty(languageCode)) {
            return languageCode;
        }
        final String tag = getLocaleFromLanguageTag(languageCode).toLanguageTag();
        return UNDETERMINED.equals(tag) ? languageCode : tag;
    }

    /**
     * Logs a warning for a non-empty code that is no recognisable language tag.
     */
    public static void reportIfUnrecognizedLanguageTag(@Nullable final String languageCode) {
        if (!Strings.isNullOrEmpty(languageCode) && getLocaleFromLanguageTag(languageCode).getLanguage().isEmpty()) {
            DLog.warnf("Unrecognized language tag: %s", languageCode);
        }
    }

    /**
     * @return the language's name in that language, first letter in upper case ("Deutsch").
     */
    @Nonnull
    public static String getLanguageDisplayName(@Nonnull final Locale locale) {
        final String name = locale.getDisplayName(locale);
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * Orders locales by their Amazon locale string.
     */
    public static class LocaleComparator implements Comparator<Locale> {
        @Override
        public int compare(final Locale first, final Locale second) {
            return toAmazonLocaleString(first).compareTo(toAmazonLocaleString(second));
        }
    }
}
