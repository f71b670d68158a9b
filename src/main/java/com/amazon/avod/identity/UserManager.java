/*
 * Builds a household snapshot (registered users, profiles and video region) and publishes it
 * through an atomic reference that readers get without locking. initialize starts a 120-second
 * latch and tries three sources in turn: the serialized snapshot kept in UserManagerConfig, then
 * LOCAL, then NETWORK. For the two non-APP sources, the video region and profiles lookups run on
 * the executor with retry while the subclass fetches users, and then each result is awaited for up
 * to 90 seconds. Each new snapshot is persisted before it is published. getHouseholdInfo,
 * refreshData and switchCurrentProfile all check the latch first, so they need initialize to have
 * completed.
 */
package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.util.Base64;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity.RefreshSource;
import com.amazon.avod.identity.VideoRegion.VideoRegionInfo;
import com.amazon.avod.identity.appstartup.AppStartupConfigRequest;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.IdentityMetrics;
import com.amazon.avod.identity.internal.MarketplaceManagerHelper;
import com.amazon.avod.metrics.DcmConfiguration;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.SimpleRetryCallable;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads and caches the {@link HouseholdInfo} (users, profiles and video region) from the app cache,
 * the local cache or the network.
 */
abstract class UserManager {

    /**
     * Singleton store that keeps the serialized snapshot and the last selected profile id between
     * runs.
     */
    private final UserManagerConfig mUserManagerConfig;

    /**
     * Stays null until a refresh succeeds. Each update replaces the whole snapshot with set and
     * never edits it in place, so readers always see one consistent HouseholdInfo.
     */
    protected final AtomicReference<HouseholdInfo> mHouseholdInfo = new AtomicReference<>();
    protected final AccountManager mAccountManager;
    protected final MarketplaceManagerHelper mMarketplaceManagerHelper;
    protected final InitializationLatch mInitializationLatch;

    /**
     * The caches are held as Suppliers, so get() runs inside the fetch callables at the moment
     * they execute, not here in the constructor.
     */
    private final Supplier<AppStartupConfigCache> mAppStartupConfigCache;
    private final Supplier<ProfilesCache> mProfilesCache;
    private final ProfilesFeatureToggle mProfilesFeatureToggle;
    private final ExecutorService mExecutor;
    /**
     * Only the data connection decides whether a failed attempt is retried; the exception passed
     * in is ignored. The manager itself is not kept in a field.
     */
    private final SimpleRetryCallable.RetryPolicy mRetryIfConnected;
    /**
     * True when the last profiles retrieval failed, so its stored status does not mean the feature was turned off.
     */
    private volatile boolean mLastProfilesFetchFailed;

    public UserManager(@Nonnull final AccountManager accountManager,
                       @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
                       @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCache,
                       @Nonnull final Supplier<ProfilesCache> profilesCache,
                       @Nonnull final NetworkConnectionManager networkConnectionManager,
                       @Nonnull final ExecutorService executor) {
        // Built first so that the latch exists before anything else can reach it.
        mInitializationLatch = new InitializationLatch(this);
        mAccountManager = Preconditions.checkNotNull(accountManager, "accountManager");
        mMarketplaceManagerHelper = Preconditions.checkNotNull(marketplaceManagerHelper, "marketplaceManagerHelper");
        mAppStartupConfigCache = Preconditions.checkNotNull(appStartupConfigCache, "appStartupConfigCache");
        mProfilesCache = Preconditions.checkNotNull(profilesCache, "profilesCache");
        mProfilesFeatureToggle = ProfilesFeatureToggle.getInstance();
        mUserManagerConfig = UserManagerConfig.getInstance();
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mRetryIfConnected = e -> networkConnectionManager.hasDataConnection();
    }

    /**
     * Completes initialization by loading user data, trying the app cache first, then the local cache
     * and finally the network.
     *
     * Calls {@link #setupBeforeInitialize(Context)}
     */
    public final void initialize(@Nonnull final Context context) throws InitializationException {
        // The latch starts before the subclass hook, so the setup work counts toward the
        // 120-second limit.
        mInitializationLatch.start(120L, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        setupBeforeInitialize(context);

        // Runs after the subclass hook and before any refresh attempt.
        mMarketplaceManagerHelper.initialize(context);

        try {
            DLog.logf("Refreshing HouseholdInfo from app cache...");
            // APP fails when nothing is stored or the profiles toggle no longer matches the stored
            // snapshot, and LOCAL is tried next. A NETWORK failure escapes initialize, and then
            // complete() is never reached.
            refreshHouseholdInfo(RefreshSource.APP);
        } catch (InitializationException e) {
            try {
                DLog.exceptionf(e, "Failed to refresh from app cache, refreshing HouseholdInfo from local cache");
                refreshHouseholdInfo(RefreshSource.LOCAL);
            } catch (InitializationException ex) {
                DLog.exceptionf(ex, "Failed to refresh from local cache, refreshing HouseholdInfo from network");
                refreshHouseholdInfo(RefreshSource.NETWORK);
            }
        }
        // Reached only after one of the three sources has published a snapshot.
        mInitializationLatch.complete();
    }

    /**
     * Reloads the household data from the given source. Failures are only propagated in weak mode.
     */
    public synchronized void refreshData(@Nonnull final RefreshSource refreshSource) {
        // Being synchronized keeps refreshes and profile switches from running at the same time
        // and overwriting each other's snapshot.
        mInitializationLatch.checkInitialized();
        try {
            refreshHouseholdInfo(refreshSource);
        } catch (InitializationException e) {
            // When not in weak mode the failure is swallowed, and the earlier snapshot stays both
            // published and persisted.
            Throwables2.propagateIfWeakMode(e);
        }

    }

    /**
     * Loads the household data from the given source. The APP source reads the last seen household
     * from the app config; other sources fetch the registered users, the video region and the profiles.
     * If Profiles can't be loaded we continue with a degraded state and report the failure as a metric.
     *
     * @param refreshSource Specified from which source to refresh data from.
     * @throws InitializationException when the HouseholdInfo could not be loaded.
     */
    private void refreshHouseholdInfo(@Nonnull final RefreshSource refreshSource) throws InitializationException {
            // The APP path makes no network or account calls; it only reads the snapshot stored by
            // an earlier refresh.
            if (refreshSource == RefreshSource.APP) {
                final Optional<HouseholdInfo> householdInfoOptional = mUserManagerConfig.getLastSeenHouseholdInfo();

                // The value is absent both when nothing was ever stored and when the stored value
                // failed to deserialize.
                if (!householdInfoOptional.isPresent()) {
                    throw new InitializationException(InitializationErrorCode.IDENTITY_UNKNOWN,
                                                      "Identity cache file not present at app level.");
                }

                // Checked only when a user is signed in. For example, a stored AVAILABLE status
                // with the toggle now off counts as a mismatch and throws, which forces a LOCAL
                // reload.
                if (householdInfoOptional.get().getCurrentUser().isPresent()) {
                    boolean profilesFeatureEnabledAndRecordTrigger = mProfilesFeatureToggle.getIsFeatureEnabledAndRecordTrigger();
                    boolean profilesFeatureEnabledHouseHoldInfo = householdInfoOptional.get().getProfiles().getStatus() == Profiles.Status.AVAILABLE;
                    if (profilesFeatureEnabledHouseHoldInfo != profilesFeatureEnabledAndRecordTrigger) {
                        throw new InitializationException(InitializationErrorCode.IDENTITY_UNKNOWN,
                                                          "Profiles feature availability has changed.");
                    }
                }

                DLog.logf("Identity successfully de-serialized household info from app cache: %s", householdInfoOptional.get());
                // The stored snapshot is published as it is and is not written back to the config.
                mHouseholdInfo.set(householdInfoOptional.get());
            } else {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                // This may be null when no one is signed in; both start methods below handle null.
                final String currentAccountId = mAccountManager.getAccountID();

                // Start VideoRegion and Profiles retrieval calls
                final Future<VideoRegion.VideoRegionInfo> videoRegionFuture = startVideoRegionRetrieval(currentAccountId);
                // Both futures are started before fetchRegisteredUsers, so all three lookups
                // overlap. The 90-second waits below begin only after the users have been fetched.
                final Future<Profiles> profilesFuture = startProfilesRetrieval(currentAccountId);

                // Any exception from the subclass leaves this method at once, and nothing is
                // persisted or published.
                final Users registeredUsers = fetchRegisteredUsers(refreshSource, currentAccountId);
                final Optional<User> currentUser = registeredUsers.getCurrentUser();

                if (!currentUser.isPresent()) {
                    // Sets the metrics role pivot to "unauthenticated" or to the user's role name
                    // in lower case.
                    DcmConfiguration.getInstance().setRolePivot("unauthenticated");
                } else {
                    DcmConfiguration.getInstance().setRolePivot(currentUser.get().getRole().name().toLowerCase(Locale.US));
                }

                // Get VideoRegion result that is currently executing
                VideoRegionInfo videoRegionInfo;
                try {
                    // A timeout, execution failure or interruption does not fail the refresh. It
                    // becomes a VideoRegionInfo that carries the error, and cancel(true)
                    // interrupts the task if it is still running.
                    videoRegionInfo = videoRegionFuture.get(RetryConfig.WAIT_SECONDS, TimeUnit.SECONDS);
                } catch (final Exception e) {
                    videoRegionInfo = new VideoRegionInfo(VideoRegionError.fromException(e));
                    videoRegionFuture.cancel(true);
                    DLog.exceptionf(e, "Unable to retrieve VideoRegion");
                }

                // Get Profiles result that is currently executing.
                // OR shortcut to UNAVAILABLE_FEATURE_TURNED_OFF if it was turned off for the same account in the
                // previous load.
                Profiles profiles = lastLoadedProfiles(mHouseholdInfo.get(), currentAccountId);
                try {
                    // Waiting is skipped only when the last load for this same account said turned
                    // off and that status came from a real answer. A status written by the catch
                    // block below sets the flag, so the next refresh waits on the future again.
                    if (profiles != null && profiles.getStatus() == Profiles.Status.UNAVAILABLE_FEATURE_TURNED_OFF
                            && !mLastProfilesFetchFailed) {
                        profiles = Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF;
                    } else {
                        // The future may already hold an immediate UNAVAILABLE value from
                        // startProfilesRetrieval, and that also counts as a successful fetch.
                        profiles = profilesFuture.get(RetryConfig.WAIT_SECONDS, TimeUnit.SECONDS);
                        mLastProfilesFetchFailed = false;
                    }
                } catch (final Exception e) {
                    DLog.exceptionf(e, "Unable to retrieve Profiles");

                    profilesFuture.cancel(true);
                    // The flag is set so that the turned-off status assigned below is not reused
                    // as a shortcut on the next refresh.
                    mLastProfilesFetchFailed = true;
                    handleProfilesFetchFailure();
                    Profiles unavailableProfiles = Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF;
                    // If this account had AVAILABLE profiles before, they are kept. In any other
                    // case, including a first load, the result is UNAVAILABLE_FEATURE_TURNED_OFF.
                    if (profiles == null || profiles.getStatus() != Profiles.Status.AVAILABLE) {
                        // No previously available profile data to keep, so treat the feature as unavailable
                        profiles = unavailableProfiles;
                    } else {
                        // Profiles were available before but can no longer be loaded; this shouldn't happen.
                        Preconditions2.failWeakly("Somehow lost profile data mid-run; did something force-delete the cache?");
                    }
                }

                // Runs before the new snapshot is built, persisted or published.
                Marketplace.checkJpAccountPoolPfmMatch(registeredUsers.getMarketplaceInfo());
                final HouseholdInfo newHouseholdInfo = new HouseholdInfo(registeredUsers, profiles, videoRegionInfo);
                // The snapshot is persisted before it is published, so a later APP refresh reads
                // exactly what is now live.
                mUserManagerConfig.setLastSeenHouseholdInfo(newHouseholdInfo);

                DLog.logf("Identity successfully updated household to %s", newHouseholdInfo);
                mHouseholdInfo.set(newHouseholdInfo);
            }
    }

    /**
     * This method is called before initialization to perform setup tasks. Subclasses may override it.
     */
    protected void setupBeforeInitialize(@Nonnull final Context context) {
    }

    /**
     * Return the last loaded {@link HouseholdInfo}
     */
    public HouseholdInfo getHouseholdInfo() {
        // Returns the latest published snapshot without copying it.
        mInitializationLatch.checkInitialized();
        return mHouseholdInfo.get();
    }

    /**
     * Switches the currently authenticated user's current profile setting.
     *
     * Internally this updates the cached {@link HouseholdInfo} and the current profile id in the
     * {@code UserManagerConfig} singleton. It also updates the cached {@code HouseholdInfo} reference.
     *
     * See: {@link #getHouseholdInfo()} {@link Profiles#getCurrentProfile()}
     *
     * @param profileId {@code ProfileModel.getProfileId()}
     * @return false if the profile doesn't exist, true otherwise.
     */
    public synchronized boolean switchCurrentProfile(@Nonnull final String profileId) {
        mInitializationLatch.checkInitialized();
        // The snapshot is read once, and every later step derives from this local copy.
        final HouseholdInfo currentHouseholdInfo = mHouseholdInfo.get();

        final Profiles.Factory profilesFactory = new Profiles.Factory();
        // An unknown id returns false and nothing is written.
        if (!currentHouseholdInfo.getProfiles().getProfile(profileId).isPresent()) {
            DLog.warnf("Identity unable to change profile selection to %s", DLog.maskString(profileId));
            return false;
        }
        final ProfileModel oldCurrentProfile = currentHouseholdInfo.getProfiles().getCurrentProfile().orNull();
        // Choosing the profile that is already current returns true without persisting anything.
        if (oldCurrentProfile != null && profileId.equals(oldCurrentProfile.getProfileId())) {
            DLog.logf("Identity skipping profile change because current profile is the same as new profile");
            return true;
        }
        final Profiles profiles = profilesFactory.switchCurrentProfile(currentHouseholdInfo.getProfiles(), profileId);
        final HouseholdInfo newHouseholdInfo =
                new HouseholdInfo(currentHouseholdInfo.getUsers(), profiles, currentHouseholdInfo.getVideoRegionInfo());

        // Both values are stored. The snapshot serves later APP loads, and the id lets
        // FetchProfilesCallable bring the choice back after a LOCAL or NETWORK reload.
        mUserManagerConfig.setLastSeenHouseholdInfo(newHouseholdInfo);
        mUserManagerConfig.setCurrentProfileId(profileId);
        mHouseholdInfo.set(newHouseholdInfo);

        DLog.logf("Identity updated current profile to %s", DLog.maskString(profileId));
        return true;
    }

    @Nonnull
    protected abstract Users fetchRegisteredUsers(RefreshSource refreshSource, String currentAccountId) throws InitializationException;

    /**
     * InitializationException is rethrown unchanged, InterruptedException maps to
     * IDENTITY_RETRIEVAL_INTERRUPTED, and any other exception maps to IDENTITY_UNKNOWN with the
     * original as its cause.
     */
    protected void rethrowException(final Exception ex) throws InitializationException {
        if (ex instanceof InitializationException) {
            throw (InitializationException) ex;
        }

        if (ex instanceof InterruptedException) {
            throw new InitializationException(InitializationErrorCode.IDENTITY_RETRIEVAL_INTERRUPTED,
                    "Retrieval interrupted", ex);
        }
        throw new InitializationException(InitializationErrorCode.IDENTITY_UNKNOWN,
                "Unknown failure", ex);
    }

    @Nonnull
    private Future<Profiles> startProfilesRetrieval(@Nullable String currentAccountId) {
        // With no account, no task is submitted: the Unknown metric is reported and NOT_REGISTERED
        // comes back at once.
        if (currentAccountId == null) {
            reportProfileInitializationResult(Result.Unknown);
            return Futures.immediateFuture(Profiles.Factory.UNAVAILABLE_NOT_REGISTERED);
        }

        // When the toggle is off, the Cancelled metric is reported and TURNED_OFF comes back at
        // once without any request.
        if (!mProfilesFeatureToggle.getIsFeatureEnabledAndRecordTrigger()) {
            reportProfileInitializationResult(Result.Cancelled);
            return Futures.immediateFuture(Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF);
        }

        // Up to five tries, each retried only while connected. With a 5-second start, a growth of
        // 1.5 and a 30-second cap, the constants give 5, 7.5, 11.25 and 16.875 seconds.
        SimpleRetryCallable<Profiles> fetchProfiles = SimpleRetryCallable.builder(new FetchProfilesCallable(currentAccountId))
                .withExponentialBackoff(RetryConfig.INITIAL_BACKOFF_SECONDS, RetryConfig.MAX_BACKOFF_SECONDS, TimeUnit.SECONDS, RetryConfig.GROWTH_FACTOR)
                .withNumTries(RetryConfig.MAX_RETRIES)
                .withRetryPolicy(mRetryIfConnected)
                .build();
        // refreshHouseholdInfo waits on this future and cancels it if the wait fails.
        return mExecutor.submit(fetchProfiles);
    }

    private static void reportProfileInitializationResult(@Nonnull Result result) {
        // One counter is reported per outcome, with the Result name as a parameter.
        new ValidatedCounterMetricBuilder(IdentityMetrics.PROFILE_INITIALIZATION)
                .addNameParameter(result).report();
    }

    /**
     * Returns the profiles loaded during the previous refresh if they belong to the given account, otherwise null.
     */
    @Nullable
    private Profiles lastLoadedProfiles(@Nullable final HouseholdInfo householdInfo, @Nullable final String currentAccountId) {
        // A previous state exists only after a refresh has succeeded, so the first load always
        // returns null.
        if (householdInfo == null) {
            DLog.devf("Identity.lastLoadedProfiles() - returning null. First time load.");
            return null;
        }
        if (currentAccountId == null) {
            DLog.devf("Identity.lastLoadedProfiles() - returning null. Previous state irrelevant, no longer signed in.");
            return null;
        }
        // Profiles are reused only when the previous current user has the same account id.
        // Objects.equal allows for a null id.
        if (householdInfo.getCurrentUser().isPresent()
                && Objects.equal(householdInfo.getCurrentUser().get().getAccountId(), currentAccountId)) {
            DLog.devf("Identity.lastLoadedProfiles() - returning %s.", householdInfo.getProfiles());
            return householdInfo.getProfiles();
        }
        DLog.devf("Identity.lastLoadedProfiles() - returning null. Previous state irrelevant, different user or no user.");
        return null;
    }

    /**
     * Reports a failed profile initialization to the metrics.
     */
    private void handleProfilesFetchFailure() {
        // Reports Failure; the caller handles the state.
        final Result unavailableError = Result.Failure;
        reportProfileInitializationResult(unavailableError);
    }


    /**
     * Loads the profiles of the given account and selects the current profile.
     */
    protected class FetchProfilesCallable implements Callable<Profiles> {
        private final String mCurrentAccountId;

        FetchProfilesCallable(@Nonnull String currentAccountId) {
            // Null is rejected, because the profiles request needs an account token.
            mCurrentAccountId = Preconditions.checkNotNull(currentAccountId, "currentAccountId");
        }

        @Override
        public Profiles call() throws DataLoadException {
            final Profiles.Factory profilesFactory = new Profiles.Factory();

            // The token is scoped to this account, so the profiles request is made for that
            // account.
            final TokenKey tokenKey = TokenKey.forAccount(mCurrentAccountId);
            final GetProfilesRequest profilesRequest = new GetProfilesRequest(RequestPriority.CRITICAL, tokenKey);

            // Any DataLoadException from the cache escapes call and is handled by the retry
            // wrapper, then by the future.
            final Profiles profiles = profilesFactory.fromServiceResponse(mProfilesCache.get().get(profilesRequest));

            // A response without a default profile throws here, so Success is never reported and
            // the caller takes its fetch-failure path.
            Preconditions.checkState(profiles.getDefaultProfile().isPresent(), "must be present");
            reportProfileInitializationResult(Result.Success);

            // Keep the previously selected profile if it still exists, otherwise fall back to the default profile.
            final String previouslySwitchedProfileId = mUserManagerConfig.getCurrentProfileId();
            // For example, if the stored id "p2" is not in the new response, or no id was ever
            // stored, the default profile becomes current.
            if (previouslySwitchedProfileId == null || !profiles.getProfile(previouslySwitchedProfileId).isPresent()) {
                final String defaultProfileId = profiles.getDefaultProfile().get().getProfileId();
                return profilesFactory.switchCurrentProfile(profiles, defaultProfileId);
            }

            return profilesFactory.switchCurrentProfile(profiles, previouslySwitchedProfileId);
        }
    }

    @Nonnull
    private Future<VideoRegionInfo> startVideoRegionRetrieval(@Nullable final String currentAccountId) {
        // Unlike profiles, this is submitted even with no account. It uses the same backoff, try
        // count and connectivity policy.
        SimpleRetryCallable<VideoRegionInfo> fetchVideoRegion = SimpleRetryCallable.builder(new FetchVideoRegionCallable(currentAccountId))
                .withExponentialBackoff(RetryConfig.INITIAL_BACKOFF_SECONDS, RetryConfig.MAX_BACKOFF_SECONDS, TimeUnit.SECONDS, RetryConfig.GROWTH_FACTOR)
                .withNumTries(RetryConfig.MAX_RETRIES)
                .withRetryPolicy(mRetryIfConnected)
                .build();
        return mExecutor.submit(fetchVideoRegion);
    }

    /**
     * Loads the AppStartupConfig and creates the VideoRegion from it.
     */
    protected class FetchVideoRegionCallable implements Callable<VideoRegionInfo> {
        private final String mCurrentAccountId;

        FetchVideoRegionCallable(@Nullable String currentAccountId) {
            mCurrentAccountId = currentAccountId;
        }

        @Override
        public VideoRegionInfo call() throws Exception {
            // With no account the token is null, so the config request is made without an account
            // token.
            final TokenKey tokenKey = (mCurrentAccountId == null ? null : TokenKey.forAccount(mCurrentAccountId));

            final AppStartupConfigRequest atvConfigRequest = new AppStartupConfigRequest(RequestPriority.CRITICAL, tokenKey);
            final AppStartupConfigResponse atvConfigResponse = mAppStartupConfigCache.get().get(atvConfigRequest);

            // must set pivots before VideoRegion.create() attempts to use any relevant pivots
            initializeAppStartupConfigPivots(atvConfigResponse);

            return VideoRegion.create(atvConfigResponse);
        }
    }

    /**
     * Sets the metrics pivots that come from the {@link AppStartupConfigResponse}.
     */
    private void initializeAppStartupConfigPivots(@Nullable AppStartupConfigResponse appStartupConfigResponse) {
        // A null response leaves the existing pivot unchanged.
        if (appStartupConfigResponse == null) {
            return;
        }
        DcmConfiguration.getInstance().setVcrPivot(appStartupConfigResponse.videoCountryOfRecordPivot);
    }


    /**
     * Stores the last seen HouseholdInfo, serialized and Base64 encoded, and the current profile id.
     */
    private static class UserManagerConfig extends ConfigBase {
        /**
         * Holds a Base64 string of the serialized HouseholdInfo. The null default means nothing
         * has been stored.
         */
        private ConfigurationValue<String> mHouseholdInfo = newStringConfigValue("householdInfo", null, ConfigType.INTERNAL);
        private ConfigurationValue<String> mCurrentProfileId = newStringConfigValue("currentProfileId", null, ConfigType.INTERNAL);

        /**
         * Every caller shares one instance.
         */
        @Nonnull
        public static UserManagerConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        protected UserManagerConfig() {
            super("aiv.UserManagerConfig");
        }

        @Nonnull
        public Optional<HouseholdInfo> getLastSeenHouseholdInfo() {
            final String objStr = mHouseholdInfo.getValue();
            if (objStr == null) {
                return Optional.absent();
            }
            try {
                // A SerializationException yields absent, so a stored value that cannot be read
                // makes the APP refresh fail over to LOCAL.
                return Optional.fromNullable(CastUtils.castTo(
                        SerializationUtils.deserialize(Base64.decode(objStr, Base64.NO_WRAP)), HouseholdInfo.class));
            } catch (SerializationException e) {
                return Optional.absent();
            }
        }

        public void setLastSeenHouseholdInfo(@Nonnull final HouseholdInfo household) {
            try {
                // NO_WRAP keeps the encoding on one line and matches the flag used to decode it.
                final String objStr = Base64.encodeToString(SerializationUtils.serialize(household), Base64.NO_WRAP);
                mHouseholdInfo.updateValue(objStr);
            } catch (SerializationException e) {
                // Weak mode rethrows. Otherwise the stored value is cleared so that an older
                // snapshot is not loaded on a later APP refresh.
                Throwables2.propagateIfWeakMode(String.format("Could not serialize household info to disk: %s", household), e);
                mHouseholdInfo.updateValue(null);
            }
        }

        /**
         * The id of the profile last switched to, if any.
         */
        @Nullable
        public String getCurrentProfileId() {
            return mCurrentProfileId.getValue();
        }

        /**
         * An explicit setter for the current <code>ProfileId</code>
         */
        public void setCurrentProfileId(@Nullable final String currentProfileId) {
            mCurrentProfileId.updateValue(currentProfileId);
        }

        private static class SingletonHolder {
            /**
             * The holder class creates the instance lazily on first use, and JVM class
             * initialization makes that creation thread-safe.
             */
            static final UserManagerConfig INSTANCE = new UserManagerConfig();
        }
    }

    /**
     * Each non-APP refresh submits two tasks: video region and profiles.
     */
    protected static final int THREAD_POOL_SIZE = 2;
    /**
     * The retry limits are NETWORK 5 (MAX_RETRIES), LOCAL 3 and APP 1, and every RefreshSource
     * value must have an entry.
     */
    protected static final ImmutableMap<RefreshSource, Integer> REFRESH_MAX_RETRY_ATTEMPTS =
            Preconditions2.checkFullKeyMapping(RefreshSource.class,
                    ImmutableMap.of(
                            RefreshSource.NETWORK, RetryConfig.MAX_RETRIES,
                            RefreshSource.LOCAL, 3,
                            RefreshSource.APP, 1));


    /**
     * Backoff, retry and wait timings for the VideoRegion and Profiles retrieval calls
     */
    private static class RetryConfig {
        /**
         * The growth factor multiplies the backoff after each failed try, starting at
         * INITIAL_BACKOFF_SECONDS and never going beyond MAX_BACKOFF_SECONDS.
         */
        final static float GROWTH_FACTOR = 1.5f;
        final static long INITIAL_BACKOFF_SECONDS = 5;
        final static long MAX_BACKOFF_SECONDS = 30;
        // Time in seconds we wait for a call to complete before we consider it failed and proceed
        final static long WAIT_SECONDS = 90;
        /**
         * This counts total tries, including the first attempt.
         */
        final static int MAX_RETRIES = 5;
    }
}
