package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.webkit.URLUtil;

import com.amazon.avod.core.Framework;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Debug config that will control how the service call responses will be handled.
 */
public class ServiceDebugConfig extends ConfigBase {
    private static final String NAMESPACE = "ServiceDebugConfig";

    /**
     * Set of service API paths that support server side overrides.
     */
    public static final ImmutableSet<String> SUPPORTED_APIS = ImmutableSet.of(
            "/cdp/discovery/AddTitleToList",
            "/cdp/discovery/GetListContents",
            "/cdp/discovery/RemoveTitleFromList",
            "/cdp/catalog/GetCustomerReviews",
            "/cdp/discovery/NextUp",
            "/cdp/library/Purchase",
            "/cdp/devices/GetDevices",
            "/cdp/usage/GetServerConfig",
            "/swift/page/xray",
            "/cdp/usage/v2/GetAppStartupConfig",
            "/cdp/catalog/GetPlaybackResources",
            "/swift/searchsuggestions",
            "/cdp/mobile/downloads/sync/v1");

    private final ConfigurationValue<Boolean> mShouldWriteServerResponseToDisk;
    private final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverride;
    private final ConfigurationValue<Boolean> mShouldWriteServerResponseToDiskUser;
    private final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverrideUser;
    private final ImmutableMap<String, ConfigurationValue<String>> mServerApiSpecificOverrides;

    private static final class SingletonHolder {
        public static final ServiceDebugConfig INSTANCE = new ServiceDebugConfig();
    }

    /**
     * Get the singleton instance of {@code ServiceDebugConfig}
     */
    public static ServiceDebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ServiceDebugConfig() {
        super(NAMESPACE);

        mShouldWriteServerResponseToDisk = newBooleanConfigValue(
                "shouldWriteServerResponseToDisk", false, ConfigType.SERVER);
        mShouldUseServerApiSpecificOverride = newBooleanConfigValue(
                "shouldUseServerApiSpecificOverride", false, ConfigType.SERVER);
        mShouldWriteServerResponseToDiskUser = newBooleanConfigValue(
                "shouldWriteServerResponseToDiskUser", false, ConfigType.INTERNAL);
        mShouldUseServerApiSpecificOverrideUser = newBooleanConfigValue(
                "shouldUseServerApiSpecificOverride", false, ConfigType.INTERNAL);

        // Each supported path gets its own override value keyed as path plus "_Override", for
        // example "/cdp/devices/GetDevices_Override". The empty default fails the network-URL
        // check, so no override applies until one is set.
        final ImmutableMap.Builder<String, ConfigurationValue<String>> builder =
                ImmutableMap.builder();
        for (final String apiPath : SUPPORTED_APIS) {
            final ConfigurationValue<String> configurationValue =
                    newStringConfigValue(apiPath + "_Override", "", ConfigType.INTERNAL);
            builder.put(apiPath, configurationValue);
        }

        // The map is fixed at construction, so paths outside SUPPORTED_APIS never get an override
        // value.
        mServerApiSpecificOverrides = builder.build();
    }

    /**
     * Flag indicating whether we should write server response to disk instead of having the
     * client process the responses.
     * @return true if responses should be written to disk, false otherwise.
     */
    public boolean shouldWriteServerResponseToDisk() {
        // Either the server flag or the user flag enables this. Unlike the API override flags, it
        // is not gated on debug configuration.
        return mShouldWriteServerResponseToDisk.getValue() ||
                mShouldWriteServerResponseToDiskUser.getValue();
    }

    /**
     * Flag indicating whether server API specific overrides should be used.
     * @return flag indicating the status of use server api specific configurations.
     */
    public boolean shouldUseServerApiSpecificOverride() {
        // Requires debug configuration plus either the server flag or the user flag.
        return Framework.isDebugConfigurationEnabled() && (
                mShouldUseServerApiSpecificOverride.getValue() ||
                mShouldUseServerApiSpecificOverrideUser.getValue());
    }

    /**
     * @param apiPath API path
     * @return The server side URL override to be used. Absent if debug mode is disabled, the API
     * is not supported or the configured value is not a network URL.
     */
    public Optional<String> getServerApiSpecificOverride(@Nonnull final String apiPath) {
        if (!Framework.isDebugConfigurationEnabled()) {
            return Optional.absent();
        }

        // Matching is by exact string on the path, with no normalization.
        if (!mServerApiSpecificOverrides.containsKey(apiPath)) {
            return Optional.absent();
        }

        // get cannot return null here because containsKey was checked above.
        final String overridePath = mServerApiSpecificOverrides.get(apiPath).getValue();
        // isNetworkUrl accepts only http and https URLs, so the empty default and other schemes
        // yield absent.
        if (!URLUtil.isNetworkUrl(overridePath)) {
            return Optional.absent();
        }

        return Optional.of(overridePath);
    }

    /**
     * Sets a flag that will tell the client to write server responses to disk instead of
     * actually handling them.
     * @param shouldWrite true if should write server responses to disk, false otherwise.
     */
    public void setShouldWriteServerResponseToDisk(final boolean shouldWrite) {
        // Only the user flag changes. The server flag can still force writing on through the OR in
        // the getter.
        mShouldWriteServerResponseToDiskUser.updateValue(shouldWrite);
    }

    /**
     * Flag indicating whether we should use Server side API level overrides.
     * @param shouldOverride true if Server side overrides configured are used. False otherwise
     */
    public void setUseServerApiSpecificOverride(final boolean shouldOverride) {
        // Only the user flag changes. The server flag can still enable overrides through the OR in
        // the getter.
        mShouldUseServerApiSpecificOverrideUser.updateValue(shouldOverride);
    }

    /**
     * Sets a Server side Override for the API path specified.
     * @param apiPath API path
     * @param apiServerOverridePath A complete URL path to be used instead of Server side provided
     */
    public void setServerApiSpecificOverride(@Nonnull final String apiPath,
                                             @Nullable final  String apiServerOverridePath) {
        // An unsupported path is ignored silently, with no error.
        if (!mServerApiSpecificOverrides.containsKey(apiPath)) {
            return;
        }

        // A value that is not a network URL is ignored silently and the previous override stays.
        // An override therefore cannot be cleared to empty through this method.
        if (!URLUtil.isNetworkUrl(apiServerOverridePath)) {
            return;
        }

        mServerApiSpecificOverrides.get(apiPath).updateValue(apiServerOverridePath);
    }
}
