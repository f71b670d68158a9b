package com.amazon.avod.cache;

import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds data for migrating stored cache entries from legacy token key formats.
 *
 * <p/>The getters block until the corresponding value has been set.
 */
class TokenKeyMigration {
    /**
     * Completed by setLastSeenAccountId, and readers block until then. A SettableFuture ignores
     * later sets, so only the first value is kept.
     */
    private final SettableFuture<String> mLastSeenAccountId = SettableFuture.create();
    /**
     * Memoized, so the renames are computed once, on first use, and that first use blocks until
     * the account id is set.
     */
    private final Supplier<CacheKeyRenames> mCacheKeyRenames =
            Suppliers.memoize(() -> new CacheKeyRenames(getLastSeenAccountId()));
    private final SettableFuture<TokenKey> mDefaultProfileTokenKey = SettableFuture.create();

    void setLastSeenAccountId(@Nullable final String accountId) {
        mLastSeenAccountId.set(accountId);
    }

    /**
     * Gets the account id of the user that has cached entries in the old token key format.
     *
     * @return The account id or {@code null} if not available.
     */
    @Nullable
    String getLastSeenAccountId() {
        try {
            // Waits without reacting to interrupts. If the id is never set, this blocks
            // indefinitely.
            return Uninterruptibles.getUninterruptibly(mLastSeenAccountId);
        } catch (final ExecutionException e) {
            // The future can only fail through setException, which this class never calls.
            throw new RuntimeException("Why are we here??", e);
        }
    }

    /**
     * Computes the legacy cache key names that changed with the new token key formatting.
     *
     * @return Details of the cache keys names that changed. It includes null account id values if not needed
     */
    @Nonnull
    CacheKeyRenames getCacheKeyRenames() {
        return mCacheKeyRenames.get();
    }

    void setDefaultProfileTokenKey(@Nullable final TokenKey tokenKey) {
        mDefaultProfileTokenKey.set(tokenKey);
    }

    /**
     * Gets the token key of the default profile, if any, of the applicable account.
     *
     * @return The token key or {@code null} if not available.
     */
    @Nullable
    TokenKey getDefaultProfileTokenKey() {
        try {
            // Uses the same blocking rule as the account id. A null key is a valid completed
            // value.
            return Uninterruptibles.getUninterruptibly(mDefaultProfileTokenKey);
        } catch (final ExecutionException e) {
            throw new RuntimeException("Why are we here??", e);
        }
    }

    /**
     * Legacy names take the form AppStartupConfig- followed by the cache file name of the id. The
     * anonymous name uses an empty id.
     */
    public static class CacheKeyRenames {
        public static final String APP_STARTUP_CONFIG = "AppStartupConfig";

        /**
         * Legacy cache name of the anonymous AppStartupConfig entry.
         */
        public final String appStartupConfigAnonymousLegacyName =
                APP_STARTUP_CONFIG + "-" + DiskCacheUtils.makeCacheFileName("");

        /**
         * Legacy cache name of the account wide AppStartupConfig entry, or {@code null} without an account id.
         */
        public final String appStartupConfigAccountWideLegacyName;

        /**
         * Private, so instances come only from the memoized supplier. A null account id leaves the
         * account wide name null.
         */
        private CacheKeyRenames(@Nullable final String accountId) {
            appStartupConfigAccountWideLegacyName = accountId == null ? null
                    : APP_STARTUP_CONFIG + "-" + DiskCacheUtils.makeCacheFileName(accountId);
        }
    }
}
