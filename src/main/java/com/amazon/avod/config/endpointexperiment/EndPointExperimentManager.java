package com.amazon.avod.config.endpointexperiment;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;

import static com.amazon.avod.util.Preconditions2.failWeakly;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * This is a central manager to handle the logic for the GetAppStartupConfig EdgeCache experiment.
 */
public class EndPointExperimentManager extends ServerConfigBase {

    /**
     * This holder class is used to provide lazy loading (initialization on demand) type semantic.
     */
    private static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which getInstance, setInstance or
         * resetInstance each trigger, so setInstance still builds one default instance first.
         * Volatile so a swapped instance is seen by other threads.
         */
        private static volatile EndPointExperimentManager sInstance = new EndPointExperimentManager();

        private SingletonHolder() {
        }
    }

    private final TerritoryConfig mTerritoryConfig;

    private final HttpClientConfig mHttpClientConfig;

    private final VersionProperties mVersionProperties;

    private final EndPointExperimentManagerConfig mConfig;

    public static final String METRIC_EDGE_CACHE_ENABLED_TYPE = "EdgeCacheEnabled";

    public static final String METRIC_EDGE_CACHE_DISABLED_TYPE = "EdgeCacheDisabled";

    public static final String METRIC_FALLBACK_TYPE = "FallbackEndPoint";

    /**
     * Set a specific instance of singleton.
     */
    public static void setInstance(@Nonnull final EndPointExperimentManager instance) {
        SingletonHolder.sInstance = checkNotNull(instance, "instance");
    }

    /**
     * Reset the singleton instance.
     */
    public static void resetInstance() {
        // Builds a new manager and a new EndPointExperimentManagerConfig from whatever the global
        // config singletons return at this point.
        SingletonHolder.sInstance = new EndPointExperimentManager();
    }

    private EndPointExperimentManager() {
        this(TerritoryConfig.getInstance(),
             HttpClientConfig.getInstance(),
             VersionProperties.getInstance(),
             new EndPointExperimentManagerConfig());
    }

    /**
     * The constructor to be used by unit tests.
     */
    @VisibleForTesting
    EndPointExperimentManager(@Nonnull final TerritoryConfig territoryConfig,
                              @Nonnull final HttpClientConfig httpClientConfig,
                              @Nonnull final VersionProperties versionProperties,
                              @Nonnull final EndPointExperimentManagerConfig config) {
        mTerritoryConfig = checkNotNull(territoryConfig, "territoryConfig");
        mHttpClientConfig = checkNotNull(httpClientConfig, "httpClientConfig");
        mVersionProperties = checkNotNull(versionProperties, "versionProperties");
        mConfig = checkNotNull(config, "experimentManagerConfig");
    }

    public static EndPointExperimentManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Sets a different endpoint in {@code requestBuilder} depending on the value of the edge cache
     * experiment trigger.
     */
    public void setGASCEndPointOverrideIfNeeded(@Nonnull final ATVRequestBuilder requestBuilder) {
        checkNotNull(requestBuilder, "requestBuilder");

        // Must come before any isEdgeCacheEnabled call, whose checkState throws while
        // VersionProperties is uninitialized.
        if (!mVersionProperties.isInitialized()) {
            DLog.logf("VersionProperties not initialized. GetAppStartupEndPoint override logic will be skipped.");
            return;
        }

        // The builder is only touched when the experiment flag and the current service URL
        // disagree; when both say edge cache, or both say not, the request keeps its endpoint.
        if (shouldUseEdgeCacheEndPoint() && !isEdgeCacheEnabled()) {
            DLog.logf("AppStartupNetworkRetriever - switching to default edge cache endpoint");

            final URL defaultEdgeCacheEndPoint = mHttpClientConfig.shouldAlwaysUseEdgeCacheCompliantServiceUrl() ?
                    mTerritoryConfig.getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback()
                    : mTerritoryConfig.getGlobalCloudfrontAffinityUrlWithFallback();

            // A fallback URL is any URL with the same authority as the territory fallback URL.
            // This only picks which counter is reported; the endpoint is set either way.
            final boolean fallbackEndpointOverrideUsed = isFallbackUrl(defaultEdgeCacheEndPoint);
            Profiler.reportCounterWithoutParameters(fallbackEndpointOverrideUsed
                    ? EndPointExperimentMetrics.END_POINT_SWITCH_EDGE_CACHE_FALLBACK_URL
                    : EndPointExperimentMetrics.END_POINT_SWITCH_EDGE_CACHE);
            requestBuilder.setOverriddenEndpoint(defaultEdgeCacheEndPoint.toString());
        } else if (!shouldUseEdgeCacheEndPoint() && isEdgeCacheEnabled()) {
            DLog.logf("AppStartupNetworkRetriever - switching to default endpoint");

            final URL defaultEdgeCacheEndPoint = mTerritoryConfig.getGlobalAffinityUrlWithFallback();

            final boolean fallbackEndpointOverrideUsed = isFallbackUrl(defaultEdgeCacheEndPoint);
            Profiler.reportCounterWithoutParameters(fallbackEndpointOverrideUsed
                    ? EndPointExperimentMetrics.END_POINT_SWITCH_DEFAULT_FALLBACK_URL
                    : EndPointExperimentMetrics.END_POINT_SWITCH_DEFAULT);
            requestBuilder.setOverriddenEndpoint(defaultEdgeCacheEndPoint.toString());
        }
    }

    /**
     * Used for metric segregation.
     * General algorithm:
     * Tries to get the endpoint from {@code HttpClientConfig}.
     * If it points to a fallback URL then it returns 'METRIC_FALLBACK_TYPE'.
     * if it points to a EdgeCache URL then it returns 'METRIC_EDGE_CACHE_ENABLED_TYPE'.
     * Otherwise return 'METRIC_EDGE_CACHE_DISABLED_TYPE'.
     *
     * @return a string classifying the endpoint for use as metric type.
     */
    public @Nonnull String getEndPointMetricType() {
        // Reports through failWeakly and answers DISABLED instead of reaching isEdgeCacheEnabled,
        // which would throw here.
        if (!mVersionProperties.isInitialized()) {
            failWeakly("VersionProperties must be initialized");
            return METRIC_EDGE_CACHE_DISABLED_TYPE;
        }

        try {
            final URL gascEndPoint = new URL(mHttpClientConfig.getServiceCallUrl());
            if (isFallbackUrl(gascEndPoint)) {
                return METRIC_FALLBACK_TYPE;
            }
        } catch (final MalformedURLException e) {
            // An unparseable service URL only skips the fallback test; classification continues
            // with the string-based edge cache test below.
            failWeakly("Endpoint url is bad - %s", mHttpClientConfig.getServiceCallUrl());
        }

        return isEdgeCacheEnabled()
                ? METRIC_EDGE_CACHE_ENABLED_TYPE
                : METRIC_EDGE_CACHE_DISABLED_TYPE;
    }

    /**
     * Used for metric segregation.
     * General algorithm:
     * If the url points to fallback then it returns 'METRIC_FALLBACK_TYPE'.
     * If the url matches the list of known edge cache urls then it returns 'METRIC_EDGE_CACHE_ENABLED_TYPE'.
     * Otherwise return 'METRIC_EDGE_CACHE_DISABLED_TYPE'.
     *
     * @param url to be checked for the edge cache params.
     * @return a string classifying the endpoint for use as metric type.
     */
    public @Nonnull String getEndPointMetricTypeForUrl(@Nonnull final URL url) {
        checkNotNull(url, "url");
        if (isFallbackUrl(url)) {
            return METRIC_FALLBACK_TYPE;
        }

        // Matches on the host suffix, so path and port are ignored. An empty list classifies every
        // non-fallback URL as DISABLED.
        for (final String config : mConfig.getEdgeCacheBaseUrls()) {
            if (url.getHost().endsWith(config)) {
                return METRIC_EDGE_CACHE_ENABLED_TYPE;
            }
        }
        return METRIC_EDGE_CACHE_DISABLED_TYPE;
    }

    /**
     * Checks if it is the fallback url
     *
     * @param url that needs the check
     * @return {@code true} if it is the fallback url
     */
    private boolean isFallbackUrl(@Nonnull final URL url) {
        checkNotNull(url, "url");
        // Authority is the host plus any explicit port, so "h:443" and "h" differ; scheme and path
        // are ignored.
        return url.getAuthority().equals(mTerritoryConfig.getFallbackUrl().getAuthority());
    }

    /**
     * Returns whether edge cache endpoints should be used for get app startup config call. Takes
     * whether experiment is enabled into consideration.
     *
     * @return {@code true} if edge cache end point should be used; {@code false} otherwise.
     */
    public boolean shouldUseEdgeCacheEndPoint() {
        // Reflects only the server flag, not which endpoint is currently configured.
        return mConfig.isExperimentEnabled();
    }

    private boolean isEdgeCacheEnabled() {
        // Throws IllegalStateException before VersionProperties is initialized; callers check
        // isInitialized first.
        checkState(mVersionProperties.isInitialized(), "VersionProperties must be initialized");
        return isEdgeCacheUrl(mHttpClientConfig.getServiceCallUrl());
    }

    /**
     * Checks if the endpoint is an EdgeCache url
     *
     * @param endpoint that needs the check
     * @return {@code true} if the endpoint ends with any of the edge cache base urls
     */
    public boolean isEdgeCacheUrl(@Nonnull final String endpoint) {
        checkNotNull(endpoint, "url");

        for (final String config : mConfig.getEdgeCacheBaseUrls()) {
            if (endpoint.endsWith(config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Represents configuration knobs controlling EndPointExperimentManager behavior.
     */
    static class EndPointExperimentManagerConfig extends ServerConfigBase {
        /**
         * Off unless the server supplies a value.
         */
        private final ConfigurationValue<Boolean> mIsEdgeCacheExperimentEnabled =
                newBooleanConfigValue("edgecache_isExperimentEnabled", false);

        /**
         * The default string is split on "," into two base hosts.
         */
        private final ConfigurationValue<List<String>> mEdgeCacheBaseUrls =
                newStringListConfigValue("httpClientConfig_edgeCacheBaseUrls",
                        "edge.service-one.example,"
                                + "edge.service-two.example",
                        ",",
                        ConfigType.SERVER);

        /**
         * Whether we should be following edge cache endpoint.
         *
         * @return edge cache endpoint enabled status.
         */
        public boolean isExperimentEnabled() {
            return mIsEdgeCacheExperimentEnabled.getValue();
        }

        /**
         * A list of valid edge cache base urls which point back to edge cache endpoints.
         */
        public List<String> getEdgeCacheBaseUrls() {
            return mEdgeCacheBaseUrls.getValue();
        }
    }
}
