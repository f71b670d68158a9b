/*
 * Checked exception carrying the locale that a switch was attempted to and the localization type
 * that rejected it. The message embeds both, and the getters return the exact objects passed in.
 */
package com.amazon.avod.locale;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Thrown when an unsupported Localization is found
 */
public class UnsupportedLocalizationTypeException extends Exception {

    private final Locale mUnsupportedLocale;
    private final Localization.Type mType;

    public UnsupportedLocalizationTypeException(@Nonnull final Locale unsupportedLocale, @Nonnull final Localization.Type type) {
        // The message is formatted before the null checks, so a null argument first appears as the
        // text null and then makes checkNotNull throw NullPointerException.
        super(String.format("Unsupported localizationType: %s, attempted to switch to locale: %s", type, unsupportedLocale));

        mUnsupportedLocale = Preconditions.checkNotNull(unsupportedLocale, "unsupportedLocale");
        mType = Preconditions.checkNotNull(type, "type");
    }

    /**
     * Gets the unsupported locale.
     */
    @Nonnull
    public Locale getUnsupportedLocale() {
        return mUnsupportedLocale;
    }

    /**
     * Gets the localization type.
     */
    @Nonnull
    public Localization.Type getLocalizationType() {
        return mType;
    }
}
