package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The config object for a consumer who wants to specify model, manufacturer based
 * whitelist/blacklist/availability values.
 *
 * Format for a model entry is manufacturer and model delimited by a space.
 *
 * In this way, we then prioritize by the order of modelBlacklists, then modelWhitelists,
 * then manufacturerBlacklist, then manufacturerWhiteList and finally fallback to the default
 * value that is passed into the constructor of this class upon calling "isAvailableForDevice"
 */
public class WhitelistBlacklistAvailabilityConfig extends MediaConfigBase {

    /**
     * Protected so that subclasses can build their own keys on the same prefix.
     */
    protected final String mPrefix;
    private final ConfigurationValue<Set<String>> mModelBlacklist;
    private final ConfigurationValue<Set<String>> mModelWhitelist;
    private final ConfigurationValue<Set<String>> mManufacturerBlacklist;
    private final ConfigurationValue<Set<String>> mManufacturerWhitelist;
    private final ConfigurationValue<Boolean> mDeviceTypeDefaultAvailability;

    /**
     * This constructor creates a config object whose prefix is specified by the passed in value
     * of prefix.
     *
     * It also creates a default value of this config object whose value is specified by
     * defaultAvailability
     * @param defaultAvailability default value for this value
     */
    public WhitelistBlacklistAvailabilityConfig(@Nonnull final String prefix, final boolean defaultAvailability) {
        mPrefix = Preconditions.checkNotNull(prefix, "prefix");
        // Each list key is prefix plus a suffix, so prefix "feat" reads "feat_modelBlacklist". All
        // four lists default to empty, so a list that is not set never matches.
        mModelBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelBlacklist",
                new String[0]);
        mModelWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelWhitelist",
                new String[0]);
        mManufacturerBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerBlacklist",
            new String[0]);
        mManufacturerWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerWhitelist",
            new String[0]);
        // The bare prefix key holds the fallback availability, which is used only when the device
        // is in none of the lists.
        mDeviceTypeDefaultAvailability = newBooleanConfigValue(prefix, defaultAvailability);
    }

    /**
     * Parses the configuration settings to find out if feature is available for the current device.
     *
     * The algorithm is to check whether the blacklists or whitelists contain the current device,
     * and otherwise use mDeviceTypeDefaultAvailability config to determine the result.
     *
     * @param deviceIdentity the device identity of this device
     * @return true if the device is available, and false otherwise.
     */
    public boolean isAvailableForDevice(@Nonnull final DeviceIdentity deviceIdentity) {
        // Listing is decided from android.os.Build values, which are read inside
        // isWhiteOrBlackListed.
        final ListingResult listingResult = isWhiteOrBlackListed(mModelBlacklist,
                mModelWhitelist, mManufacturerBlacklist, mManufacturerWhitelist);

        if (listingResult == ListingResult.BLACK_LISTED) {
            return false;
        } else if (listingResult == ListingResult.WHITE_LISTED) {
            return true;
        } else {
            if (mDeviceTypeDefaultAvailability.getValue()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Determines whether given the lists of strings, the current device is either white
     * or black listed or not. A device is given by the concatenation of manufacturer name
     * and model name. Black list takes precedency over white list. And model takes precedence
     * over manufacturer.
     *
     * i.e Check current device's manufacturer against the manufacturer blacklist, and if successful
     * return black listed. Otherwise, check current device's manufacturer against the
     * manufacturer whitelist, and if successful, return white listed.
     *
     * @param modelBlacklist the black list of models
     * @param modelWhitelist the white list of models
     * @param manufacturerBlacklist the black list of manufacturers
     * @param manufacturerWhitelist the white list of manufacturers
     * @return BLACK_LISTED if the current device is black listed, WHITE_LISTED if it is white listed,
     * NOT_LISTED otherwise
     */
    @VisibleForTesting
    static ListingResult
    isWhiteOrBlackListed(@Nonnull final ConfigurationValue<Set<String>> modelBlacklist,
            @Nonnull final ConfigurationValue<Set<String>> modelWhitelist,
            @Nonnull final ConfigurationValue<Set<String>> manufacturerBlacklist,
            @Nonnull final ConfigurationValue<Set<String>> manufacturerWhitelist) {
        final String manufacturer = android.os.Build.MANUFACTURER;
        // Model entries must use this exact form, manufacturer, one space, then model. With
        // MANUFACTURER "Maker" and MODEL "M1", the entry to match is "Maker M1".
        final String manufacturerModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

        // The precedence order is: model blacklist > model whitelist > manufacturer blacklist
        // > manufacturer whitelist
        if (fuzzyContains(modelBlacklist, manufacturerModel)) {
            return ListingResult.BLACK_LISTED;
        } else if (fuzzyContains(modelWhitelist, manufacturerModel)) {
            return ListingResult.WHITE_LISTED;
        } else if (fuzzyContains(manufacturerBlacklist, manufacturer)) {
            return ListingResult.BLACK_LISTED;
        } else if (fuzzyContains(manufacturerWhitelist, manufacturer)) {
            return ListingResult.WHITE_LISTED;
        } else {
            return ListingResult.NOT_LISTED;
        }
    }

    /**
     * This method performs a string match for the given input. It does not check for case
     * and ignores trailing and leading whitespaces of the set entries.
     * @param stringSet string set where we search for input
     * @param input String value to be searched for in the set
     * @return true if the stringSet contains the input, false otherwise
     */
    @VisibleForTesting
    static boolean fuzzyContains (@Nonnull final ConfigurationValue<Set<String>> stringSet,
            @Nonnull final String input) {
        // Only the set entries are trimmed, while input is compared as given. Case is ignored, so
        // " maker m1 " matches "Maker M1". An empty set always gives false.
        for (final String string : stringSet.getValue()) {
            if (input.equalsIgnoreCase(string.trim())) {
                return true;
            }
        }
        return false;
    }

    enum ListingResult {
        /** Item is in a white list. */
        WHITE_LISTED,

        /** Item is in a black list. */
        BLACK_LISTED,

        /** Item is not in the white or black list. */
        NOT_LISTED
    }
}
