package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.core.Framework;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config values related to the HTTP Client.
 */
public class HttpClientConfig extends ConfigBase {
    private final TerritoryConfig mTerritoryConfig;
    private final ConfigurationValue<Long> mConnectivityTimeout;
    private final ConfigurationValue<Long> mConnectionTimeout;
    private final ConfigurationValue<Long> mSocketTimeout;
    private final ConfigurationValue<Boolean> mEnableDiskCache;
    private final ConfigurationValue<Boolean> mEnableMemoryCache;
    private final ConfigurationValue<Integer> mMaxDownloadRetry;
    private final ConfigurationValue<Integer> mMaxRequestRetryAttempts;
    private final ConfigurationValue<Long> mMaxRequestRetryDuration;
    private final ConfigurationValue<Long> mBaseRequestRetryIntervalBackoff;
    private final ConfigurationValue<Long> mRequestRetryJitterBackoff;
    private final ConfigurationValue<String> mServiceEndpointUrlOverride;
    private final ConfigurationValue<Boolean> mEnableRequestResponseLogging;
    private final ConfigurationValue<Boolean> mEnableLatestManifestLogging;
    private final ConfigurationValue<Boolean> mEnableSoftwareVersionHeader;
    private final ConfigurationValue<String> mSoftwareVersionHeaderKey;
    private final ConfigurationValue<Boolean> mAlwaysUseEdgeCacheCompliantServiceUrl;
    private final ConfigurationValue<String> mFallbackUserAgent;
    private final ConfigurationValue<Boolean> mShouldUseHostHeader;

    /**
     * The holder class is initialized on the first getInstance call. JVM class initialization then
     * builds the instance exactly once across threads, reading the TerritoryConfig singleton at
     * that moment.
     */
    private static class SingletonHolder {
        private static final HttpClientConfig INSTANCE = new HttpClientConfig(TerritoryConfig.getInstance());
    }

    /**
     * Get singleton.
     * @return singleton instance
     */
    public static HttpClientConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private, so code in this package can supply its own TerritoryConfig. Everyone else
     * goes through getInstance.
     */
    HttpClientConfig(@Nonnull final TerritoryConfig territoryConfig) {
        super("aiv.clientConfig");
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");

        // Timeouts are stored in milliseconds: 5 s = 5000, 7 s = 7000, 15 s = 15000.
        mConnectivityTimeout = newLongConfigValue("ConnectivityTimeout", TimeUnit.SECONDS.toMillis(5),
                ConfigType.SERVER);
        mConnectionTimeout = newLongConfigValue("ConnectionTimeout", TimeUnit.SECONDS.toMillis(7),
                ConfigType.SERVER);
        mSocketTimeout = newLongConfigValue("SocketTimeout", TimeUnit.SECONDS.toMillis(15),
                ConfigType.SERVER);
        mEnableDiskCache = newBooleanConfigValue("enableDiskCacheForHttpCallsKey", true, ConfigType.SERVER);
        mEnableMemoryCache = newBooleanConfigValue("enableMemoryCacheForHttpCallsKey", true, ConfigType.SERVER);
        mMaxDownloadRetry = newIntConfigValue("MaxDownloadRetry", 10, ConfigType.SERVER);
        // Retries are capped two ways: by attempt count (default 2) and by total duration (default
        // 30 s = 30000 ms).
        mMaxRequestRetryAttempts = newIntConfigValue("maxRequestRetryAttempts", 2, ConfigType.SERVER);
        mMaxRequestRetryDuration = newLongConfigValue("maxRequestRetryDuration", TimeUnit.SECONDS.toMillis(30),
                ConfigType.SERVER);
        mBaseRequestRetryIntervalBackoff = newLongConfigValue("requestRetryBaseIntervalBackoff", 500,
                ConfigType.SERVER);
        mRequestRetryJitterBackoff = newLongConfigValue("requestRetryJitterBackoff", 200, ConfigType.SERVER);
        // A null default means no override; the URL getters then fall through to the territory
        // URLs.
        mServiceEndpointUrlOverride = newStringConfigValue("serviceEndpointUrlOverride", null,
                ConfigType.INTERNAL);
        mEnableRequestResponseLogging = newBooleanConfigValue("enableRequestResponseLogging", false,
                ConfigType.INTERNAL);
        mEnableLatestManifestLogging = newBooleanConfigValue("enableLatestManifestLogging", false,
                ConfigType.INTERNAL);
        mEnableSoftwareVersionHeader = newBooleanConfigValue("enableSoftwareVersionHeader", true, ConfigType.SERVER);
        mSoftwareVersionHeaderKey = newStringConfigValue("softwareVersionHeaderKey", "softwareVersion",
                ConfigType.SERVER);
        mAlwaysUseEdgeCacheCompliantServiceUrl = newBooleanConfigValue(
                "Http_AlwaysUseEdgeCacheCompliantServiceUrl", true, ConfigType.SERVER);
        mFallbackUserAgent = newStringConfigValue("fallbackUserAgent", "AivAndroidPlayer/1.0 (AndroidDevice)",
                ConfigType.SERVER);
        mShouldUseHostHeader = newBooleanConfigValue("shouldUseHostHeader", true, ConfigType.SERVER);
    }
    
    /** Set the service endpoint override URL.
     * @param url URL for service endpoint override
     */
    public void setServiceEndpointUrlOverride(final @Nullable String url) {
        DLog.logf("Setting service override url to %s", url);
        mServiceEndpointUrlOverride.updateValue(url);
    }
    
    /** Enable/disable request/response logging.
     * @param enable if true will enable request/response logging, otherwise disable
     */
    public void setEnableRequestResponseLogging(final boolean enable) {
        DLog.logf("Setting request/response logging to %b", enable);
        mEnableRequestResponseLogging.updateValue(enable);
    }

    /** Enable/disable latest manifest logging.
     * @param enable if true will enable latest manifest logging, otherwise disable
     */
    public void setEnableLatestManifestLogging(final boolean enable) {
        DLog.logf("Setting latest Manifest logging to %b", enable);
        mEnableLatestManifestLogging.updateValue(enable);
    }

    /**
     * Get the URL for service calls.
     * 
     * Use the configured (override) URL for service calls, if debug
     * mode enabled.
     * 
     * If no (override) URL is configured, the URL will be the one
     * returned by getServiceCallUrlIgnoreOverride().
     *   
     * @return URL for service calls taking debug mode into account
     */
    @Nonnull
    public String getServiceCallUrl() {
        // The override is honoured only when debug configuration is enabled. Otherwise a stored
        // override is ignored even if set.
        if (Framework.isDebugConfigurationEnabled()) {
            final String overriddenUrl = getServiceEndpointUrlOverride();

            // Only null counts as unset. An empty string is not null and would be returned as the
            // URL.
            if (overriddenUrl != null) {
                return overriddenUrl;
            }
        }

        return getServiceCallUrlIgnoreOverride();
    }

    /**
     * Get the Edge Cache Compliant URL for service calls.
     * 
     * If debug mode is enabled and an override URL is configured, the
     * override is returned; otherwise the Edge Cache Compliant
     * URL for the territory will be returned.
     * 
     * @return URL for service calls
     */
    @Nonnull
    public String getEdgeCacheCompliantServiceCallUrl() {
        if (Framework.isDebugConfigurationEnabled()) {
            final String overriddenUrl = getServiceEndpointUrlOverride();

            if (overriddenUrl != null) {
                return overriddenUrl;
            }
        }

        return mTerritoryConfig.getEdgeCacheCompliantUrl().toString();
    }

    /**
     * Get the URL for service calls to a specific terminator.
     * 
     * @param terminatorId ID such as "na-cdp-na" or "eu-cdp-ww"
     * @return URL for service calls
     */
    @Nonnull
    public String getTerminatorServiceCallUrl(final @Nonnull String terminatorId) {
        // A null terminatorId fails fast with a NullPointerException naming the argument.
        Preconditions.checkNotNull(terminatorId, "terminatorId");

        return mTerritoryConfig.getTerminatorUrl(terminatorId).toString();
    }

    /**
     * Should Edge Cache Compliant (ECC) requests be used for the Service Host?
     * @return true if ECC requests should be used
     */
    public boolean shouldAlwaysUseEdgeCacheCompliantServiceUrl() {
        return mAlwaysUseEdgeCacheCompliantServiceUrl.getValue();
    }

    /** Get the URL excluding any overrides.
     * @return URL for service calls
     */
    @Nonnull
    public String getServiceCallUrlIgnoreOverride() {
        // The flag defaults to true, so the affinity URL is used only when the server turns the
        // flag off.
        if (mAlwaysUseEdgeCacheCompliantServiceUrl.getValue()) {
            return getEdgeCacheCompliantServiceCallUrl();
        }

        return mTerritoryConfig.getAffinityUrl().toString();
    }

    /**
     * Get the service endpoint override URL.
     * @return the value of the request endpoint override URL, null if not configured
     */
    @Nullable
    public String getServiceEndpointUrlOverride() {
        return mServiceEndpointUrlOverride.getValue();
    }

    /**
     * @return the host of the service.
     */
    @Nonnull
    public String getServiceCallHost() {
        // The host always comes from the territory URLs, never from the override, even in debug
        // mode. It can therefore differ from the host in getServiceCallUrl.
        return mAlwaysUseEdgeCacheCompliantServiceUrl.getValue()
                ? mTerritoryConfig.getEdgeCacheCompliantUrl().getHost() : mTerritoryConfig.getAffinityUrl().getHost();
    }

    /** Check if request/response logging is enabled.
     * @return true if enabled
     */
    public boolean isRequestResponseLoggingEnabled() {
        // Both the debug configuration and the flag are required. Calling the setter alone has no
        // effect outside debug.
        return Framework.isDebugConfigurationEnabled() && mEnableRequestResponseLogging.getValue();
    }

    /** Check if latest manifest logging is enabled.
     * @return true if enabled
     */
    public boolean getEnableLatestManifestLogging() {
        // Unlike request/response logging, this flag is not gated on the debug configuration.
        return mEnableLatestManifestLogging.getValue();
    }

    /** Get connectivity timeout.
     * @return connectivity timeout in milliseconds
     */
    public long getConnectivityTimeout() {
        return mConnectivityTimeout.getValue();
    }

    /** Get socket timeout.
     * @return socket timeout in milliseconds
     */
    public int getSocketTimeout() {
        // The stored long is narrowed to int. The default of 15000 fits, but values above
        // Integer.MAX_VALUE would wrap.
        return mSocketTimeout.getValue().intValue();
    }

    /** Get connection timeout.
     * @return connection timeout in milliseconds
     */
    public int getConnectionTimeout() {
        return mConnectionTimeout.getValue().intValue();
    }

    /** Get maximum number of download retries.
     * @return max download retry
     */
    public int getMaxDownloadRetry() {
        return mMaxDownloadRetry.getValue();
    }

    /**
     * @return True if disk cache should be used for HTTP Calls and false otherwise.
     */
    public boolean enableDiskCacheForHttpCalls() {
        return mEnableDiskCache.getValue();
    }

    /**
     * @return True if memory cache should be used for HTTP Calls and false otherwise.
     */
    public boolean enableMemoryCacheForHttpCalls() {
        return mEnableMemoryCache.getValue();
    }

    /**
     * Gets the maximum number of times an http request will be retried on failure.
     * @return The value of the config.
     */
    public int getMaxRequestRetryAttempts() {
        return mMaxRequestRetryAttempts.getValue();
    }

    /**
     * @return The maximum duration of time in milli-seconds requests will continue to be retried
     * before failing out.
     */
    public long getMaxRequestRetryDuration() {
        return mMaxRequestRetryDuration.getValue();
    }

    /**
     * How long to wait before retrying a failed request.
     * @return The value of the backoff used between attempts on HTTP request failure.
     */
    public long getBaseRequestRetryIntervalBackoff() {
        return mBaseRequestRetryIntervalBackoff.getValue();
    }

    /**
     * The size of the jitter to add on top of the base retry interval back off.
     * @return The value of the jitter backoff.
     */
    public long getRequestRetryJitterBackoff() {
        return mRequestRetryJitterBackoff.getValue();
    }

    /**
     * Checks to see if the software version header is enabled.
     *
     * @return true if the software version header is enabled, false otherwise.
     */
    public boolean isSoftwareVersionHeaderEnabled() {
        return mEnableSoftwareVersionHeader.getValue();
    }

    /**
     * @return The keyname that points to the Software Version.
     */
    public String getSoftwareVersionHeaderKey() {
        return mSoftwareVersionHeaderKey.getValue();
    }

    /**
     * @return Default user agent which can be used when calling an HTTP endpoint.
     */
    @Nonnull
    public String getFallbackUserAgent() {
        return mFallbackUserAgent.getValue();
    }

    /**
     * @return Host header support for sending Host header to override the host from URL
     */
    @Nonnull
    public boolean shouldUseHostHeader() {
        return mShouldUseHostHeader.getValue();
    }
}
