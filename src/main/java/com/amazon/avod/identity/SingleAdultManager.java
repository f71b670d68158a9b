/*
 * Works out which accounts count as registered users on a device where every account shares one
 * Android user. The overridden fetchRegisteredUsers returns Users.UNREGISTERED when there is no
 * current account or no device primary account. Otherwise it fetches marketplace info for the
 * current account through FetchMarketplaceCallable, with retries. It then gives each registered
 * account a role by device type and wraps the current, package primary and device primary users
 * with that info in a Users object. The public constructor chains down, building a marketplace
 * helper and a two-thread executor that are handed to the superclass.
 */
package com.amazon.avod.identity;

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
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * UserManager whose set of registered users is the set of accounts registered to the device.
 * The device primary account is an adult; other accounts are children on Fire TV and Echo
 * devices and adults elsewhere.
 *
 * <p>The user registered to the device is the device primary user. The user that made a request
 * is the current user, which can differ from the package primary user.
 */
class SingleAdultManager extends UserManager {
    /**
     * Android user id given to every user.
     */
    private static final int ANDROID_ID = 0;

    /**
     * Constant wait between marketplace fetch attempts; with three tries, a failing fetch waits up
     * to two 3-second gaps, about 6 seconds, before giving up.
     */
    private static final long RETRY_INTERVAL_SECONDS = 3;

    private final DeviceProperties mDeviceProperties;

    /**
     * @param accountManager With which to get account information.
     */
    public SingleAdultManager(@Nonnull final AccountManager accountManager,
                              @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
                              @Nonnull final Supplier<ProfilesCache> profileCacheSupplier) {
        // Supplies the process-wide network manager and device properties so that callers only
        // pass the account and cache dependencies.
        this(accountManager,
                appStartupConfigCacheSupplier,
                profileCacheSupplier,
                NetworkConnectionManager.getInstance(),
                DeviceProperties.getInstance());
    }

    private SingleAdultManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
            @Nonnull final Supplier<ProfilesCache> profileCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DeviceProperties deviceProperties) {
        // The executor keeps up to two threads and lets idle core threads end after one minute, so
        // it costs no threads when unused.
        this(accountManager,
                new MarketplaceManagerHelper(networkConnectionManager),
                appStartupConfigCacheSupplier,
                profileCacheSupplier,
                networkConnectionManager,
                deviceProperties,
                ExecutorBuilder.newBuilderFor(SingleAdultManager.class, "FetchIdentityData")
                        .withFixedThreadPoolSize(2)
                        .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                        .build());
    }

    /**
     * @param accountManager With which to get account information.
     * @param marketplaceManagerHelper With which to get marketplace info.
     * @param networkConnectionManager With which to observe network changes.
     * @param identityDataExecutorService For fetching Identity data from various managers.
     */
    SingleAdultManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCacheSupplier,
            @Nonnull final Supplier<ProfilesCache> profileCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final ExecutorService identityDataExecutorService) {
        super(accountManager, marketplaceManagerHelper,
                appStartupConfigCacheSupplier, profileCacheSupplier,
                networkConnectionManager, identityDataExecutorService);

        // Read only in fetchRegisteredUsers to decide whether non-primary accounts are children.
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    //----------------------------------------------------------------------------------------------
    // Compute registration status
    //----------------------------------------------------------------------------------------------

    @Override
    protected Users fetchRegisteredUsers(final Identity.RefreshSource source,
                                         final String accountId) throws InitializationException {
        // A null account id short-circuits before any marketplace call, so signed-out refreshes
        // never touch the network.
        if (accountId == null) {
            DLog.logf("No current user; returning %s", Users.UNREGISTERED);
            return Users.UNREGISTERED;
        }

        final String devicePrimaryUserId = mAccountManager.getDevicePrimaryAccountId();
        if (devicePrimaryUserId == null) {
            DLog.logf("No user registered to the device; returning %s", Users.UNREGISTERED);
            return Users.UNREGISTERED;
        }

        // Fetched before the users map is built; if every attempt fails, the exception leaves this
        // method and no Users object is made.
        final Users.MarketplaceInfo marketplaceInfo = fetchMarketplaceInfo(source, accountId);

        // Determine the role for every account; non-primary accounts are children on Fire TV and
        // Echo devices. Creates an immutable map to provide thread-safe access.
        final ImmutableMap.Builder<String, User> builder = ImmutableMap.builder();
        for (final String userId : mAccountManager.getAllRegisteredAccountIds()) {
            final User.Role role;
            // Example: on Fire TV with primary account A and another account B, A is ADULT and B
            // is CHILD; on a device that is neither Fire TV nor Echo, both are ADULT.
            if (userId.equals(devicePrimaryUserId)
                || (!mDeviceProperties.isFireTv() && !mDeviceProperties.isEcho())) {
                role = User.Role.ADULT;
            } else {
                role = User.Role.CHILD;
            }
            // Guava's ImmutableMap builder throws on duplicate keys at build time, so each
            // registered account id must appear only once.
            builder.put(userId, new User(role, userId, ANDROID_ID));
        }

        final ImmutableMap<String, User> usersById = builder.build();

        // Get all of the users.
        final User currentUser = usersById.get(accountId);
        final User devicePrimaryUser = usersById.get(devicePrimaryUserId);
        final User packagePrimaryUser = usersById.get(mAccountManager.getPackagePrimaryAccountId());

        final Users users = new Users(currentUser, packagePrimaryUser, devicePrimaryUser,
                usersById, marketplaceInfo);

        DLog.logf("Returning %s", users);

        return users;
    }

    private Users.MarketplaceInfo fetchMarketplaceInfo(
            final Identity.RefreshSource source,
            final String accountId) throws InitializationException {
        final Callable<Users.MarketplaceInfo> fetchMarketplaceCallable =
                new FetchMarketplaceCallable(source, accountId);
        // The number of tries depends on the refresh source, so different refresh paths can allow
        // different retry budgets.
        final Callable<Users.MarketplaceInfo> retryableFetchMarketplaceCallable =
                SimpleRetryCallable.builder(fetchMarketplaceCallable)
                        .withConstantBackoff(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
                        .withNumTries(REFRESH_MAX_RETRY_ATTEMPTS.get(source))
                        .build();
        try {
            return retryableFetchMarketplaceCallable.call();
        } catch (final Exception e) {
            // The following throw exists because the compiler cannot tell that rethrowException
            // never returns, and this method must either return or throw.
            rethrowException(e);
            throw new IllegalStateException("Unreachable line");
        }
    }

    private class FetchMarketplaceCallable implements Callable<Users.MarketplaceInfo> {
        private final Identity.RefreshSource mRefreshSource;
        private final String mCurrentAccountId;

        private FetchMarketplaceCallable(@Nonnull final Identity.RefreshSource refreshSource,
                                         @Nonnull final String currentAccountId) {
            mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
            mCurrentAccountId = Preconditions.checkNotNull(currentAccountId, "currentAccountId");
        }

        /**
         * Fetches marketplace info.
         */
        @Override
        public Users.MarketplaceInfo call() throws Exception {
            // A fresh network lookup is requested only when the refresh source is NETWORK; other
            // sources pass false.
            final Users.MarketplaceInfo marketplaceInfo =
                    mMarketplaceManagerHelper.getRefreshedMarketplace(
                            mRefreshSource == Identity.RefreshSource.NETWORK, mCurrentAccountId);
            // Reference equality means only that exact sentinel instance counts as a failure;
            // turning it into an exception is how the failure reaches the retry wrapper and, in
            // the end, the caller.
            if (marketplaceInfo == MarketplaceManagerHelper.COULD_NOT_FETCH_MARKETPLACE) {
                throw new InitializationException(
                        InitializationErrorCode.COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
                        "Failed to fetch marketplace");
            }
            return marketplaceInfo;
        }
    }
}
