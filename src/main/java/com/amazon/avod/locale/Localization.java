package com.amazon.avod.locale;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.ContextLocaleHelper;
import com.amazon.avod.locale.internal.InAppLocalization;
import com.amazon.avod.locale.internal.LanguageChangedDialogCoordinator;
import com.amazon.avod.locale.internal.LocaleInfo;
import com.amazon.avod.locale.internal.LocaleResolutionUtils;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.locale.internal.LocalizationVersion;
import com.amazon.avod.locale.internal.MarketplaceBasedLocalization;
import com.amazon.avod.locale.internal.OSBasedLocalization;
import com.amazon.avod.locale.internal.SetDevicePreferredLanguageServiceClient;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.locale.stringbundles.NoStringOverrides;
import com.amazon.avod.locale.stringbundles.StringOverridesFetcher;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provides various methods to get information about the localization of the application and manage language
 * settings.
 */
public class Localization implements AndroidLocalization {
    /**
     * The different types of localization available to the device.
     */
    public enum Type {
        /**
         * The only type for which isInAppLanguageSelectorAvailable returns true.
         */
        IN_APP {
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new InAppLocalization();
            }
        },
        OS_BASED {
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new OSBasedLocalization();
            }
        },
        /**
         * The default when no type was stored. It is also the only type that skips the LDS report.
         */
        MARKETPLACE_BASED {
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new MarketplaceBasedLocalization();
            }
        }
        ;

        /**
         * Each call returns a new resolver. Callers replace mLocalizationVersion, so resolver
         * state does not carry over.
         */
        @Nonnull
        public abstract LocalizationVersion newLocalizationVersion();
    }

    /**
     * Singleton (thread safe) creation of Localization.
     */
    @Nonnull
    public static Localization getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the singleton Localization object.
     */
    public static void setInstance(@Nonnull final Localization localization) {
        // Replaces the shared instance. Existing references keep the old object.
        SingletonHolder.sInstance = Preconditions.checkNotNull(localization, "localization");
    }

    /**
     * Replaces the singleton with a new Localization object.
     */
    public static void resetInstance() {
        // The new instance is uninitialized. initialize must run again before guarded getters can
        // be used.
        SingletonHolder.sInstance = new Localization();
    }

    public Localization(@Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final Identity identity, @Nonnull final LocalizationConfig localizationConfig,
            @Nonnull final SystemLocaleTracker systemLocaleTracker,
            @Nonnull final TerritoryConfig territoryConfig,
            @Nonnull final StringOverridesFetcher stringOverridesFetcher) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mStringOverridesFetcher = Preconditions.checkNotNull(stringOverridesFetcher, "stringOverridesFetcher");
    }

    /**
     * Wires in the process-wide singletons and a new StringOverridesFetcher.
     */
    private Localization() {
        this(NetworkConnectionManager.getInstance(), Identity.getInstance(),
                LocalizationConfig.getInstance(), SystemLocaleTracker.getInstance(),
                TerritoryConfig.getInstance(), new StringOverridesFetcher());
    }

    /**
     * Loads the config first, then initializes with this instance's own config.
     */
    @Override
    public void initialize(@Nonnull final Application application,
            @Nonnull final ActiveActivities activeActivities, @Nonnull final LocaleListProvider androidLocaleList) {
        // Load the localization config before initializing with it.
        mLocalizationConfig.initialize();

        initialize(application, activeActivities, androidLocaleList, mLocalizationConfig);
    }

    public void initialize(@Nonnull final Application application,
            @Nonnull final ActiveActivities activeActivities,
            @Nonnull final LocaleListProvider androidLocaleList,
            @Nonnull final LocalizationConfig localizationConfig) {
        // Must run on the main thread. The lifecycle callbacks and the context update below rely
        // on it.
        Preconditions2.checkMainThread();

        mApplication = Preconditions.checkNotNull(application, "application");
        mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");

        // Getters guarded by checkInitialized depend on this latch completing within 30 seconds.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        // Determine Localization.Type
        mInitializationLatch.updateProgress("DetermineType");
        // With no stored type, start as MARKETPLACE_BASED. Secondary initialization replaces it
        // with the type from the current config.
        mLocalizationType = localizationConfig.getLastDisplayedLocalizationType().or(Type.MARKETPLACE_BASED);
        mLocalizationVersion = mLocalizationType.newLocalizationVersion();

        // Initialize SystemLocaleTracker
        mInitializationLatch.updateProgress("InitializeSystemLocaleTracker");
        mSystemLocaleTracker.initialize(mApplication, androidLocaleList);

        // Setup application callbacks
        mInitializationLatch.updateProgress("RegisterCallbacks");
        mApplication.registerComponentCallbacks(new DeviceLocaleChangeCallback());
        mApplication.registerActivityLifecycleCallbacks(mActiveActivities);

        // Attempt to resolve application locale
        mInitializationLatch.updateProgress("ResolveLocale");
        final Optional<Locale> lastShownLocale = localizationConfig.getLastDisplayedLocale();
        final LocaleInfo localeInfo = mLocalizationVersion
                .resolveApplicationLocale(localizationConfig.getLastResolvedSupportedLocaleSet());
        // The last displayed locale takes precedence over the one just resolved, so the app opens
        // in the same language as last time. Secondary initialization re-resolves it in the
        // background.
        mCurrentApplicationLocale = lastShownLocale.or(localeInfo.getLocale());

        // Perform FTUE determination and cache
        mInitializationLatch.updateProgress("CheckFTUE");
        // First launch only: store the freshly resolved locale. On later launches the stored
        // locale wins and is kept until processLocaleChange overwrites it.
        if (!lastShownLocale.isPresent()) {
            // No locale was displayed before: remember the resolved one.
            localizationConfig.setLastDisplayedLocale(mCurrentApplicationLocale);
        }
        mLanguageChangedDialogCoordinator = new LanguageChangedDialogCoordinator(localizationConfig);

        // Apply the locale to the default locale and the application context.
        mInitializationLatch.updateProgress("UpdateLocale");
        // Skipped when the default already matches, which avoids a needless context update on the
        // main thread.
        if (!mCurrentApplicationLocale.equals(Locale.getDefault())) {
            Locale.setDefault(mCurrentApplicationLocale);
            ContextLocaleHelper.updateContextLocale(mApplication, mCurrentApplicationLocale);
        }

        // Single-thread executor. shutdown() still lets the queued task run, and then the thread
        // can expire.
        final ExecutorService initThread = ExecutorBuilder.newBuilderFor(this, "SecondaryInitialization")
                .withFixedThreadPoolSize(1).allowCoreThreadExpiry().build();
        initThread.execute(new SecondaryLocalizationInitializationTask());
        initThread.shutdown();

        // Primary initialization has finished.
        mInitializationLatch.complete();

        // Registered only after the primary latch completes. The listener still waits for
        // secondary initialization before it acts.
        mIdentity.getIdentityChangeBroadcaster().addListener(mIdentityChangeListener);

        logLocalizationState("Initialization");
    }

    /**
     * Main thread only. This does work at most once per instance.
     */
    public void tryInitializeForWebview() {
        Preconditions2.checkMainThread();

        // Only needs to run once.
        if (!mRequiresWebviewInitialization) {
            return;
        }

        // A throwaway WebView is created and destroyed only on API 24 and above. The flag below is
        // cleared on every API level, so older devices never retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final WebView dummyWebView = new WebView(mApplication);
            dummyWebView.destroy();
        }

        mRequiresWebviewInitialization = false;
    }

    /**
     * Blocks until both primary and secondary Localization initialization have completed.
     */
    public void waitOnFullInitialization() {
        // Primary first, then secondary. Returns only after the secondary task has resolved the
        // locale against current territory data.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        mSecondaryInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * @return {@link Type} of localization to use (marketplace based, etc.). Requires primary initialization.
     */
    @Nonnull
    public Type getLocalizationType() {
        mInitializationLatch.checkInitialized();

        return mLocalizationType;
    }

    /**
     * See {@link AndroidLocalization#getCurrentApplicationLocale()}. Requires primary initialization.
     */
    @Override
    @Nonnull
    public Locale getCurrentApplicationLocale() {
        mInitializationLatch.checkInitialized();

        return mCurrentApplicationLocale;
    }

    /**
     * See {@link AndroidLocalization#getDeviceOSLocale()}. Requires primary initialization.
     */
    @Override
    @Nonnull
    public Locale getDeviceOSLocale() {
        mInitializationLatch.checkInitialized();

        return mSystemLocaleTracker.getDeviceOSLocale();
    }

    /**
     * See {@link AndroidLocalization#getSupportedLocales()}. Provides the set of all supported languages.
     */
    @Override
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        return mLocalizationConfig.getSupportedLocales();
    }

    /**
     * @return set of all locales with language bundles downloaded. Requires primary initialization.
     */
    @Nonnull
    public ImmutableSet<Locale> getLocalesWithLanguageDownloaded() {
        mInitializationLatch.checkInitialized();

        return mStringOverridesFetcher.getSupportedLocales();
    }

    /**
     * Provides the display name of the locale's language, using a configured custom name where one exists.
     */
    @Nonnull
    public String getLanguageDisplayName(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");

        // Configured custom names take precedence over the generated IETF display name.
        if (LocalizationConfig.LOCALES_WITH_CUSTOM_DISPLAY_NAMES.containsKey(locale)) {
            return LocalizationConfig.LOCALES_WITH_CUSTOM_DISPLAY_NAMES.get(locale);
        }

        return IETFUtils.getLanguageDisplayName(locale);
    }

    /**
     * @return true iff the user needs to choose a language.
     */
    public boolean isLocaleSelectionByUserRequired() {
        mInitializationLatch.checkInitialized();

        // Resolves against the locales with downloaded bundles, not the full supported set.
        final LocaleInfo localeInfo =
                mLocalizationVersion.resolveApplicationLocale(getLocalesWithLanguageDownloaded());
        final boolean requiresLocaleSelectionByUser =
                mLocalizationVersion.isLocaleSelectionByUserRequired(localeInfo);
        DLog.logf("Locale Information determined by localization type %s: %s . Is locale selection by user required?: %s ",
                mLocalizationType, localeInfo, requiresLocaleSelectionByUser);
        return requiresLocaleSelectionByUser;
    }

    /**
     * @return true iff the localization type is {@link Type#IN_APP}, i.e. the user customizes their language via an
     * in-app UI. Requires primary initialization.
     */
    public boolean isInAppLanguageSelectorAvailable() {
        mInitializationLatch.checkInitialized();

        return mLocalizationType == Type.IN_APP;
    }

    /**
     * Via user action, attempts to switch the application locale to the customerSelectedLocale. This may fail due to
     * network issues or the locale selected, etc. The error code provided will indicate this failure.
     *
     * @param customerSelectedLocale Supported language chosen by the customer for use in the application.
     * @throws UnsupportedLocalizationTypeException if the locale switch is unsupported.
     */
    public Optional<LocalizationErrorCode> switchUserLocale(@Nonnull final Locale customerSelectedLocale)
            throws UnsupportedLocalizationTypeException {
        mInitializationLatch.checkInitialized();
        // Off the main thread, since fetching string overrides and processLocaleChange can block.
        Preconditions2.checkNotMainThread();
        Preconditions.checkNotNull(customerSelectedLocale, "locale");

        final ImmutableSet<Locale> supportedLocales = getSupportedLocales();
        // Rejected before any fetch or locking happens.
        if (!supportedLocales.contains(customerSelectedLocale)) {
            DLog.errorf("Unable to switch locale to %s: target locale is unsupported. Supported locales: %s",
                    customerSelectedLocale, supportedLocales);
            return Optional.of(LocalizationErrorCode.UNSUPPORTED_LOCALE);
        }

        // Captured before any fetch below. reportNewLocale reads the set again, so it includes a
        // locale fetched here.
        final ImmutableSet<Locale> localesWithLanguageDownloaded = getLocalesWithLanguageDownloaded();
        if (!localesWithLanguageDownloaded.contains(customerSelectedLocale)) {
            final StringOverrides overrides =
                    mStringOverridesFetcher.getStringOverrides(customerSelectedLocale);
            // A NoStringOverrides result means no bundle could be obtained. It is reported as a
            // network error, and the locale is not switched.
            if (overrides instanceof NoStringOverrides) {
                // No string bundle is available for the selected locale.
                return Optional.of(LocalizationErrorCode.SDPL_NETWORK_ERROR);
            }
        }

        final ProfiledLock.Key key = mLocaleChangeLock.lock("SwitchLocale");
        try {
            final LocaleInfo localeInfo = mLocalizationVersion.reportNewLocale(customerSelectedLocale, getLocalesWithLanguageDownloaded());
            if (localeInfo.getErrorCode().isPresent()) {
                return localeInfo.getErrorCode();
            }
            // The preference is persisted only when resolution produced no error code.
            mLocalizationConfig.setUserPreferredLocale(localeInfo.getLocale());

            processLocaleChange(localeInfo);
            DLog.logf("Locale switch successful, requested %s and received %s with LocaleResolutionReason: %s",
                    customerSelectedLocale, localeInfo.getLocale(), localeInfo.getLocaleResolutionReason());
            return Optional.absent();
        } finally {
            mLocaleChangeLock.unlock(key);
        }
    }

    /**
     * Retrieves Android string overrides for the current application's locale.
     */
    @Nonnull
    public StringOverrides getCurrentApplicationLocaleStringOverrides() {
        return mStringOverrides;
    }

    /**
     * Retrieves Android string overrides for a specific locale.
     */
    @Nonnull
    public StringOverrides getStringOverrides(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        return mStringOverridesFetcher.getStringOverrides(locale);
    }

    /**
     * Ensure string overrides are sync'd, if such support exists.
     */
    public void syncStringOverridesIfNecessary(final boolean forceSync) {
        mInitializationLatch.checkInitialized();
        Preconditions2.checkNotMainThread();

        // Syncs for the locale current at call time. A locale switch running at the same moment is
        // not waited for.
        mStringOverridesFetcher.syncStringOverrides(mCurrentApplicationLocale, forceSync);

        // Ensure we reference the latest overrides.
        mStringOverrides = mStringOverridesFetcher.getStringOverrides(mCurrentApplicationLocale);
    }

    /**
     * This should be displayed in any UI that is expected to show the language.
     *
     * @return the Optional Locale to show a dialog. If not present, either an associated dialog was previously shown
     *  or not applicable.
     */
    @Nonnull
    public Optional<Locale> getLanguageChangeDialogLocale() {
        mInitializationLatch.checkInitialized();

        return mLanguageChangedDialogCoordinator.getLanguageChangeDialogLocale();
    }

    /**
     * See {@link LanguageChangedDialogCoordinator#markDialogAsShown()}. Requires primary initialization.
     */
    public void languageChangedDialogShown() {
        mInitializationLatch.checkInitialized();

        mLanguageChangedDialogCoordinator.markDialogAsShown();
    }

    /**
     * Internal logging helper to dump the localization state. Lightweight calls only.
     */
    private void logLocalizationState(@Nonnull final String entryPoint) {
        Preconditions.checkNotNull(entryPoint, "entryPoint");

        // Calls getters that require primary initialization, so this is only used after the
        // primary latch completes.
        DLog.logf("Localization type at %s: %s. Application locale: %s. OS locale: %s. Marketplace locale: %s. Magellan V2 locale: %s",
                entryPoint,
                mLocalizationVersion.getClass().getSimpleName(),
                getCurrentApplicationLocale(),
                getDeviceOSLocale(),
                mLocalizationConfig.getLastSeenPreferredLanguage(),
                mLocalizationConfig.getLastSeenUxLocale());
    }

    /**
     * Final handling of a localization change. This will update all values based on the localization type and state.
     *
     * Must be called from a background thread.
     *
     * @param localeInfo Localization information with which the application should be updated/configured.
     */
    private void processLocaleChange(@Nonnull final LocaleInfo localeInfo) {
        Preconditions2.checkNotMainThread();

        final DeviceProperties deviceProperties = DeviceProperties.getInstance();
        // Waits before the lock check so isPositanoClient() below reads initialized properties.
        deviceProperties.waitOnInitialized(); // for isPositanoClient()

        // Callers must already hold mLocaleChangeLock. All three callers take it before calling,
        // so resolution and the field updates below never interleave.
        mLocaleChangeLock.checkLocked("ProcessLocaleChange");

        // Set Android and private system locale data.
        final Locale newLocale = localeInfo.getLocale();
        // Read before mCurrentApplicationLocale is reassigned further down. It is the "from" value
        // for the dialog coordinator, the insights report and the log lines.
        final Locale previousLocale = getCurrentApplicationLocale();

        // Both IN_APP and OS_BASED count here. Only MARKETPLACE_BASED skips the report.
        final boolean hasInAppLocalization = mLocalizationType != Type.MARKETPLACE_BASED;
        // Report the application locale to LDS service, if appropriate
        if (mNetworkConnectionManager.hasDataConnection()
                && hasInAppLocalization
                && !Objects.equal(newLocale, mLocalizationConfig.getLastReportedLanguageToLDS().orNull())) {
            SetDevicePreferredLanguageServiceClient.PreferenceType preferenceType;
            preferenceType = localeInfo.getLocaleResolutionReason().getPreferenceType();

            // Report failures are only logged. The locale change goes on either way, and no LDS
            // state is written here.
            try {
                new SetDevicePreferredLanguageServiceClient().setLanguage(preferenceType, newLocale);
            } catch (final BoltException e) {
                DLog.exceptionf(e, "Failed to report %s locale with %s type to LDS", newLocale, preferenceType);
            } catch (final RequestBuildException e) {
                DLog.exceptionf(e, "Failed to report %s locale with %s type to LDS", newLocale, preferenceType);
            } catch (final SetDevicePreferredLanguageServiceClient.SetDevicePreferredLanguageError e) {
                DLog.exceptionf(e, "Failed to report %s locale with %s type to LDS", newLocale, preferenceType);
            }
        }

        // Update the default locale.
        if (!newLocale.equals(Locale.getDefault())) {
            Locale.setDefault(newLocale);
        }

        // Stored even when the locale is unchanged. Secondary initialization compares this set
        // with the downloaded set to decide whether to look for new languages.
        mLocalizationConfig.setLastResolvedSupportedLocaleSet(localeInfo.getSupportedLocales());

        // Update the UI with the new application locale if necessary
        if (newLocale.equals(previousLocale)) {
            // Notify the dialog coordinator even when the locale did not change
            mLanguageChangedDialogCoordinator.onLocaleResolution(newLocale, previousLocale, localeInfo
                    .getLocaleResolutionReason(), mLocalizationType);
            DLog.logf("Locale did not change (%s) no action required. Application locale: %s, OS locale: %s", localeInfo,
                    mLocalizationConfig.getUserPreferredLocale(),
                    mSystemLocaleTracker.getDeviceOSLocale());

            return;
        } else {
            DLog.logf("Locale change, application switching from %s to %s due to LocaleResolutionReason %s. User preference: %s, OS locale: %s, marketplace locale: %s", previousLocale, newLocale,
                    localeInfo.getLocaleResolutionReason(),
                    mLocalizationConfig.getUserPreferredLocale(),
                    mSystemLocaleTracker.getDeviceOSLocale(),
                    mLocalizationConfig.getLastSeenPreferredLanguage());
        }

        // Update overrides and store new locale

        mStringOverrides = mStringOverridesFetcher.getStringOverrides(newLocale);
        // Both fields are volatile so getters on other threads see the new values. Overrides are
        // assigned first, so a reader that sees the new locale also sees its overrides.
        mCurrentApplicationLocale = newLocale;

        // Clear cookies.
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // Expire caches that depend on the language
        CacheComponent.getInstance().getRefreshTriggerer().trigger(TriggerableExpiryEvent.LANGUAGE_CHANGE);

        ContextLocaleHelper.updateContextLocale(mApplication, newLocale);

        // Positano clients skip the Activity update. DeviceProperties was waited on above, so this
        // flag is ready.
        if (!deviceProperties.isPositanoClient()) {
            /*
             * Post update of Activities on the UI thread. Wait for confirmation on the latch prior to considering the
             * locale loaded
             */
            final CountDownLatch updateActivitiesLatch = new CountDownLatch(1);
            mUiThreadHandler.post(new UpdateActivityLocalesOnUI(mActiveActivities, newLocale, updateActivitiesLatch));
            // This blocks the current background thread until the main thread has handled every
            // active Activity. It holds mLocaleChangeLock while it waits. Calling this path on the
            // main thread would deadlock, which is why processLocaleChange checks that it is off
            // the main thread.
            Uninterruptibles.awaitUninterruptibly(updateActivitiesLatch);
        }

        RequestSyncServiceLauncher.newLauncher(mApplication).withExpeditedFlag()
                .withManualFlag()
                .withTrigger(SyncTrigger.LANGUAGE_CHANGE)
                .launch();

        // Notify LCDC
        mLanguageChangedDialogCoordinator.onLocaleResolution(mCurrentApplicationLocale, previousLocale,
                localeInfo.getLocaleResolutionReason(), mLocalizationType);

        // Cache the last displayed locale
        mLocalizationConfig.setLastDisplayedLocale(mCurrentApplicationLocale);

        // Report to insights
        final InsightsEventReporter insightsEventReporter = InsightsEventReporter.getInstance();

        // getLocalizationType() requires primary initialization. That holds on every path that
        // reaches here.
        insightsEventReporter.reportLocaleChange(
                previousLocale.toString(),
                newLocale.toString(),
                localeInfo.getLocaleResolutionReason().toString(),
                getLocalizationType().toString());

        DLog.logf("Successfully switched locale from %s to %s: ", previousLocale, newLocale);
    }


    /**
     * Always replaces mLocalizationVersion, even when the type is unchanged. Persisting the type
     * makes the next launch's primary initialization start with it.
     */
    private void updateLocalizationTypeIfRequired() {
        final Type previousLocalizationType = mLocalizationType;
        mLocalizationType = mLocalizationConfig.getLocalizationType();
        mLocalizationConfig.setLastDisplayedLocalizationType(mLocalizationType);
        // previousLocalizationType is null only if called before primary initialization set a
        // type.
        if (previousLocalizationType == null || previousLocalizationType == mLocalizationType) {
            DLog.logf("Localization.Type set to %s", mLocalizationType);
        } else {
            DLog.logf("Localization.Type changed from %s to %s", previousLocalizationType,
                    mLocalizationType);
        }

        mLocalizationVersion = mLocalizationType.newLocalizationVersion();
    }

    /**
     * Listens for changes to the Identity component so that the potential locale can be updated.
     */
    private class LocalizationIdentityChangeListener extends IdentityChangeListener {
        @Override
        public void onUserInvalidated(@Nonnull final String invalidUserPfm) {
            updateLocalizationForIdentityChange("IdentityChange:onUserInvalidated");
        }

        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo householdInfo) {
            updateLocalizationForIdentityChange("IdentityChange:onNewUserAcquired");
        }

        @Override
        public void onVideoCountryOfRecordChanged(@Nonnull final Optional<String> previousVideoCountryOfRecord,
                @Nonnull final HouseholdInfo householdInfo) {
            updateLocalizationForIdentityChange("IdentityChange:onVideoCountryOfRecordChanged");
        }

        /**
         * Waits for full initialization before taking the lock, so an identity event cannot
         * resolve before secondary initialization. Must be called off the main thread because
         * processLocaleChange enforces it.
         */
        void updateLocalizationForIdentityChange(@Nonnull final String reportingReason) {
            // Never operate on a half-ready local store.
            waitOnFullInitialization();

            final ProfiledLock.Key key = mLocaleChangeLock.lock(reportingReason);
            try {
                // Cache important Territory data.
                mLocalizationConfig.setLastSeenUxLocale(LocaleResolutionUtils
                        .toOptionalLocale(mTerritoryConfig.getUxLocale()));
                mLocalizationConfig.setLastSeenPreferredLanguage(LocaleResolutionUtils
                        .toOptionalLocale(mTerritoryConfig.getPreferredLanguage()));

                // Update localization type from the latest config
                updateLocalizationTypeIfRequired();

                // Resolve the application locale with the current localization type
                final LocaleInfo localeInfo =
                        mLocalizationVersion.resolveApplicationLocale(getLocalesWithLanguageDownloaded());

                processLocaleChange(localeInfo);

                logLocalizationState(reportingReason);
            } finally {
                mLocaleChangeLock.unlock(key);
            }
        }
    }

    /**
     * Helper class to handle localization tasks that can run after primary initialization.
     */
    private class SecondaryLocalizationInitializationTask implements Runnable {
        @Override
        public void run() {
            // The secondary latch is started only when this task begins running on the background
            // thread.
            mSecondaryInitializationLatch.start(120L, TimeUnit.SECONDS);
            // Override loading below depends on the cache component being initialized.
            CacheComponent.getInstance().waitOnInitialized();

            // Load the string overrides for the initial application locale.
            mStringOverridesFetcher.initialize(mApplication);

            // Read once so initialization and the override lookup use the same locale.
            final Locale locale = mCurrentApplicationLocale;
            mStringOverrides = mStringOverridesFetcher.getStringOverrides(locale);

            // Sync up with local identity state and sync cached territory data we'll be using.
            mIdentity.waitOnInitializationUninterruptibly(); // Get territory info.

            // Only check for new languages if the downloaded set differs from the last resolved set.
            if (!mLocalizationConfig.getLastResolvedSupportedLocaleSet().equals(getLocalesWithLanguageDownloaded())) {
                mStringOverridesFetcher.checkForNewLanguagesDuringInitialization();
            }

            // Cached outside the lock but before resolution, so the resolver reads them.
            mLocalizationConfig.setLastSeenUxLocale(LocaleResolutionUtils
                    .toOptionalLocale(mTerritoryConfig.getUxLocale()));
            mLocalizationConfig.setLastSeenPreferredLanguage(LocaleResolutionUtils
                    .toOptionalLocale(mTerritoryConfig.getPreferredLanguage()));

            final ProfiledLock.Key key = mLocaleChangeLock.lock("Initialization:ResolveAgainstPrior");
            try {
                // Update localization type to any potential update in Territory Config.
                updateLocalizationTypeIfRequired();

                // Invoke the locale determination/update code for comparison against initial locale
                final LocaleInfo localeInfo =
                        mLocalizationVersion.resolveApplicationLocale(getLocalesWithLanguageDownloaded());
                // This may move the app away from the locale shown during primary initialization.
                // Any change goes through the normal change path, dialog included.
                processLocaleChange(localeInfo);

                logLocalizationState("Secondary Initialization");
            } finally {
                mLocaleChangeLock.unlock(key);
            }

            // Completed only after resolution. Waiters in waitOnFullInitialization then see the
            // resolved locale.
            mSecondaryInitializationLatch.complete();
        }
    }

    /**
     * Runs on the main thread and counts the latch down once, after every Activity has been
     * visited.
     */
    private static class UpdateActivityLocalesOnUI implements Runnable {
        private final ActiveActivities mActiveActivities;
        private final Locale mLocale;
        private final CountDownLatch mLatch;

        UpdateActivityLocalesOnUI(@Nonnull final ActiveActivities activeActivities,
                @Nonnull final Locale locale, @Nonnull final CountDownLatch countDownLatch) {
            mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");
            mLocale = Preconditions.checkNotNull(locale, "locale");
            mLatch = Preconditions.checkNotNull(countDownLatch, "latch");
        }

        @Override
        public void run() {
            for (final Activity activity : mActiveActivities.getActiveActivities()) {
                // Skip Activities that are terminating anyways
                if (activity.isFinishing()) {
                    continue;
                }

                // Update the Context locale.
                ContextLocaleHelper.updateContextLocale(activity, mLocale);

                // If Activity allows for smooth locale handling, dispatch the update to it.
                if (activity instanceof LocaleHandlingActivity) {
                    ((LocaleHandlingActivity) activity).onLocaleChanged();
                } else {
                    // Activities that cannot apply the locale in place are recreated so they
                    // reload resources in the new locale.
                    activity.recreate();
                }
            }

            mLatch.countDown();
        }
    }

    /**
     * The callback run by the framework when a configuration change occurs.
     */
    private class DeviceLocaleChangeCallback implements ComponentCallbacks {
        @Override
        public void onConfigurationChanged(final Configuration configuration) {
            // Stored synchronously on the main thread, so OS-based resolution on the worker thread
            // reads the new value.
            mSystemLocaleTracker.setDeviceOSLocale(configuration.locale);

            // Fires on every configuration change, not only language changes. processLocaleChange
            // returns early when the resolved locale is the same.
            final class UpdateDeviceLocaleIfNecessary implements Runnable {
                @Override
                public void run() {
                    waitOnFullInitialization(); // Wait for full initialization
                    // The lock is background-thread-only, so this cannot run inline in the
                    // callback.
                    final ProfiledLock.Key key = mLocaleChangeLock.lock("UpdateDeviceLocaleIfNecessary");
                    try {
                        final LocaleInfo localeInfo =
                                mLocalizationVersion.resolveApplicationLocale(getLocalesWithLanguageDownloaded());
                        processLocaleChange(localeInfo);
                    } finally {
                        mLocaleChangeLock.unlock(key);
                    }
                }
            }

            // Run asynchronously, since it waits for initialization and takes the locale change lock
            ProfiledThread.startFor(new UpdateDeviceLocaleIfNecessary(), "UpdateDeviceLocaleIfNecessary");
        }

        @Override
        public void onLowMemory() {
            // Not handled
        }
    }

    /**
     * Initialization-On-Demand Holder pattern: the singleton is created when first asked for.
     */
    private static final class SingletonHolder {
        /**
         * Volatile so that replacements by setInstance and resetInstance are visible to other
         * threads. The first instance is created when SingletonHolder is first accessed.
         */
        private static volatile Localization sInstance = new Localization();
    }

    private final IdentityChangeListener mIdentityChangeListener = new LocalizationIdentityChangeListener();

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final Identity mIdentity;
    private final LocalizationConfig mLocalizationConfig;
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final TerritoryConfig mTerritoryConfig;
    private final StringOverridesFetcher mStringOverridesFetcher;

    /**
     * Named after the runtime class, so subclasses show up under their own name.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(
            String.format("%s:Primary", this.getClass().getSimpleName()));

    private final InitializationLatch mSecondaryInitializationLatch = new InitializationLatch(
            String.format("%s:Secondary", this.getClass().getSimpleName()));

    private Application mApplication;
    private ActiveActivities mActiveActivities;
    private LanguageChangedDialogCoordinator mLanguageChangedDialogCoordinator;
    private volatile Type mLocalizationType;
    /**
     * The resolver specific to mLocalizationType.
     */
    private LocalizationVersion mLocalizationVersion;
    /**
     * The locale currently applied to the application and its activities, updated by processLocaleChange(LocaleInfo).
     */
    private volatile Locale mCurrentApplicationLocale;

    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Serializes every call into processLocaleChange. Only background threads may take it.
     */
    private final ProfiledLock mLocaleChangeLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.BACKGROUND_THREAD_ONLY);

    /**
     * Cache of the current application locale's string overrides. Initialized as an instance of a null string
     * override so it is never null.
     */
    private volatile StringOverrides mStringOverrides = new NoStringOverrides();

    /**
     * Read and written only on the main thread, so it is not volatile.
     */
    private boolean mRequiresWebviewInitialization = true;
}
