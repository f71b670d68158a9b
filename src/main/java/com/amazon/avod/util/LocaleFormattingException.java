package com.amazon.avod.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Special exception indicating a Locale formatting / parsing error.
 */
public class LocaleFormattingException extends Exception {
    /**
     * CTOR for error when parsing String -> Locale.
     *
     * @param localeString Locale string that failed to be parsed.
     */
    public LocaleFormattingException(@Nonnull final String localeString) {
        // The message names the string that failed to parse.
        super(String.format("String %s could not be parsed from Amazon Locale format", localeString));
    }

    /**
     * CTOR for error when formatting Locale -> String.
     *
     * @param locale Locale that failed to be formatted
     */
    public LocaleFormattingException(@Nonnull final Locale locale) {
        // The message uses the locale's toString form.
        super(String.format("Locale %s could not be formatted in Amazon Locale format", locale));
    }
}
