package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.IllegalFormatException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides overrides for an AppLocale, pulling the overrides out of a string bundle service request and caching the resulting overrides data.
 */
public class ServiceVendedStringOverrides extends ResourceBasedStringOverrides {
    // invariant - Should never be null.
    private final ImmutableMap<String, String> mStringOverrides;
    private final Locale mLocale;
    private final boolean mShouldAppendStringIds;

    /**
     * @param context the context to be able to identify where the resources are located
     * @param stringOverrides the string overrides we could use
     * @param locale the locale corresponding to the overrides
     * @param shouldAppendStringIds if strings should have string ids appended at the end, e.g. "Watch Now [*_WatchNow]"
     */
    public ServiceVendedStringOverrides(@Nonnull final Context context,
                                         @Nonnull final ImmutableMap<String, String> stringOverrides,
                                         @Nonnull final Locale locale,
                                         final boolean shouldAppendStringIds) {
        super(context);
        mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        mLocale = Preconditions.checkNotNull(locale, "locale");
        mShouldAppendStringIds = shouldAppendStringIds;
    }

    @Override
    @Nullable
    public String getStringOverride(final int resId) {
        // No format arguments are given here, so a format-string entry logs a warning.
        return getStringOverride(resId, PROHIBIT_FORMAT_STRING);
    }

    @Override
    @Nullable
    public String getStringOverride(final int resId, @Nonnull final Object... formatArgs) {
        // Format arguments are supplied, so a format-string entry is expected and no warning is
        // logged.
        final String formatString = getStringOverride(resId, ALLOW_FORMAT_STRING);

        if (formatString == null) { return null; }

        try {
            // Formatted with the override's locale rather than the default locale, so number and
            // date formatting follow the override's language.
            return String.format(mLocale, formatString, formatArgs);
        } catch (final IllegalFormatException e) {
            // Mark this format string usage as invalid.
            markFormatAsInvalid(resId);
            // Return null since the string is not valid.
            return null;
        }
    }

    @Nullable
    private String getStringOverride(final int resId, final boolean prohibitFormatString) {
        final String englishName = getASTResourceEntryName(resId, prohibitFormatString);

        if (englishName == null) { return null; }

        // Null when the bundle has no entry for this name; without appended IDs the caller gets
        // null.
        final String override = mStringOverrides.get(englishName);

        DLog.devf("Checking for string override for valid resource entry %s, override: %s", englishName, override);

        // The ID is appended even when the override is null, giving a string that starts with
        // "null". For example, "AV_MOBILE_ANDROID_WatchNow" becomes " [*_WatchNow]".
        if (mShouldAppendStringIds) {
            // concatenate the string id to the end of the string with brackets around it
            return override + " [" + englishName.replace("AV_MOBILE_ANDROID", "*") + "]";
        }

        return override;
    }

    @Override
    @Nullable
    public String getQuantityStringOverride(final int resId, final int quantity) {
        return getQuantityStringOverride(resId, quantity, PROHIBIT_FORMAT_STRING);
    }

    @Override
    @Nullable
    public String getQuantityStringOverride(final int resId, final int quantity, @Nonnull final Object... formatArgs) {
        final String formatQuantityString = getQuantityStringOverride(resId, quantity, ALLOW_FORMAT_STRING);

        if (formatQuantityString == null) { return null; }

        try {
            return String.format(mLocale, formatQuantityString, formatArgs);
        } catch (final IllegalFormatException e) {
            // Mark this format string usage as invalid.
            markFormatAsInvalid(resId, quantity);
            // Return null since the format string is invalid
            return null;
        }
    }

    @Nullable
    private String getQuantityStringOverride(final int resId, final int quantity, final boolean prohibitFormatString) {
        // The looked-up key includes the plurality suffix, so bundle keys for plurals must carry
        // that suffix.
        final String quantityName = getASTResourceEntryName(resId, quantity, prohibitFormatString);
        if (quantityName == null) { return null; }
        final String override = mStringOverrides.get(quantityName);

        DLog.devf("Checking for string override for valid quantity resource entry %s, override: %s", quantityName, override);

        if (mShouldAppendStringIds) {
            // concatenate the string id to the end of the string with brackets around it
            return override + " [" + quantityName.replace("AV_MOBILE_ANDROID", "*") + "]";
        }

        return override;
    }
}
