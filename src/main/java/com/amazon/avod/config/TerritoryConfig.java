/*
 * Builds the service, edge-cache, terminator and website URLs for the current territory from
 * server-backed configuration values, filling gaps with built-in defaults. The four global
 * affinity and edge-cache URLs are computed once by memoized suppliers from an AffinityUrl
 * identifier plus a fixed domain suffix, and are passed as defaults to the configured values. A
 * shared fallback flag, flipped by rotateHost, makes every "WithFallback" getter and the affinity
 * and edge-cache getters return the configured fallback host instead.
 * UrlOverrideConfigurationValue instances created here resolve override paths against the video
 * website or Prime signup base values.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.identity.AffinityUrl;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Configuration for events specific to a given region / territory.
 *
 * <p>Note that most of these are defined as optional and not default suppliers,
 * since it should be the caller's responsibility to handle non-present values.</p>
 */
public class TerritoryConfig extends ConfigBase {
    /**
     * The config name used to create an instance of TerritoryConfig.
     */
    private static final String TERRITORY_CONFIG_NAME = "aiv.Territory";

    /**
     * Used to separate location features in remote configuration value names.
     */
    private static final String PERIOD_DELIMITER = ".";

    /**
     * Protocol used to construct URLs.
     */
    private static final String PROTOCOL = "https://";

    /**
     * Default domain suffix to be used in creating affinity hostnames.
     */
    public static final String DEFAULT_DOMAIN_SUFFIX = "api.amazonvideo.com";

    /**
     * Default domain suffix to be used in creating edge cache hostnames.
     */
    public static final String DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX = "ec.api.amazonvideo.com";

    /**
     * Default, non-localized website to be used when there is no corresponding
     * ConfigurationValue set.
     */
    private static final URL DEFAULT_VIDEO_WEBSITE_URL =
            URLUtils.createUrlOrThrow("https://www.amazon.com");

    /**
     * Default fallback host.
     */
    private static final URL DEFAULT_FALLBACK_URL =
            URLUtils.createUrlOrThrow("https://atv-ext.amazon.com");

    /*
     * Get an instance of this config.
     */
    public static TerritoryConfig getInstance() {
        // The holder class is loaded on the first call, so the single instance is created lazily,
        // and the JVM's class initialization makes that creation thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Config key deciding whether the manufacturer and model are hashed.
     */
    static final String HASH_MANUFACTURER_AND_MODEL = "hashManufacturerAndModel";

    /**
     * Suppliers.memoize runs the inner supplier on the first get() only and caches the URL, so
     * hashManufacturerAndModel is read once and later changes to that setting don't alter this URL
     * for the life of the instance.
     */
    private final Supplier<URL> mGlobalAffinityUrlSupplier =
            Suppliers.memoize(new GlobalAffinityUrlSupplier());

    private final Supplier<URL> mGlobalCloudfrontAffinityUrlSupplier =
            Suppliers.memoize(new GlobalCloudfrontAffinityUrlSupplier());

    private final Supplier<URL> mGlobalEdgeCacheCompliantUrlSupplier =
            Suppliers.memoize(new GlobalEdgeCacheCompliantUrlSupplier());

    private final Supplier<URL> mGlobalCloudfrontEdgeCacheCompliantUrlSupplier =
            Suppliers.memoize(new GlobalCloudfrontEdgeCacheCompliantUrlSupplier());

    private final Function<String, URL> mTerminatorUrlFunction = new TerminatorUrlFunction();

    /**
     * Only terminator URLs use this configurable suffix; the four global suppliers always append
     * the DEFAULT_DOMAIN_SUFFIX or DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX constants.
     */
    private final ConfigurationValue<String> mBaseDomainSuffix = newStringConfigValue(
            "customerConfig_baseUrl", DEFAULT_DOMAIN_SUFFIX, ConfigType.SERVER);

    /**
     * The null default means an unset value yields the memoized global affinity URL, which
     * getAffinityUrl passes as the fallback argument.
     */
    private final ConfigurationValue<URL> mAffinityUrl = newUrlConfigValue(
            "customerConfig_affinityUrl", null, ConfigType.SERVER);

    private final ConfigurationValue<URL> mEdgeCacheCompliantUrl = newUrlConfigValue(
            "customerConfig_edgeCacheCompliantUrl", null, ConfigType.SERVER);

    private final ConfigurationValue<URL> mBaseVideoWebsiteUrl = newUrlConfigValue(
            "territoryConfig_defaultVideoWebsite", DEFAULT_VIDEO_WEBSITE_URL, ConfigType.SERVER);

    /**
     * The null default makes getBasePrimeSignupUrl return an absent Optional until the server
     * supplies a value.
     */
    private final ConfigurationValue<URL> mBasePrimeSignupUrl =
            newUrlConfigValue("territoryConfig_primeSignupBaseUrl", null, ConfigType.SERVER);

    private final ConfigurationValue<String> mPreferredLanguage = newStringConfigValue(
            "customerConfig_locale_preferredLanguage", null, ConfigType.SERVER);

    private final ConfigurationValue<String> mUxLocale = newStringConfigValue(
            "customerConfig_locale_uxLocale", null, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mHashManufacturerAndModel = newBooleanConfigValue(
            HASH_MANUFACTURER_AND_MODEL, true, ConfigType.SERVER);

    private final ConfigurationValue<String> mDefaultPrimeMarketplace = newStringConfigValue(
            "territoryConfig_defaultPrimeMarketplace", null, ConfigType.SERVER);

    private final ConfigurationValue<URL> mFallbackUrl = newUrlConfigValue(
            "customerConfig_fallbackUrl", DEFAULT_FALLBACK_URL, ConfigType.SERVER);

    /*
     * Use getInstance() rather than instantiating this class directly.
     */
    /* package */ TerritoryConfig() {
        super(TERRITORY_CONFIG_NAME);
    }

    @Nonnull
    public String getDomainSuffix() {
        return mBaseDomainSuffix.getValue();
    }

    /**
     * Toggled only by rotateHost; while true, the affinity, edge-cache and global "WithFallback"
     * getters all return mFallbackUrl.
     */
    private boolean mShouldUseFallbackUrl = false;

    @Nonnull
    public URL getAffinityUrl() {
        // The memoized global URL is evaluated on every call, even when a configured affinity URL
        // exists, because it is the argument to getValue.
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mAffinityUrl.getValue(mGlobalAffinityUrlSupplier.get());
    }

    @Nonnull
    public URL getTerminatorUrl(@Nonnull final String terminatorDomain) {
        return mTerminatorUrlFunction.apply(terminatorDomain);
    }

    @Nonnull
    public URL getEdgeCacheCompliantUrl() {
        final URL url =
                mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mEdgeCacheCompliantUrl.getValue(
                        mGlobalEdgeCacheCompliantUrlSupplier.get());
        // The chosen URL is kept only if the experiment manager recognizes it as an edge-cache
        // host; otherwise the plain affinity URL is returned, so in fallback mode a non-edge-cache
        // fallback host still resolves to the fallback host through getAffinityUrl.
        final boolean isEcUrl =
                EndPointExperimentManager.getInstance().isEdgeCacheUrl(url.toString());
        return isEcUrl ? url : getAffinityUrl();
    }

    /**
     * Unlike getAffinityUrl, this ignores customerConfig_affinityUrl and returns the computed
     * global host, which lets callers compare a failing host with the built-in one.
     */
    public URL getGlobalAffinityUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalAffinityUrlSupplier.get();
    }

    public URL getGlobalCloudfrontAffinityUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalCloudfrontAffinityUrlSupplier.get();
    }

    public URL getGlobalEdgeCacheCompliantUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalEdgeCacheCompliantUrlSupplier.get();
    }

    public URL getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalCloudfrontEdgeCacheCompliantUrlSupplier.get();
    }

    public URL getFallbackUrl() {
        return mFallbackUrl.getValue();
    }

    @Nonnull
    public URL getBaseVideoWebsiteUrl() {
        return mBaseVideoWebsiteUrl.getValue();
    }

    @Nonnull
    public Optional<URL> getBasePrimeSignupUrl() {
        return Optional.fromNullable(mBasePrimeSignupUrl.getValue());
    }

    @Nonnull
    public Optional<String> getPreferredLanguage() {
        return Optional.fromNullable(mPreferredLanguage.getValue());
    }

    @Nonnull
    public Optional<String> getUxLocale() {
        return Optional.fromNullable(mUxLocale.getValue());
    }

    @Nonnull
    public boolean hashManufacturerAndModel() {
        return mHashManufacturerAndModel.getValue();
    }

    /**
     * Returns absent when the server hasn't set a default Prime marketplace, since the local
     * default is null.
     */
    @Nonnull
    public Optional<String> getDefaultPrimeMarketplace() {
        return Optional.fromNullable(mDefaultPrimeMarketplace.getValue());
    }

    /**
     * Constructs a {@link UrlOverrideConfigurationValue} using this {@link TerritoryConfig}'s
     * base video website {@link ConfigurationValue} and a new {@link ConfigurationValue} with the
     * given override key / default value pair. See {@link UrlOverrideConfigurationValue} for more
     * details.
     */
    @Nonnull
    public UrlOverrideConfigurationValue newVideoWebsiteBasedUrl(@Nonnull final String key,
                                                                 @Nonnull final String defaultValue,
                                                                 @Nonnull final ConfigType configType) {
        // The override default must be non-null because UrlOverrideConfigurationValue resolves
        // both defaults at construction and throws IllegalArgumentException when they don't form a
        // valid URL; with this base's non-null default, the pair must resolve to a non-null
        // default URL.
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        final ConfigurationValue<String> overrideConfigValue = newStringConfigValue(key, defaultValue, configType);
        return new UrlOverrideConfigurationValue(mBaseVideoWebsiteUrl, overrideConfigValue);
    }

    /**
     * Constructs a {@link UrlOverrideConfigurationValue} using this {@link TerritoryConfig}'s
     * base Prime signup {@link ConfigurationValue} and a new {@link ConfigurationValue} with the
     * given override key / default value pair. See {@link UrlOverrideConfigurationValue} for more
     * details.
     */
    @Nonnull
    public UrlOverrideConfigurationValue newPrimeSignupBasedUrl(@Nonnull final String key,
            @Nonnull final String defaultValue,
            @Nonnull final ConfigType configType) {
        // The base Prime signup value has a null default, so the default URL here depends on
        // resolving the override default alone.
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        final ConfigurationValue<String> overrideConfigValue = newStringConfigValue(key, defaultValue, configType);
        return new UrlOverrideConfigurationValue(mBasePrimeSignupUrl, overrideConfigValue);
    }

    private class GlobalAffinityUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            return URLUtils.createUrlOrThrow(
                    PROTOCOL + new AffinityUrl(hashManufacturerAndModel())
                            .getAffinityIdentifier() + PERIOD_DELIMITER + DEFAULT_DOMAIN_SUFFIX);
        }
    }

    private class GlobalCloudfrontAffinityUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            return URLUtils.createUrlOrThrow(
                    PROTOCOL + new AffinityUrl(hashManufacturerAndModel())
                            .getAffinityIdentifier() + PERIOD_DELIMITER + DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX);
        }
    }

    private class GlobalEdgeCacheCompliantUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            // Uses the simplified identifier rather than the affinity identifier, with the same
            // suffix choice as the affinity supplier above.
            return URLUtils.createUrlOrThrow(
                    PROTOCOL + new AffinityUrl(hashManufacturerAndModel())
                            .getSimplifiedIdentifier() + PERIOD_DELIMITER + DEFAULT_DOMAIN_SUFFIX);
        }
    }

    private class GlobalCloudfrontEdgeCacheCompliantUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            return URLUtils.createUrlOrThrow(
                    PROTOCOL + new AffinityUrl(hashManufacturerAndModel())
                            .getSimplifiedIdentifier() + PERIOD_DELIMITER + DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX);
        }
    }

    private class TerminatorUrlFunction implements Function<String, URL> {
        @Override
        public URL apply(final String terminatorDomain) {
            // Reads getDomainSuffix on each call, so a server change to customerConfig_baseUrl
            // takes effect for the next terminator URL.
            return URLUtils.createUrlOrThrow(PROTOCOL + terminatorDomain
                    + PERIOD_DELIMITER + getDomainSuffix());
        }
    }

    /**
     * Flips the flag rather than setting it, so a second rotation returns every affected getter to
     * the configured or global hosts; the log line shows the host now returned by getAffinityUrl.
     */
    void rotateHost() {
        mShouldUseFallbackUrl = !mShouldUseFallbackUrl;
        DLog.warnf("Overriding TerritoryConfig.getAffinityUrl to use a different host, new host is %s",
                getAffinityUrl().getHost());
    }

    private static class SingletonHolder {
        private static final TerritoryConfig INSTANCE = new TerritoryConfig();
    }
}
