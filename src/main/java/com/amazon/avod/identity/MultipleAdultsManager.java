/*
 * Builds the device's Users snapshot by combining accounts known to the local account manager with
 * the member list from the household library. A fetch runs FetchHouseholdCallable under a retry
 * wrapper on the inherited executor. The callable blocks on the household library's asynchronous
 * callback through GetUsersCallbackSync, looks up the marketplace, turns the members into a map
 * keyed by directed id, and checks that every account the account manager reports appears in that
 * map. setupBeforeInitialize must run before any fetch, since it creates the household manager
 * that the callable uses.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.alta.h2contracts.api.H2HouseholdManager;
import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;
import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.IH2Callback;
import com.amazon.alta.h2shared.models.UserState;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.MarketplaceManagerHelper;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SimpleRetryCallable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identity manager backed by the household library, supporting multiple adult accounts.
 */
class MultipleAdultsManager extends UserManager {
    /**
     * Fixed wait between attempts in fetchRegisteredUsers.
     */
    private static final long RETRY_INTERVAL_SECONDS = 5L;
    /**
     * Only these two roles get a User role; PENDING_ADULT members are skipped in
     * createHouseholdUsersMap before this map is read.
     */
    private static final ImmutableMap<HouseholdRole, User.Role> ROLES = ImmutableMap.of(
            HouseholdRole.ADULT, User.Role.ADULT,
            HouseholdRole.CHILD, User.Role.CHILD
    );

    /**
     * Null until setupBeforeInitialize runs; getUsersResponse dereferences it.
     */
    private H2HouseholdManager mHouseholdManager;

    /**
     * Constructor meant to be called by means other than tests
     */
    public MultipleAdultsManager(@Nonnull final AccountManager accountManager,
                                 @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
                                 @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier) {
        // Uses the shared NetworkConnectionManager instance.
        this(accountManager, appStartupConfigCacheSupplier, profilesCacheSupplier, NetworkConnectionManager.getInstance());

    }

    /**
     * Constructor meant to be called by means other than tests
     */
    public MultipleAdultsManager(@Nonnull final AccountManager accountManager,
                                 @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
                                 @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
                                 @Nonnull final NetworkConnectionManager networkConnectionManager) {
        // The marketplace helper shares the same network manager; the executor has two threads,
        // and idle core threads end after one minute.
        this(accountManager,
             new MarketplaceManagerHelper(networkConnectionManager),
             appStartupConfigCacheSupplier, profilesCacheSupplier,
             networkConnectionManager, ExecutorBuilder.newBuilderFor(MultipleAdultsManager.class, "FetchIdentityData")
                        .withFixedThreadPoolSize(2)
                        .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                        .build());
    }

    /**
     * Constructor meant to be called by tests
     */
    MultipleAdultsManager(@Nonnull final AccountManager accountManager,
                          @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
                          @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
                          @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
                          @Nonnull final NetworkConnectionManager networkConnectionManager,
                          @Nonnull final ExecutorService executorService) {
        super(accountManager, marketplaceManagerHelper, appStartupConfigCacheSupplier, profilesCacheSupplier, networkConnectionManager, executorService);
    }

    @Override
    protected void setupBeforeInitialize(Context context) {
        mHouseholdManager = new H2HouseholdManager(context);
    }

    @Override
    protected Users fetchRegisteredUsers(@Nonnull final Identity.RefreshSource refreshSource,
                                         final @Nullable String currentAccountId) throws InitializationException {
        // Each attempt runs a new call() of the same callable; the attempt count comes from
        // REFRESH_MAX_RETRY_ATTEMPTS for this refresh source, with five seconds between attempts.
        final Callable<Users> getHouseholdSupplier = SimpleRetryCallable
                .builder(new FetchHouseholdCallable(refreshSource, currentAccountId))
                .withConstantBackoff(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .withNumTries(REFRESH_MAX_RETRY_ATTEMPTS.get(refreshSource))
                .build();
        try {
            return getHouseholdSupplier.call();
        } catch (final Exception e) {
            // If rethrowException returns instead of throwing, the IllegalStateException still
            // ends the method, because every path must return or throw.
            rethrowException(e);
            // This should never happen
            throw new IllegalStateException("Unreachable line");
        }
    }

    /**
     * Ensures each user the account manager reports exists in the household map. Later checks
     * overwrite reportString, so only the last failure is reported; if both the current and the
     * device primary user are missing, the message names the device primary user.
     */
    private void validateHH2andMAPData(final @Nullable User currentUser,
                                       final @Nullable User packageLevelUser,
                                       final @Nullable User devicePrimaryUser,
                                       final @Nullable ImmutableMap<String, User> allRegisteredUsersMap)
            throws InitializationException {
        String reportString = null;
        if (allRegisteredUsersMap == null) {
            reportString = "allRegisteredUsersMap shouldn't be null";
        } else if (allRegisteredUsersMap.isEmpty()) {
            // The household library returned no users, so MAP must not report any user either.
            if (currentUser != null) {
                reportString = "currentUser is non-null when allRegisteredUsers is empty";
            }
            if (packageLevelUser != null) {
                reportString = "packageLevelUser is non-null when allRegisteredUsers is empty";
            }
            if (devicePrimaryUser != null) {
                reportString = "devicePrimaryUser is non-null when allRegisteredUsers is empty";
            }
        } else {
            if (!checkUser(currentUser, allRegisteredUsersMap)) {
                reportString = "current user doesn't exist in all registered users set";
            }
            if (!checkUser(packageLevelUser, allRegisteredUsersMap)) {
                reportString = "package level user doesn't exist in all registered users set";
            }
            if (!checkUser(devicePrimaryUser, allRegisteredUsersMap)) {
                reportString = "device primary user doesn't exist in all registered users set";
            }
        }

        if (reportString != null) {
            throw new InitializationException(InitializationErrorCode.MAP_HOUSEHOLD_DATA_MISMATCH,
                    reportString);
        }
    }

    private boolean checkUser(final @Nullable User user,
                              @Nonnull final ImmutableMap<String, User> allRegisteredUsersMap) {
        // An absent user is allowed and counts as found.
        if (user == null) {
            return true;
        }
        // Matches by User equality over the values, not by key.
        return allRegisteredUsersMap.values().contains(user);
    }

    /**
     * Turns the household library's asynchronous callback into a blocking call, using a latch that
     * opens once.
     */
    private static class GetUsersCallbackSync implements IH2Callback.IGetUsersCallback {
        private final CountDownLatch mWaitForGetUsersResponse = new CountDownLatch(1);
        private final AtomicReference<GetUsersResponse> mGetUsersResponseRef = new AtomicReference<>();

        @Override
        public void onResult(final GetUsersResponse getUsersResponse) {
            // The response is stored before the latch opens, so a thread released by the latch
            // reads it.
            mGetUsersResponseRef.set(getUsersResponse);
            mWaitForGetUsersResponse.countDown();
        }

        public GetUsersResponse getUsersResponse() {
            // Waits with no timeout until onResult runs; an interrupt does not end the wait.
            Uninterruptibles.awaitUninterruptibly(mWaitForGetUsersResponse);
            return mGetUsersResponseRef.get();
        }
    }

    /**
     * One instance serves all retry attempts; each call() starts from scratch.
     */
    private class FetchHouseholdCallable implements Callable<Users> {
        private final Identity.RefreshSource mRefreshSource;
        private final String mCurrentAccountId;

        private FetchHouseholdCallable(@Nonnull final Identity.RefreshSource refreshSource, final @Nullable String currentAccountId) {
            this.mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
            this.mCurrentAccountId = currentAccountId;
        }

        // NB: If you modify this method, try to preserve the flag ordering and minimize network activity if possible
        @Override
        public Users call() throws Exception {
            // With no current account, returns at once without calling the household library or
            // the network.
            if (mCurrentAccountId == null) {
                DLog.logf("No current user; returning %s", Users.UNREGISTERED);
                return Users.UNREGISTERED;
            }

            // Local account checks run first, then the household call, then the marketplace
            // lookup, which may go to the server, so an unregistered device makes no remote calls.
            final String devicePrimaryId = mAccountManager.getDevicePrimaryAccountId();
            if (devicePrimaryId == null) {
                DLog.logf("No user registered to the device; returning %s", Users.UNREGISTERED);
                return Users.UNREGISTERED;
            }

            final GetUsersResponse getUsersResponse = getUsersResponse();
            // Throwing lets the retry wrapper try again until its attempts run out.
            if (!getUsersResponse.succeeded()) {
                throw new InitializationException(InitializationErrorCode.COULD_NOT_FETCH_HOUSEHOLD_DATA,
                        "Failed to get users response from GetUsersResponse");
            }

            final Users.MarketplaceInfo marketplaceInfo = getMarketplaceInfo(mRefreshSource, mCurrentAccountId);
            // Compared by identity against the helper's sentinel value for a failed fetch.
            if (marketplaceInfo == MarketplaceManagerHelper.COULD_NOT_FETCH_MARKETPLACE) {
                throw new InitializationException(InitializationErrorCode.COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
                        "Failed to fetch marketplace");
            }

            final ImmutableMap<String, User> householdUsersMap = extractAndValidateRegisteredUsers(getUsersResponse);
            // Each lookup gives null when that id is not a household member; validation then
            // rejects the missing non-null users.
            final User currentUser = householdUsersMap.get(mCurrentAccountId);
            final User devicePrimaryUser = householdUsersMap.get(devicePrimaryId);
            final User packagePrimaryUser = householdUsersMap.get(mAccountManager.getPackagePrimaryAccountId());

            validateHH2andMAPData(currentUser, packagePrimaryUser, devicePrimaryUser, householdUsersMap);

            final Users users = new Users(currentUser, packagePrimaryUser, devicePrimaryUser, householdUsersMap, marketplaceInfo);
            DLog.logf("Returning %s", users);
            return users;
        }

        /**
         * Extracts the list of users from the HH2 API GetUsersResponse and converts them into the old presentation
         * as a map of strings to users
         * @return non-null
         */
        private ImmutableMap<String, User> extractAndValidateRegisteredUsers(@Nonnull final GetUsersResponse getUsersResponse) throws
                InitializationException {
            final List<AmazonUser> amazonUsers = getUsersResponse.getHouseholdMembers();
            return createHouseholdUsersMap(amazonUsers);
        }

        /**
         * @param amazonUsers A non-null list of AmazonUsers returned from the household library
         */
        private ImmutableMap<String, User> createHouseholdUsersMap(final List<AmazonUser> amazonUsers) throws InitializationException {
            final ImmutableMap.Builder<String, User> householdUsersMapBuilder = ImmutableMap.builder();
            final Set<String> houseHoldMemberSet = Sets.newHashSet();
            final Set<Integer> androidIdSet = Sets.newHashSet();

            // Example: an ADULT "a" and a CHILD "b" that both have android ID 10 throw
            // DUPLICATE_USER_FOR_ANDROID_ID on the second entry.
            for (final AmazonUser amazonUser : amazonUsers) {
                // A null directed id throws NullPointerException, and an empty one throws
                // IllegalArgumentException, both from Preconditions.
                final String directedId = Preconditions.checkNotNull(amazonUser.getDirectedId(), "directedId");
                Preconditions.checkArgument(!Strings.isNullOrEmpty(directedId), "empty directedId");
                // The checked Integer is unboxed to int, so a null throws before unboxing can
                // fail.
                final int androidId = Preconditions.checkNotNull(amazonUser.getAndroidId(), "androidId");
                final HouseholdRole amazonUserRole = Preconditions.checkNotNull(amazonUser.getRole(), "role");
                DLog.logf("%s detected with android ID: %s", amazonUserRole.name(), androidId);

                // Pending adults are skipped before the duplicate checks, so they never add an
                // entry or cause a duplicate error.
                if (amazonUserRole == HouseholdRole.PENDING_ADULT) {
                    continue;
                }
                // Set.add returns false for an id already seen, so the duplicate gets a specific
                // error code before the map builder ever sees a repeated key.
                if (!houseHoldMemberSet.add(directedId)) {
                    throw new InitializationException(InitializationErrorCode.DUPLICATE_USER,
                            String.format("Duplicate directed ID %s detected in household", DLog.maskString(directedId)));
                }
                if (!androidIdSet.add(androidId)) {
                    throw new InitializationException(InitializationErrorCode.DUPLICATE_USER_FOR_ANDROID_ID,
                            String.format("Duplicate android ID %s detected in household", androidId));
                }
                householdUsersMapBuilder.put(directedId, new User(ROLES.get(amazonUser.getRole()), directedId, amazonUser.getAndroidId()));
            }
            return householdUsersMapBuilder.build();
        }

        @Nonnull
        private Users.MarketplaceInfo getMarketplaceInfo(final Identity.RefreshSource refreshSource, final String currentAccountId) {
            // Only a NETWORK refresh asks the helper to fetch from the server; every other source
            // passes false.
            boolean fetchFromServer = refreshSource == Identity.RefreshSource.NETWORK;
            return mMarketplaceManagerHelper.getRefreshedMarketplace(fetchFromServer, currentAccountId);
        }

        @Nonnull
        private GetUsersResponse getUsersResponse() {
            final GetUsersCallbackSync getUsersCallbackSync = new GetUsersCallbackSync();
            // Registers the blocking callback, then waits on it in the next line; this thread
            // stays blocked until the library calls back.
            mHouseholdManager.getUsers(UserState.REGISTERED, null, getUsersCallbackSync);
            // A null response throws NullPointerException with this message.
            return Preconditions.checkNotNull(getUsersCallbackSync.getUsersResponse(), "Couldn't get the household members!");
        }
    }
}
