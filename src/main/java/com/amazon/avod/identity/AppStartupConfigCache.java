/*
 * Caches app startup config responses per request, built from a network retriever, a disk
 * retriever and a staleness policy factory that are handed to the base cache. A network fetch
 * waits for the shared service components, then sends one synchronous request to a fixed path with
 * a version, the supported locales and, only for an authenticated request, four customer-benefit
 * flags. Any exception carried in the response is rethrown, so config is saved only after a fetch
 * succeeds. Both the network path and the disk path save each config they return through
 * AppStartupConfigPersistence. Entries go stale after a server-supplied number of minutes (60 by
 * default), or on a force sync, an explicit refresh or a language change.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheSpec;
import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.JsonDiskRetriever;
import com.amazon.avod.cache.LastAccessedCache;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.config.internal.AppStartupConfigPersistence;
import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.appstartup.AppStartupConfigRequest;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.ServiceClientMarkers;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the disk cache for {@link AppStartupConfigResponse}s.
 */
public class AppStartupConfigCache extends LastAccessedCache<AppStartupConfigRequest, AppStartupConfigResponse> {

    /**
     * Passed to the cache spec as its log text.
     */
    private static final String APP_STARTUP_CONFIG_NAME = "AppStartupConfig";

    /**
     * Creates a cache whose requests carry no terminator id.
     */
    public AppStartupConfigCache(@Nonnull final Context context) {
        // Delegates with a null terminator id, which the network retriever passes unchanged to
        // setTerminatorId on every request.
        this(context, null);
    }

    /**
     * Creates a cache whose requests carry the given terminator id.
     */
    public AppStartupConfigCache(@Nonnull final Context context, @Nullable final String terminatorId) {
        // Each cache instance builds its own retrievers and staleness factory; the terminator id
        // reaches only the network retriever.
        super(CacheSpec.<AppStartupConfigRequest, AppStartupConfigResponse>builder(CacheOwner.APP_STARTUP)
                .withNetworkRetriever(
                        new AppStartupNetworkRetriever(terminatorId)
                )
                .withDiskRetriever(
                        new AppStartupDiskRetriever()
                )
                .usePersistentStorage()
                .withStalenessPolicyFactory(
                        new AppStartupStalenessTrackerFactory()
                )
                .withLogText(APP_STARTUP_CONFIG_NAME)
                .build()
        );
    }

    private static class AppStartupDiskRetriever
            extends SerializedModelDiskRetriever<AppStartupConfigResponse> {
        private final AppStartupConfigPersistence mConfigPersistence;

        public AppStartupDiskRetriever() {
            // The stored JSON is read with the same AppStartupConfigResponse.Parser type that the
            // network path uses.
            super(JsonDiskRetriever.forParser(new AppStartupConfigResponse.Parser()));
            mConfigPersistence = new AppStartupConfigPersistence();
        }

        @Override
        @Nonnull
        public AppStartupConfigResponse get(@Nonnull final File file) throws Exception {
            // If reading or parsing the file throws, the exception propagates and saveConfig is
            // not reached.
            final AppStartupConfigResponse config = super.get(file);
            // Saving on a disk load as well means persistence holds the config whether it came
            // from disk or from the network.
            mConfigPersistence.saveConfig(config);
            return config;
        }
    }

    private static class AppStartupStalenessTrackerFactory
            implements CacheStalenessPolicy.Factory<AppStartupConfigRequest, AppStartupConfigResponse> {

        /**
         * Key looked up in the response's customerConfig map; its value is a whole number of
         * minutes.
         */
        private static final String EXPIRES_IN = "expiresIn";
        // default time of 60 minutes
        private static final long DEFAULT_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(60);

        @Override
        @Nonnull
        public CacheStalenessPolicy create(@Nonnull final AppStartupConfigRequest request,
                                           @Nonnull final AppStartupConfigResponse response) {
            CacheStalenessPolicy.Builder builder = CacheStalenessPolicy.builder();

            // Get the expiry time from the server, in minutes, and convert it to milliseconds.
            long expiryTime = DEFAULT_EXPIRY_TIME;
            // A missing key leaves the 60 minute default in place.
            final String expiryTimeFromConfig = response.customerConfig.get(EXPIRES_IN);
            if (expiryTimeFromConfig != null) {
                try {
                    // Example: "30" gives 30 minutes, which is 1,800,000 ms; a value that
                    // Integer.parseInt rejects, such as "abc" or " 30", is logged and leaves
                    // expiryTime at 3,600,000 ms.
                    expiryTime = TimeUnit.MINUTES.toMillis(Integer.parseInt(expiryTimeFromConfig));
                } catch (final NumberFormatException nfe) {
                    DLog.exceptionf(nfe, "NumberFormatException when parsing expiry time from app startup config response, " +
                            "using default time %d milliseconds", DEFAULT_EXPIRY_TIME);
                }
            }
            // When the TTL runs out the entry is handled with StaleWhileRefresh, the same policy
            // used by the three triggers below.
            builder.withTTL(expiryTime, CacheUpdatePolicy.StaleWhileRefresh);

            builder.disableTTLPolicy(CacheUpdatePolicy.NeverStale);

            // Refresh config on force sync, explicit refresh requests and language changes.
            builder.withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.StaleWhileRefresh);
            builder.withTrigger(TriggerableExpiryEvent.REFRESH_APP_STARTUP_CONFIG, CacheUpdatePolicy.StaleWhileRefresh);
            builder.withTrigger(TriggerableExpiryEvent.LANGUAGE_CHANGE, CacheUpdatePolicy.StaleWhileRefresh);

            return builder.build();
        }
    }

    private static class AppStartupNetworkRetriever
            extends NetworkRetriever<AppStartupConfigRequest, AppStartupConfigResponse> {

        // URL path for fetching the app startup config.
        private static final String PATH = "/cdp/usage/v3/GetAppStartupConfig";
        /**
         * Built once per retriever; the anonymous subclass fixes the save file name.
         */
        private final ServiceResponseParser<AppStartupConfigResponse> mParser;
        private final ServiceClient mServiceClient;
        private final AppStartupConfigPersistence mConfigPersistence;
        private final EndPointExperimentManager mEndPointExperimentManager;
        private final String mTerminatorId;

        AppStartupNetworkRetriever(@Nullable final String terminatorId) {
            // Both singletons are fetched once here and reused for every request this retriever
            // makes.
            mServiceClient = ServiceClient.getInstance();
            mConfigPersistence = new AppStartupConfigPersistence();
            mEndPointExperimentManager = EndPointExperimentManager.getInstance();
            mParser = new ServiceResponseParser<AppStartupConfigResponse>(new AppStartupConfigResponse.Parser()) {
                @Nonnull
                @Override
                public String getSaveFilename(@Nonnull final com.amazon.bolthttp.Request<AppStartupConfigResponse> request) {
                    // Returns the same name whatever the request, so each response maps to one
                    // file name.
                    return "appStartupConfig";
                }
            };
            mTerminatorId = terminatorId;
        }

        @Override
        public AppStartupConfigResponse get(@Nonnull final AppStartupConfigRequest request,
                                            @Nonnull final Optional<CallbackParser.Callback<AppStartupConfigResponse>> callbackOptional)
                throws BoltException, RequestBuildException {
            // Blocks, without reacting to interrupts, until the shared components are ready; the
            // localization lookup below depends on them.
            ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();

            // Fires a profiler marker on every network fetch, that is, each time the cached config
            // is refetched.
            Profiler.trigger(ServiceClientMarkers.EXPIRED_SERVER_CONFIG);

            // An unauthenticated request passes null, which yields an empty map, so only the
            // version and locale parameters are sent.
            final ImmutableMap<String, String> customerBenefitsParamsMap =
                    setCustomerBenefits(request.getTokenKeyOrNull() == null ? null : request.getTokenKeyOrNull().getAccountDirectedId());

            // The locale set is joined into one comma-separated query value.
            final ImmutableSet<Locale> supportedLocales = ServiceClientSharedComponents.getInstance().getLocalization().getSupportedLocales();

            // ImmutableMap.Builder throws on duplicate keys at build(), so the benefit keys must
            // stay distinct from "version" and "supportedLocales".
            final ATVRequestBuilder builder = ATVRequestBuilder.newBuilder()
                            .setUrlPath(PATH)
                            .setUrlParamMap(
                                    ImmutableMap.<String, String>builder()
                                    .put("version", "1")
                                    .put("supportedLocales", IETFUtils.toAmazonLocaleStringCommaSeparated(supportedLocales))
                                    .putAll(customerBenefitsParamsMap)
                                    .build())
                            .suppressAcceptLanguageHeader()
                            .setTerminatorId(mTerminatorId)
                            .setResponseParser(CallbackParser.forParser(mParser, callbackOptional))
                            .setAuthentication(request.getTokenKeyOrNull())
                            .setRequestPriority(request.getRequestPriority());
            // Must run before build() so that any endpoint override lands in the built request.
            mEndPointExperimentManager.setGASCEndPointOverrideIfNeeded(builder);
            final com.amazon.bolthttp.Request<AppStartupConfigResponse> configRequest = builder.build();

            // Runs on the calling thread; failures come back inside the response rather than being
            // thrown.
            final com.amazon.bolthttp.Response<AppStartupConfigResponse> response = mServiceClient.executeSync(configRequest);
            if (response.hasException()) {
                // Rethrowing here skips the save below, so a failed fetch never overwrites
                // persisted config.
                throw response.getException();
            }

            DLog.logf("Successfully parsed app startup config");

            // Persists only a successfully parsed response; the same value is then returned to the
            // cache.
            mConfigPersistence.saveConfig(response.getValue());
            DLog.logf("Successfully saved app startup config");

            return response.getValue();
        }

        /**
         * A null or empty id gives an empty map; any other id, such as "abc", gives the four flags
         * customer, customer.benefits, territory and device, each set to "true".
         */
        private ImmutableMap<String, String> setCustomerBenefits(final String dtid) {
            if (dtid == null || dtid.isEmpty()) {
                return ImmutableMap.of();
            } else {
                return ImmutableMap.of("customer", "true",
                        "customer.benefits", "true",
                        "territory", "true",
                        "device", "true");
            }
        }
    }
}
