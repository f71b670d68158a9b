package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheSpec;
import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.JsonDiskRetriever;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.core.remotetransform.RemoteTransformRequestFactory;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache for fetching and caching StringBundle data
 */
public class StringBundleCache {
    private static final String STRING_BUNDLE_NAME = "StringBundles";

    /**
     * Guards mCaches, a plain HashMap shared by all callers of getCache.
     */
    private final Object mMutex = new Object();
    private final Map<StringBundleRequest, ServiceResponseCache<StringBundleRequest, StringBundleResponse>> mCaches = new HashMap<>();
    private final CacheSpec<StringBundleRequest, StringBundleResponse> mCacheSpec;
    private final LocalizationConfig mLocalizationConfig;

    /**
     * The constructor for the StringBundleCache
     *
     * @param context which is a application/activity level BaseContext.
     */
    public StringBundleCache(@Nonnull final Context context) {
        // The context is only checked for null here; it is not stored.
        Preconditions.checkNotNull(context, "context");

        // Each collaborator is built inside its own trace so that its construction cost is
        // measured separately.
        final TraceKey retrieverTraceToken = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StringBundleCache:NetworkRetriever");
        final NetworkRetriever<StringBundleRequest, StringBundleResponse> networkRetriever = new StringBundleStartupNetworkRetriever();
        Profiler.endTrace(retrieverTraceToken);

        final TraceKey parserTraceToken = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StringBundleCache:Parser");
        final StringBundleResponse.Parser parser = new StringBundleResponse.Parser();
        Profiler.endTrace(parserTraceToken);

        final TraceKey diskRetrieverTraceToken = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StringBundleCache:DiskRetriever");
        final SerializedModelDiskRetriever<StringBundleResponse> diskRetriever =
                new SerializedModelDiskRetriever<StringBundleResponse>(JsonDiskRetriever.<StringBundleResponse>forParser(parser));
        Profiler.endTrace(diskRetrieverTraceToken);

        final TraceKey stalenessTrackerTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StringBundleCache:StalenessTracker");
        StringBundleStalenessTrackerFactory stalenessTrackerFactory = new StringBundleStalenessTrackerFactory();
        Profiler.endTrace(stalenessTrackerTraceKey);

        mCacheSpec = CacheSpec.<StringBundleRequest, StringBundleResponse>builder(CacheOwner.STRING_BUNDLES)
                .withNetworkRetriever(networkRetriever)
                .withDiskRetriever(diskRetriever)
                .usePersistentStorage()
                .withStalenessPolicyFactory(stalenessTrackerFactory)
                .withLogText(STRING_BUNDLE_NAME)
                .build();
        mLocalizationConfig = LocalizationConfig.getInstance();
    }

    /**
     * Fetches data from the cache.
     * <b>THIS CALL MAY BLOCK IF THE CACHE ENTRY HAS BEEN EXPIRED.</b>
     *
     * @param stringSetId the id of the set of strings to fetch translations for
     * @param languages the String representation of the language of which the bundle must be produced.
     *
     * @return a representation of the response from the service.
     *
     * @throws DataLoadException if the string bundle cannot be retrieved in the given language.
     */
    @Nonnull
    public StringBundleResponse getResponse(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) throws DataLoadException {
        return getCache(stringSetId, languages).get();
    }

    /**
     * Returns the highest available cache entry value (which may be null). This may return an expired cache entry.
     *
     * @param stringSetId the id of the set of strings to fetch translations for
     * @param languages the String representation of the language of which the bundle must be produced.
     */
    @Nullable
    public StringBundleResponse getCachedResponse(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages)
            throws DataLoadException {
        return getCache(stringSetId, languages).getFromCacheIfPossible();
    }

    /**
     * Forces a refresh of content backing this cache.  This never returns a value to avoid a blocking call.  To retrieve the value which causes
     * content to update synchronously use {@link ServiceResponseCache#refresh()}.
     *
     * @param stringSetId The string set id to refresh
     * @param languages The languages of string set to refresh.
     *
     * @see StringBundleCache#getCache(String, ImmutableSet)
     */
    void forceRefreshFromServer(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) {
        // With StaleWhileRefresh, the current value keeps being served while the refresh runs, so
        // this call does not wait for the network.
        CacheComponent.getInstance().getRefreshTriggerer().invalidateCache(getCache(stringSetId, languages).getCacheName(),
                null, CacheUpdatePolicy.StaleWhileRefresh);
    }

    /**
     * Returns the {@link ServiceResponseCache} backing this {@link StringBundleCache} for the string set id and languages provided.
     *
     * @param stringSetId The string set id of the cache.
     * @param languages The languages of the string set.
     *
     * @return The {@link ServiceResponseCache} backing this {@link StringBundleCache} for the string set id and languages provided.
     */
    @Nonnull
    private ServiceResponseCache<StringBundleRequest, StringBundleResponse> getCache(@Nonnull final String stringSetId,
                                                                                     @Nonnull final ImmutableSet<Locale> languages) {
        synchronized (mMutex) {
            // The substitution happens before the request is built, so legacy and global English
            // share one cache entry. For example, {LEGACY_ENGLISH_UK, de} becomes {GLOBAL_ENGLISH,
            // de}. A set containing both collapses to one element.
            ImmutableSet<Locale> possiblyReplacedselectedLanguages = languages;

            if (mLocalizationConfig.shouldUseGlobalEnglishFromLMS()) {
                // Replace the legacy English (UK) locale with global English so that legacy devices match global English string bundles.
                final Set<Locale> possiblyReplacedLanguages = Sets.newHashSet();

                for (final Locale language : languages) {
                    if (Objects.equal(language, LocalizationConfig.LEGACY_ENGLISH_UK)) {
                        possiblyReplacedLanguages.add(LocalizationConfig.GLOBAL_ENGLISH);
                    } else {
                        possiblyReplacedLanguages.add(language);
                    }
                }
                // HashSet order is lost here, but the request name is built from sorted locales,
                // so order does not matter.
                possiblyReplacedselectedLanguages = ImmutableSet.copyOf(possiblyReplacedLanguages);
            }

            final StringBundleRequest request = new StringBundleRequest(stringSetId, possiblyReplacedselectedLanguages);

            if (!mCaches.containsKey(request)) {
                final ServiceResponseCache<StringBundleRequest, StringBundleResponse> cache = new ServiceResponseCache<StringBundleRequest, StringBundleResponse>(
                        request.getRequestName(),
                        request,
                        mCacheSpec);
                mCaches.put(request, cache);
            }

            // At most one cache is created per request key; later calls reuse it.
            return mCaches.get(request);
        }
    }

    /**
     * Implements a request to fetch the StringBundles from the server for a given list of languages.
     * Implementation details: We use the file based cache.
     */
    public static final class StringBundleRequest extends PrioritizedRequest {
        private static final RequestPriority REQUEST_PRIORITY = RequestPriority.CRITICAL;

        private final String mStringSetId;
        private final ImmutableSet<Locale> mLanguages;
        private final String mRequestName;

        /**
         * Constructs a StringBundleRequest
         * @param stringSetId the stringSetId for which a translation bundle has to be produced
         * @param languages the String representation of the language of which the bundle must be produced.
         */
        StringBundleRequest(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) {
            super(REQUEST_PRIORITY, null);

            mStringSetId = Preconditions.checkNotNull(stringSetId, "stringSetId");
            mLanguages = Preconditions.checkNotNull(languages, "languages");
            // Locales are sorted so that the cache name does not depend on set iteration order;
            // {en, de} and {de, en} produce the same name.
            final List<Locale> sortedLocales = new ArrayList<Locale>(mLanguages);
            Collections.sort(sortedLocales, new IETFUtils.LocaleComparator());

            // Ensures consistency on which this request is uniquely identified
            final StringBuilder cacheKeyBuilder = new StringBuilder();
            cacheKeyBuilder.append(Strings.nullToEmpty(mStringSetId));
            for (final Locale sortedLocale : sortedLocales) {
                // Locale strings are appended with no separator after the string set ID.
                cacheKeyBuilder.append(IETFUtils.toAmazonLocaleString(sortedLocale));
            }

            // The name is "StringBundles-" followed by the cache file name derived from the key,
            // and it names the ServiceResponseCache.
            mRequestName = STRING_BUNDLE_NAME + "-" + ServiceResponseCache.makeCacheFileName(cacheKeyBuilder.toString());
        }

        /**
         * @return the stringSetId of this request.
         */
        @Nonnull
        public String getStringSetId() {
            return mStringSetId;
        }

        /**
         * @return the set of languages of this request.
         */
        @Nonnull
        public ImmutableSet<Locale> getLanguages() {
            return mLanguages;
        }

        @Override
        @Nonnull
        public String getRequestName() {
            return mRequestName;
        }

        /**
         * Only a single request priority is supported: this reports a weak failure and recreates the request with its original priority
         * instead of throwing.
         */
        @Override
        @Nonnull
        public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority) {
            Preconditions2.failWeakly("String bundle cache only supports a single request priority (%s) to support edge-cache integration: cannot queue"
                            + " request with priority %s",
                    REQUEST_PRIORITY, requestPriority);
            // The new request always uses CRITICAL, whatever priority was asked for.
            return new StringBundleRequest(mStringSetId, mLanguages);
        }
    }

    /**
     * A {@link CacheStalenessPolicy.Factory} which configures the string bundle cache staleness tracker.
     */
    private static class StringBundleStalenessTrackerFactory implements CacheStalenessPolicy.Factory<StringBundleRequest, StringBundleResponse> {
        /** The minimum time in milliseconds that cached entries are allowed to live. */
        private static final long MIN_EXPIRY_TIME_MILLIS = TimeUnit.MINUTES.toMillis(60);

        @Override
        public CacheStalenessPolicy create(@Nonnull final StringBundleRequest request, @Nonnull final StringBundleResponse response) {
            // The service TTL is floored at 60 minutes. A TTL of 300 s gives 300,000 ms, raised to
            // 3,600,000 ms. A TTL of 7,200 s stays at 7,200,000 ms. Zero or negative values also
            // become 60 minutes.
            final long responseTtlInMillis = TimeUnit.SECONDS.toMillis(response.getTimeToLiveSeconds());
            return CacheStalenessPolicy.builder()
                    .withTTL(Math.max(responseTtlInMillis, MIN_EXPIRY_TIME_MILLIS), CacheUpdatePolicy.StaleWhileRefresh)
                    .disableTTLPolicy(CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.StaleWhileRefresh)
                    .build();
        }

    }

    /**
     * A NetworkRetriever for the StringBundle. It is responsible to fetch the translation bundle from the server.
     */
    private static class StringBundleStartupNetworkRetriever extends NetworkRetriever<StringBundleRequest, StringBundleResponse> {
        /**
         * The name of the JS transform to convert the list of stringSetIds and languages
         * to a string bundle
        */
        private static final String JS_TRANSFORM_NAME = "/string-bundles/v1.js";

        /**
         * A {@link Function} to {@link Locale} to a (possibly) {@code null} {@link String}.
         */
        private static class LocaleToNullableString implements Function<Locale, String> {
            @Override
            public String apply(final Locale language) {
                // Null results are allowed here; createLanguageString drops them.
                return IETFUtils.toAmazonLocaleString(language);
            }
        }

        @Override
        public StringBundleResponse get(@Nonnull final StringBundleRequest request,
                                        @Nonnull final Optional<CallbackParser.Callback<StringBundleResponse>> callback)
                throws BoltException, RequestBuildException {

            // Wait until the service client is initialized before issuing the request.
            ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();

            // ImmutableMap.of rejects null values; both values here are non-null, because the
            // string set ID is checked in the request and the joined string is never null.
            final ImmutableMap<String, String> transformParameters = ImmutableMap.of(
                    "languages", createLanguageString(request.mLanguages),
                    "stringSetId", request.mStringSetId);

            final CallbackParser<StringBundleResponse> responseParser =
                CallbackParser.forParser(new StringBundleResponseParser(), callback);

            final com.amazon.bolthttp.Request<StringBundleResponse> networkRequest =
                new RemoteTransformRequestFactory<StringBundleResponse>(
                    Optional.of(JS_TRANSFORM_NAME), true).createRequest(
                    transformParameters,
                    request.getRequestPriority(),
                    request.getTokenKeyOrNull(),
                    responseParser);

            final com.amazon.bolthttp.Response<StringBundleResponse> response =
                    ServiceClient.getInstance().executeSync(networkRequest);

            // A failed response throws its exception instead of returning a value, so the cache
            // sees a load failure.
            if (response.hasException()) {
                throw response.getException();
            } else {
                return response.getValue();
            }
        }

        private String createLanguageString(final ImmutableSet<Locale> languages) {
            /*
             * Each locale is converted into a service locale string, null values are filtered out,
             * and the remaining values are joined by using "," as a delimiter.
             */
            return Joiner.on(",").join(FluentIterable.from(languages).transform(new LocaleToNullableString()).filter(Predicates.<String>notNull()));
        }
    }

    private static class StringBundleResponseParser extends ServiceResponseParser<StringBundleResponse> {

        public StringBundleResponseParser() {
            super(new StringBundleResponse.Parser());
        }

        @Override
        @Nonnull
        public String getSaveFilename(@Nonnull final com.amazon.bolthttp.Request<StringBundleResponse> request) {
            // Every request gets the same save filename.
            return "StringBundle";
        }
    }
}
