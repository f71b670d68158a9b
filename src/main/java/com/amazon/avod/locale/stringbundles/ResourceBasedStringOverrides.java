package com.amazon.avod.locale.stringbundles;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.avod.locale.StringOverrides;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link StringOverrides} that uses the built-in Android {@link Resources} functions to identify strings and resolve plurality
 */
public abstract class ResourceBasedStringOverrides implements StringOverrides {

    private static final String AIV_STRING_NAME_PREFIX = "AV_MOBILE_ANDROID";
    private static final String AIV_FORMAT_STRING_SUFFIX = "_FORMAT";
    private static final String AST_PLURALITY_SUFFIX_RESOURCE_NAME = "AST_PLURALITY_SUFFIX";

    // Caches of resource ID to string resource type and resource ID to resource entry name. Resource ID 0 (an invalid resource ID) is
    // prepopulated as INVALID_RESOURCE_ID; entries are otherwise only added by cacheResourceIdFromContext(int) and markFormatAsInvalid.
    private static final ConcurrentMap<Integer, StringResourceType> RESOURCE_ID_TO_TYPE_CACHE;
    private static final ConcurrentMap<Integer, String> RESOURCE_ID_TO_NAMES_CACHE;
    static {
        RESOURCE_ID_TO_TYPE_CACHE = Maps.newConcurrentMap();
        RESOURCE_ID_TO_NAMES_CACHE = Maps.newConcurrentMap();
        // Resource ID 0 is never looked up in Resources. It has a type but no cached name, so
        // every lookup for it returns null.
        RESOURCE_ID_TO_TYPE_CACHE.putIfAbsent(0, StringResourceType.INVALID_RESOURCE_ID);
    }

    /**
     * These name the boolean argument of getASTResourceEntryName. Prohibiting only logs a warning;
     * the name is still returned.
     */
    static final boolean PROHIBIT_FORMAT_STRING = true;
    static final boolean ALLOW_FORMAT_STRING = false;

    private final Context mContext;

    ResourceBasedStringOverrides(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * Get the string name of the given resource ID, if it has an AIV string name. Returns {@code null} if this resource ID
     * is invalid or does not support overrides. If the string name represents a format string and {@code prohibitFormatString}
     * is set to {@code true}, a warning is logged.
     *
     * @param resId The ID to retrieve the string name for.
     * @param prohibitFormatString true if a warning should be logged for a format string.
     * @return The string name for that resource ID, or {@code null} if it cannot correspond to an AIV string.
     */
    @Nullable
    protected String getASTResourceEntryName(final int resId, final boolean prohibitFormatString) {
        final StringResourceType type = getResourceEntryType(resId);

        final String resourceEntryName = getResourceEntryName(resId);

        // NON_AV_OWNED and AV_INVALID_FORMAT do not support overrides. Once an ID is marked
        // invalid, every later lookup returns null.
        if (resourceEntryName == null || !type.mIsValid || !type.mSupportsOverrides) {
            return null;
        } else {
            if (type.mIsFormat && prohibitFormatString) {
                DLog.warnf("Incorrect API used to query string override for format string: %s. Please use the API variant that contains (*, Object...)", resourceEntryName);
            }
            return resourceEntryName;
        }
    }

    /**
     * Get the string name of the given resource ID and a valid pluralization key, if it has an AIV string name. Returns {@code null}
     * if this resource ID is invalid or does not support overrides. If the string name represents a format string and
     * {@code prohibitFormatString} is set to {@code true}, a warning is logged.
     *
     * @param resId The ID to retrieve the string name for.
     * @param quantity The quantity of the plural.
     * @param prohibitFormatString true if a warning should be logged for a format string.
     * @return The string name for that resource ID with the plurality suffix, or {@code null} if it cannot correspond to an AIV string.
     */
    @Nullable
    protected String getASTResourceEntryName(final int resId, final int quantity, final boolean prohibitFormatString) {
        final String baseResourceEntryName = getASTResourceEntryName(resId, prohibitFormatString);
        if (baseResourceEntryName == null) {
            return null;
        }
        // The suffix is the quantity string of the AST_PLURALITY_SUFFIX plurals resource, so the
        // locale's plural rules choose it for the given quantity.
        return new StringBuilder(baseResourceEntryName).append(getPluralityNameSuffix(quantity)).toString();
    }

    /**
     * Updates the states such that the provided {@link Resources} id is tagged with invalid format string usage.
     *
     * @param resId The {@link Resources} id to mark as tagged with invalid format string usage.
     */
    protected void markFormatAsInvalid(final int resId) {
        // The name must be read before the type is overwritten. Afterwards getASTResourceEntryName
        // returns null, and the metric would end in "null". ALLOW_FORMAT_STRING keeps this lookup
        // from logging a warning.
        final String metricName = String.format("Localization:StringOverrideError:InvalidFormat:%s", getASTResourceEntryName(resId, ALLOW_FORMAT_STRING));
        Profiler.incrementCounter(metricName);
        // Cache the state of the format entry as invalid.
        RESOURCE_ID_TO_TYPE_CACHE.put(resId, StringResourceType.AV_INVALID_FORMAT);
    }

    /**
     * Updates the states such that the provided {@link Resources} id with the provided quantity plurality value is tagged with invalid format string
     * usage.
     *
     * @param resId The {@link Resources} id to mark as tagged with invalid format string usage.
     * @param quantity The quantity plular string to tag.
     */
    protected void markFormatAsInvalid(final int resId, final int quantity) {
        final String metricName = String.format("Localization:StringOverrideError:InvalidFormat:%s", getASTResourceEntryName(resId, quantity, ALLOW_FORMAT_STRING));
        Profiler.incrementCounter(metricName);
        // Cache the state of the format entry as invalid.
        RESOURCE_ID_TO_TYPE_CACHE.put(resId, StringResourceType.AV_INVALID_FORMAT);
    }

    @Nullable
    private String getResourceEntryName(final int resId) {
        // as an optimization, cache for performance results of Resources#getResourceEntryName
        if (RESOURCE_ID_TO_TYPE_CACHE.get(resId) == null) {
            cacheResourceIdFromContext(resId);
        }

        return RESOURCE_ID_TO_NAMES_CACHE.get(resId);
    }

    @Nonnull
    private StringResourceType getResourceEntryType(final int resId) {
        // as an optimization, cache for performance results of Resources#getResourceEntryName
        if (RESOURCE_ID_TO_TYPE_CACHE.get(resId) == null) {
            cacheResourceIdFromContext(resId);
        }

        // Non-null here, because every path through cacheResourceIdFromContext stores a type for
        // the ID.
        return RESOURCE_ID_TO_TYPE_CACHE.get(resId);
    }

    /**
     * Concurrent callers may both compute the entry; putIfAbsent keeps whichever arrived first.
     * The name is stored before the type, so a reader that finds the type also finds the name.
     */
    private void cacheResourceIdFromContext(final int resId) {

        final Integer resIdInteger = Integer.valueOf(resId);
        String resourceEntryName;
        try {
            resourceEntryName = mContext.getResources().getResourceEntryName(resId);
        } catch (final Resources.NotFoundException e) {
            // Only the type is cached, so this ID returns null from then on without querying
            // Resources again.
            RESOURCE_ID_TO_TYPE_CACHE.putIfAbsent(resIdInteger, StringResourceType.INVALID_RESOURCE_ID);
            return;
        }

        final StringResourceType type;
        // For example, "AV_MOBILE_ANDROID_PLAY_FORMAT" is AV_OWNED_FORMAT,
        // "AV_MOBILE_ANDROID_PLAY" is AV_OWNED, and "app_name" is NON_AV_OWNED.
        if (resourceEntryName.startsWith(AIV_STRING_NAME_PREFIX)) {

            type = resourceEntryName.endsWith(AIV_FORMAT_STRING_SUFFIX)
                    ? StringResourceType.AV_OWNED_FORMAT
                    : StringResourceType.AV_OWNED;
        } else {
            type = StringResourceType.NON_AV_OWNED;
        }

        RESOURCE_ID_TO_NAMES_CACHE.putIfAbsent(resIdInteger, resourceEntryName);
        RESOURCE_ID_TO_TYPE_CACHE.putIfAbsent(resIdInteger, type);
    }

    private String getPluralityNameSuffix(final int quantity) {
        final Resources res = mContext.getResources();
        // The identifier is looked up on every call. getIdentifier returns 0 when the resource is
        // missing, and getQuantityString then throws Resources.NotFoundException.
        final int pluralityNameSuffixId = res.getIdentifier(
                AST_PLURALITY_SUFFIX_RESOURCE_NAME,
                "plurals",
                mContext.getPackageName());

        return res.getQuantityString(pluralityNameSuffixId, quantity);
    }

    /**
     * Keep track of the following properties of a string resource:
     * <ul>
     *     <li>does it have a name and a resId? if not, it is not valid.
     *     <li>is it one of ours, and therefore would the service provide an override for it? this is true iff its name starts with "AV_MOBILE_ANDROID".
     *     <li>is it one of ours and a format string? this is true iff its name starts with "AV_MOBILE_ANDROID" and ends with "_FORMAT".
     * </ul>
     *
     * Note that an INVALID_RESOURCE_ID resource is also NOT AVOwned.
     */
    private enum StringResourceType {
        /**
         * Flags are, in order: isValid, supportsOverrides, isFormat.
         */
        AV_OWNED(true, true, false),
        AV_OWNED_FORMAT(true, true, true),
        NON_AV_OWNED(true, false, false),
        INVALID_RESOURCE_ID(false, false, false),
        /** Marks this format string state as an invalid string format. */
        AV_INVALID_FORMAT(true, false, true);

        private final boolean mIsValid;
        private final boolean mSupportsOverrides;
        private final boolean mIsFormat;

        private StringResourceType(final boolean isValid, final boolean supportsOverrides, final boolean isFormat) {
            this.mIsValid = isValid;
            this.mSupportsOverrides = supportsOverrides;
            this.mIsFormat = isFormat;
        }
    }
}
