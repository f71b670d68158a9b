package com.amazon.avod.locale.stringbundles;

import static com.amazon.avod.locale.internal.LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES;
import static com.amazon.avod.locale.internal.LocalizationConfig.GLOBAL_ENGLISH;
import static com.amazon.avod.metrics.pmet.LocalizationMetrics.STRING_OVERRIDES_APPLY;

import android.content.Context;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.locale.StringOverrides;
import com.amazon.avod.locale.internal.LocaleResolutionUtils;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.locale.metrics.StringOverrideApplyResult;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Handles downloading and caching of the string overrides. This class encapsulates all network resource requests to limit
 * the number of possible modifications to the rest of the localization system.  The cache for grabbing responses is hidden within this class.
 * This class is also responsible for localization-specific logic relating to determining the currently supported locales and their active-language
 * initialization.
 */
public class StringOverridesFetcher {
    /**
     * getStringOverrides and syncStringOverrides check this latch, so initialize must have
     * completed before either is called.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final LocalizationConfig mLocalizationConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final SystemLocaleTracker mSystemLocaleTracker;

    /**
     * Assigned only in initialize; null until then.
     */
    private StringBundleCache mStringBundleCache;
    private Context mContext;
    /**
     * Guards mSupportedLocales together with the two cached input sets it was computed from.
     */
    private Object mSupportedLocalesLock = new Object();
    private ImmutableSet<Locale> mSupportedLocales = null;

    private ImmutableSet<Locale> mCachedServerSpecifiedSupportedLocales = null;
    private ImmutableSet<Locale> mCachedLocalesWithStrings = null;

    /**
     * @param localizationConfig used for the localization configuration
     * @param networkConnectionManager used for networking condition evaluation
     * @param systemLocaleTracker used for tracking device locale settings
     */
    StringOverridesFetcher(@Nonnull final LocalizationConfig localizationConfig,
                       @Nonnull final NetworkConnectionManager networkConnectionManager,
                       @Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }


    public StringOverridesFetcher() {
        this(LocalizationConfig.getInstance(), NetworkConnectionManager.getInstance(), SystemLocaleTracker.getInstance());
    }


    public void initialize(@Nonnull final Context context) {
        // The latch is started before the fields are set and completed only after the cache
        // exists; if the cache constructor throws, completion never happens.
        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        mContext = Preconditions.checkNotNull(context, "context");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StringOverridesFetcher:CreateCache");
        mStringBundleCache = new StringBundleCache(context);
        Profiler.endTrace(traceKey);
        mInitializationLatch.complete();
    }
    
    /**
     * Checks the default set of languages and if this device's OS is determined to be configured to a language that is not in the list of languages
     * for which the app has detected strings.  If warranted, attempts to fetch strings from the server to detect any newly supported languages.
     */
    public void checkForNewLanguagesDuringInitialization() {
        final Locale systemLocale = mSystemLocaleTracker.getDeviceOSLocale();
        
        // Closest match among supported locales that are neither compiled in nor already
        // downloaded at runtime.
        final Optional<Locale> dosLocaleRequiresMARS = LocaleResolutionUtils.findClosestMatch(systemLocale, getLocalesNotDownloaded());
        // Closest match among all supported and compiled-in locales; absence means the device
        // locale is not known to be supported at all.
        final Optional<Locale> dosLocaleSupportedInBuiltInList = LocaleResolutionUtils.findClosestMatch(systemLocale, getLocalesToDownload());
        
        // When there is no match in locales downloaded from the server just yet, it can happen either when:
        // - we know for sure that there's possibly new strings to be downloaded (ie dosLocaleRequiresMARS present)
        // - it could be that the device os locale is simply not supported. In this case (ie both not present)
        //   we want to attempt fetching once, even if variant-specific check would determine there's nothing to download.
        if (dosLocaleRequiresMARS.isPresent() || !dosLocaleSupportedInBuiltInList.isPresent()) {
            attemptStringSyncForNewLanguages();
        }
    }

    /**
     * Makes a request to the server to get all the locale strings, then filter and cache if the server provides strings for an 'extended-language'.
     */
    public void attemptStringSyncForNewLanguages() {
        // Supported locales minus compiled-in ones; for example, supported {a,b,c} and compiled
        // {a} give {b,c}.
        final ImmutableSet<Locale> newLocales = ImmutableSet.copyOf(Sets.difference(getLocalesToDownload(), COMPILE_TIME_SUPPORTED_LOCALES));

        // Only make the call to the server if the identified set of additional locales is not fully covered by what we have already downloaded.
        if (!Sets.difference(newLocales,mLocalizationConfig.getNewLocalesWithStrings()).isEmpty()) {
            // The request covers every new locale, including those already downloaded, not just
            // the missing ones.
            final Optional<StringBundleResponse> bundleResponse = fetchStringBundleResponse(newLocales);

            if (bundleResponse.isPresent()) {
                final ImmutableSet.Builder<Locale> newDownloadedLocalesBuiler = ImmutableSet.builder();
                final ImmutableSet.Builder<Locale> newUnsupportedLocalesBuilder = ImmutableSet.builder();

                for (final Locale locale : bundleResponse.get().getStringOverrides().keySet()) {
                    // containsKey always holds because the loop walks keySet; the test that
                    // matters is whether the map is empty.
                    if (bundleResponse.get().getStringOverrides().containsKey(locale) &&
                            !bundleResponse.get().getStringOverrides().get(locale).isEmpty()) {
                        newDownloadedLocalesBuiler.add(locale);
                    } else {
                        newUnsupportedLocalesBuilder.add(locale);
                    }
                }

                DLog.logf("Strings for new languages were downloaded at runtime: %s. New languages for which no strings could be downloaded at runtime: %s",
                        newDownloadedLocalesBuiler.build(), newUnsupportedLocalesBuilder.build());
                // Only locales with non-empty strings are recorded; requested locales absent from
                // the response land in neither set.
                mLocalizationConfig.updateNewLocalesWithStrings(newDownloadedLocalesBuiler.build());
            }
        }
    }

    /**
     * Retrieve StringOverrides from cache and if not available, honor the rules to:
     * <ul>
     *     <li>Use overrides from the requested Locale if provided</li>
     *     <li>Use overrides from the new locales with strings downloaded at runtime if provided</li>
     *     <li>Otherwise return no overrides</li>
     * </ul>
     *
     * @throws java.lang.NullPointerException if the locale is null.
     * @return StringOverrides
     */
    @Nonnull
    public StringOverrides getStringOverrides(@Nonnull final Locale usersLocale) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(usersLocale, "locale");

        final Locale locale;
        final boolean usesStringOverrides;

        // Hard-coded overrides bypass both fetches and the apply metrics.
        if  (mLocalizationConfig.shouldUseHardCodedStringOverrides()) {
            return new TestHardCodedStringOverrides(mContext);
        }
        
        //initial fetch for the requested locale
        final Optional<StringBundleResponse> responseContainer = fetchStringBundleResponse(ImmutableSet.of(usersLocale));
        
        //If the requested locale is legacy english (UK) and so configured, only grab the string overrides from global english
        if (mLocalizationConfig.shouldUseGlobalEnglishFromLMS() && Objects.equal(usersLocale, LocalizationConfig.LEGACY_ENGLISH_UK)) {
            locale = GLOBAL_ENGLISH;
        } else {
            locale = usersLocale;
        }
        
        // This affects only logging and which error counter is raised on failure; it does not
        // select the result.
        usesStringOverrides = COMPILE_TIME_SUPPORTED_LOCALES.contains(usersLocale);
        
        boolean usesServiceVendedStrings = false;
        
        // An empty string map counts the same as an absent locale.
        if (responseContainer.isPresent()
                && responseContainer.get().getStringOverrides().containsKey(locale)
                && !responseContainer.get().getStringOverrides().get(locale).isEmpty()) {
            usesServiceVendedStrings = true;
        }
        
        final boolean shouldAppendStringIds = mLocalizationConfig.shouldAppendStringIds();
        
        DLog.logf("Fetching string overrides for locale %s (%s) which: strings %s available at compile time, updated strings %s downloaded at runtime",
                usersLocale, locale, usesStringOverrides ? "were" : "were not", usesServiceVendedStrings ? "were" : "were not");
        
        if (usesServiceVendedStrings) {
            Profiler.reportCounterWithNameParameters(STRING_OVERRIDES_APPLY, ImmutableList.of(StringOverrideApplyResult.SuccessPrimary));
            return new ServiceVendedStringOverrides(mContext,
                    responseContainer.get().getStringOverrides().get(locale), locale, shouldAppendStringIds);
        }

        //fallback fetch for the new locales with strings downloaded at runtime
        final Optional<StringBundleResponse> fallbackResponseContainer = fetchStringBundleResponse(mLocalizationConfig.getNewLocalesWithStrings());
        
        if (fallbackResponseContainer.isPresent()
                && fallbackResponseContainer.get().getStringOverrides().containsKey(locale)
                && !fallbackResponseContainer.get().getStringOverrides().get(locale).isEmpty()) {
            usesServiceVendedStrings = true;
        }
        
        DLog.logf("Fetching fallback string overrides for locale %s (%s) which: strings %s available at compile time, updated strings %s downloaded at runtime",
                usersLocale, locale, usesStringOverrides ? "were" : "were not", usesServiceVendedStrings ? "were" : "were not");
        
        if (usesServiceVendedStrings) {
            Profiler.reportCounterWithNameParameters(STRING_OVERRIDES_APPLY, ImmutableList.of(StringOverrideApplyResult.SuccessFallback));
            return new ServiceVendedStringOverrides(mContext,
                    fallbackResponseContainer.get().getStringOverrides().get(locale), locale, shouldAppendStringIds);
        }

        if (!usesStringOverrides) {
            // The counter name embeds the locale, so each unsupported locale gets its own counter.
            Profiler.incrementCounter(String.format("Localization:StringOverrides:UnexpectedError:SwitchToUnsupportedLocale:%s",  IETFUtils.toAmazonLocaleString(usersLocale)));
        } else {
            Profiler.incrementCounter("Localization:StringOverrides:UnexpectedError:NoResponse");
        }

        Profiler.reportCounterWithNameParameters(STRING_OVERRIDES_APPLY, ImmutableList.of(StringOverrideApplyResult.Failure));
        // The last resort; this method never returns null.
        return new NoStringOverrides();
    }

    /**
     * The available Locales is computed based on the intersection of those languages which are deemed supported by the configuration and those
     * which have string-overrides available.
     * @return an immutable set of supported Locales
     */
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        //to use the instance-specific supported locale cache on various computations.
        synchronized (mSupportedLocalesLock) {
            final ImmutableSet<Locale> serverSpecifiedSupportedLocales = mLocalizationConfig.getSupportedLocales();
            final ImmutableSet<Locale> localesWithStrings = mLocalizationConfig.getLocalesWithStrings();
            // Objects.equal compares set contents and tolerates the null cached values of the
            // first call, so recomputation happens only when an input actually changes.
            final boolean isDirty = (mSupportedLocales == null)
                    || !Objects.equal(serverSpecifiedSupportedLocales, mCachedServerSpecifiedSupportedLocales)
                    || !Objects.equal(localesWithStrings, mCachedLocalesWithStrings);

            if (isDirty) {
                mCachedServerSpecifiedSupportedLocales = serverSpecifiedSupportedLocales;
                mCachedLocalesWithStrings = localesWithStrings;
                mSupportedLocales = recomputeSupportedLocaleSet(localesWithStrings, serverSpecifiedSupportedLocales);
            }

            return mSupportedLocales;
        }
    }

    /**
     * Result is server-supported ∩ locales-with-strings; for example, {a,b} and {b,c} give {b},
     * and a is logged as missing.
     */
    private ImmutableSet<Locale> recomputeSupportedLocaleSet(
            @Nonnull final ImmutableSet<Locale> localesWithStrings,
            @Nonnull final ImmutableSet<Locale> serverSpecifiedSupportedLocales)
    {
        /*
         * Supported locales for which no strings are available are not hard-failed; the app logs them
         * and then ignores those locales.
         */
        final Set<Locale> missingLocales = Sets.difference(serverSpecifiedSupportedLocales, localesWithStrings);

        if (!missingLocales.isEmpty()) {
            final ImmutableSet<Locale> immutableMissingLocales = ImmutableSet.copyOf(missingLocales);
            DLog.logf("The following locales are not supported because strings are unavailable: %s", immutableMissingLocales);
        }

        final ImmutableSet<Locale> supportedLocales = ImmutableSet.copyOf(Sets.intersection(serverSpecifiedSupportedLocales, localesWithStrings));

        DLog.logf("The following locales are supported and have strings available: %s", supportedLocales);

        return supportedLocales;
    }

    private ImmutableSet<Locale> getLocalesToDownload() {
        return ImmutableSet.copyOf(Sets.union(mLocalizationConfig.getSupportedLocales(), COMPILE_TIME_SUPPORTED_LOCALES));
    }
    
    private ImmutableSet<Locale> getLocalesNotDownloaded() {
        // Supported ∪ compiled-in, minus compiled-in, minus runtime-downloaded; for example,
        // supported {a,b,c}, compiled {a} and downloaded {b} give {c}.
        return Sets.difference(ImmutableSet.copyOf(Sets.difference(getLocalesToDownload(), COMPILE_TIME_SUPPORTED_LOCALES)),
                mLocalizationConfig.getNewLocalesWithStrings()).immutableCopy();
    }


    /**
     * Force a sync of the string overrides.
     *
     * @param forceCacheReset When true, force a refresh of the cached string-set from the server
     */
    public void syncStringOverrides(@Nonnull final Locale locale, final boolean forceCacheReset)
    {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(locale, "locale");

        final String clientId = mLocalizationConfig.getStringSetId();

        if (forceCacheReset) {
            // The forced refresh is requested even when offline; the connectivity guard below
            // covers only getResponse.
            mStringBundleCache.forceRefreshFromServer(clientId, ImmutableSet.of(locale));
        }

        // Avoid the StringBundleCache to throw an exception if there is no network available.
        if (mNetworkConnectionManager.hasDataConnection()) {
            try {
                // The response is discarded; the call exists to populate the cache for later
                // reads.
                mStringBundleCache.getResponse(clientId, ImmutableSet.of(locale));
                Profiler.incrementCounter("Localization:StringOverrides:Sync:Success");
            } catch (final DataLoadException e) {
                Profiler.incrementCounter("Localization:StringOverrides:Sync:Failure");
            }
            // Runs whether the sync succeeded or failed, but only when a data connection exists.
            attemptStringSyncForNewLanguages();
        }
    }

    /**
     * General resource getter which aims to cover offline use.
     *
     * @param localesToFetch The locales that will be attempted to fetch from string bundle cache.
     * @return The cached or freshly fetched response, if present. Otherwise an absent {@link Optional} object.
     */
    @Nonnull
    private Optional<StringBundleResponse> fetchStringBundleResponse(
            @Nonnull final ImmutableSet<Locale> localesToFetch) {
        // May block on cache or network I/O, so callers are expected to be off the main thread.
        Preconditions2.checkNotMainThreadWeakly();

        final String clientId = mLocalizationConfig.getStringSetId();
        try {
            final StringBundleResponse cachedResponse = mStringBundleCache.getCachedResponse(clientId, localesToFetch);
            // A cached response is used even when online; the network is tried only on a cache
            // miss.
            if (cachedResponse != null) {
                return Optional.of(cachedResponse);
            } else if (mNetworkConnectionManager.hasDataConnection()) {
                // A DataLoadException from this fetch is turned into an absent result below, so
                // callers never see it.
                return Optional.of(mStringBundleCache.getResponse(clientId, localesToFetch));
            } else {
                DLog.logf("Unable to load string overrides. Not cached and offline");
                return Optional.absent();
            }
        } catch (final DataLoadException ede) {
            DLog.logf("Unable to load string overrides. Failed to fetch from source");
            return  Optional.absent();
        }
    }
}
