/*
 * Routes every read and write of cached response manifests through a lazily obtained DAO, running
 * each database call as a task on one executor rather than on the caller's thread. initialize()
 * queues two one-time legacy migrations, and each later operation checks the shared initialization
 * latch before queuing its own task. Most operations return once the task is queued, while
 * cleanupForOwner and getManifest wait for their task and return its result. With the default
 * single-thread executor, tasks run one at a time in submission order, so the migrations finish
 * before any later work touches the database.
 */
package com.amazon.avod.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.amazon.avod.cache.room.DbStats;
import com.amazon.avod.cache.room.ResponseCacheDao;
import com.amazon.avod.cache.room.ResponseCacheDatabase;
import com.amazon.avod.cache.room.ResponseManifest;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Delegator class for all SQL operations
 */
public class CachePersistence {

    /**
     * Used to open the "CachePersistence" SharedPreferences file that the legacy migration reads
     * and clears.
     */
    private final Context mContext;
    /**
     * Supplies the last-seen account id and the legacy cache-key renames that AccountMigration
     * applies.
     */
    private final TokenKeyMigration mMigration;
    /**
     * Runs all DAO work; the default constructor builds a one-thread pool whose thread may expire
     * after a minute idle, which keeps tasks strictly ordered.
     */
    private final ExecutorService mExecutor;
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    /**
     * Calling get() inside each task means the database is first opened on the executor thread;
     * the default constructor memoizes it so every call shares one DAO.
     */
    private final Supplier<ResponseCacheDao> mPersistenceDao;

    /**
     * Allows the executor and DAO supplier to be injected; all four arguments are null-checked.
     */
    CachePersistence(final @Nonnull Context context, final @Nonnull TokenKeyMigration migration,
                            final @Nonnull ExecutorService executor, final @Nonnull Supplier<ResponseCacheDao> persistenceDao) {
        mContext = Preconditions.checkNotNull(context, "context");
        mMigration = Preconditions.checkNotNull(migration, "migration");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mPersistenceDao = Preconditions.checkNotNull(persistenceDao, "persistenceDao");
    }

    /**
     * Default wiring: a single-thread executor plus a memoized supplier that creates the database
     * from the context on first use.
     */
    CachePersistence(final @Nonnull Context context, final @Nonnull TokenKeyMigration migration) {
        this(context, migration,
                ExecutorBuilder.newBuilderFor(CachePersistence.class, "CachePersistence")
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                        .build(),
                Suppliers.memoize(() -> ResponseCacheDatabase.newInstance(context).getDao()));
    }

    /**
     * The latch completes as soon as both migrations are queued, not when they finish; ordering
     * against later calls comes from the executor running tasks in submission order.
     */
    void initialize() {
        mInitLatch.start(5, TimeUnit.SECONDS);

        // Queued before AccountMigration so the "LEGACY"-tagged rows it inserts already exist when
        // the account migration rewrites "LEGACY" rows.
        mExecutor.submit(new SharedPrefsMigration());
        mExecutor.submit(new AccountMigration());

        mInitLatch.complete();
    }

    /**
     * Scoped to DETAIL_PAGE entries only; the timer metric is reported only when the DAO says the
     * migration is needed and it actually runs.
     */
    void migrateToDefaultProfileIfNeeded(final @Nonnull String accountId, final @Nonnull String defaultProfileId) {
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> {
            final long startTime = SystemClock.elapsedRealtime();
            if (mPersistenceDao.get().isDefaultProfileMigrationNeeded(accountId, CacheOwner.DETAIL_PAGE)) {
                mPersistenceDao.get().migrateToDefaultProfile(accountId, defaultProfileId, CacheOwner.DETAIL_PAGE);
                final long duration = SystemClock.elapsedRealtime() - startTime;
                Profiler.reportTimerMetric(new SimpleTimerMetric("CachePersistence:DefaultProfileMigration", -1, duration));
            } else {
                DLog.logf("CachePersistence default profile migration: skipping; already done or not needed");
            }
        });

    }

    /**
     * Deletes every row whose account id is neither the empty account id nor tokenKey; with a null
     * tokenKey only empty-account rows survive.
     */
    void cleanupOrphanedUserData(final @Nullable String tokenKey) {
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> {
             DLog.logf("CachePersistence: cleaning up user data; keeping %s", DLog.maskString(tokenKey));

            final ImmutableList.Builder<String> accountIdsBuilder = ImmutableList.builder();
            accountIdsBuilder.add("");
            if (tokenKey != null) {
                accountIdsBuilder.add(tokenKey);
            }

            mPersistenceDao.get().deleteAllExceptAccountIds(accountIdsBuilder.build());
        });
    }

    /**
     * Blocks the caller until the task finishes: extends TTLs for the keepers by ttlUpdate, purges
     * invalidated rows, then returns the owner's remaining cache keys. It must not be called from
     * a task on this executor, since with one thread the wait could never end.
     */
    public List<String> cleanupForOwner(final @Nonnull CacheOwner cacheOwner, final @Nullable TokenKey retryKey,
                                        final @Nonnull List<String> keepers, final @Nonnegative long ttlUpdate) {
        mInitLatch.checkInitialized();
        Preconditions.checkNotNull(cacheOwner, "owner");
        Preconditions.checkNotNull(keepers, "keepers");
        Preconditions2.checkNonNegative(ttlUpdate, "removalTtl");

        final Future<List<String>> result = mExecutor.submit(() -> {
            // A null retryKey passes null account and profile ids to the DAO for the TTL update
            // and the manifest query alike.
            final String retryAccountId = retryKey == null ? null : retryKey.getAccountDirectedId();
            final String retryProfileId = retryKey == null ? null : retryKey.getProfileDirectedId();
            mPersistenceDao.get().updateNeverStaleTtls(cacheOwner, retryAccountId, retryProfileId, keepers, ttlUpdate);
            mPersistenceDao.get().deleteAllInvalidatedResponses();

            // Lists.transform returns a lazy view, so getCacheKey runs on the caller's thread each
            // time an element of the returned list is read.
            return Lists.transform(
                    mPersistenceDao.get().getManifestsByOwner(cacheOwner, retryAccountId, retryProfileId),
                    (manifest) -> manifest.getCacheKey());
        });
        try {
            // Waits even if the calling thread is interrupted, restoring the interrupt flag
            // afterwards.
            return Uninterruptibles.getUninterruptibly(result);
        } catch (final ExecutionException ee) {
            // A failure inside the task surfaces to the caller as a RuntimeException wrapping the
            // original cause.
            throw new RuntimeException(ee.getCause());
        }
    }

    /**
     * Statistics are read before the purge, so the reported counts describe the table as it stood
     * before invalidated rows were removed.
     */
    void cleanupStaleData() {
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> {
            for (final DbStats dbStats : mPersistenceDao.get().getDbStats()) {
                // One pair of counters per DbStats row, named with the owner formatted through %s.
                Profiler.reportCounterMetric(new SimpleCounterMetric(
                        String.format("CachePersistence:DbStats:%s:TotalRecords", dbStats.owner), dbStats.totalRecords));

                Profiler.reportCounterMetric(new SimpleCounterMetric(
                        String.format("CachePersistence:DbStats:%s:RemovableRecords", dbStats.owner), dbStats.removableRecords));
            }

            mPersistenceDao.get().deleteAllInvalidatedResponses();
        });
    }

    /**
     * triggerContext is not null-checked. A null token key scopes the event with null account and
     * profile ids.
     */
    void triggerEvent(final @Nonnull TriggerableExpiryEvent expiryEvent, final @Nonnull TriggerContext triggerContext) {
        // The event is checked before the latch, so a null event fails even before initialization;
        // triggerContext is read only when the task runs on the executor thread.
        Preconditions.checkNotNull(expiryEvent, "event");
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> {
            // Profile-scoped events reach only rows of the context's account and profile; every
            // other event goes to the unscoped DAO call.
            if (expiryEvent.isScopedToProfile()) {
                mPersistenceDao.get().triggerScopedEvent(expiryEvent,
                            triggerContext.getTokenKeyOrNull() == null ? null : triggerContext.getTokenKeyOrNull().getAccountDirectedId(),
                            triggerContext.getTokenKeyOrNull() == null ? null : triggerContext.getTokenKeyOrNull().getProfileDirectedId());
            } else {
                mPersistenceDao.get().triggerEvent(expiryEvent);
            }
        });
    }

    /**
     * Fire-and-forget; a later getManifest on the default executor runs after this task and so
     * sees the invalidation.
     */
    void invalidateEntry(final @Nonnull String cacheKey, final @Nullable String accountId,
                         final @Nullable String profileId, final @Nonnull CacheUpdatePolicy updatePolicy,
                         final @Nonnull String updatePolicyReason) {
        Preconditions.checkNotNull(cacheKey, "cacheKey");
        Preconditions.checkNotNull(updatePolicy, "updatePolicy");
        Preconditions.checkNotNull(updatePolicyReason, "stalenessReason");
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> mPersistenceDao.get().invalidateEntry(cacheKey, accountId, profileId, updatePolicy, updatePolicyReason));
    }

    /**
     * Blocks like cleanupForOwner and passes through whatever the DAO returns, including null;
     * task failures are rethrown wrapped in RuntimeException.
     */
    @Nullable
    ResponseManifest getManifest(final @Nonnull String cacheKey, final @Nullable String accountId, final @Nullable String profileId) {
        Preconditions.checkNotNull(cacheKey, "cacheName");
        mInitLatch.checkInitialized();

        final Future<ResponseManifest> result = mExecutor.submit(
                () -> mPersistenceDao.get().getManifest(cacheKey, accountId, profileId));

        try {
            return Uninterruptibles.getUninterruptibly(result);
        } catch (final ExecutionException ee) {
            throw new RuntimeException(ee.getCause());
        }
    }

    /**
     * Queued asynchronously; the upsert replaces any existing row for the same key.
     */
    void persistManifest(final @Nonnull ResponseManifest manifest) {
        Preconditions.checkNotNull(manifest, "manifest");
        mInitLatch.checkInitialized();

        mExecutor.submit(() -> mPersistenceDao.get().upsert(manifest));
    }

    /**
     * One-time migration that reassigns legacy rows to accounts and then applies the V1 schema
     * upgrade. Any exception, including the final checkState, is captured in the Future that
     * initialize() discards, so the success metric is then not reported.
     */
    private class AccountMigration implements Runnable {
        @Override
        public void run() {
            final long startTime = SystemClock.elapsedRealtime();
            if (!mPersistenceDao.get().isAccountMigrationNeeded()) {
                DLog.logf("CachePersistence account migration: skipping; already done or not needed");
                return;
            }

            // May be null; that choice decides below whether leftover rows are deleted or
            // migrated.
            final String lastSeenAccountId = mMigration.getLastSeenAccountId();

            // Make sure we persist the logged out user
            mPersistenceDao.get().migrateAccountIdAndKey(
                    "AppStartupConfig",
                    "",
                    mMigration.getCacheKeyRenames().appStartupConfigAnonymousLegacyName,
                    "LEGACY");

            // Move the account-wide startup config to the last seen account
            if (lastSeenAccountId != null) {
                // Runs only when an account was seen, pairing the account-wide legacy
                // startup-config key with that account.
                mPersistenceDao.get().migrateAccountIdAndKey(
                        "AppStartupConfig",
                        lastSeenAccountId,
                        mMigration.getCacheKeyRenames().appStartupConfigAccountWideLegacyName,
                        "LEGACY");
            }

            // Move the string bundles to the logged out user
            final List<String> cacheKeys = Lists.transform(
                    mPersistenceDao.get().getManifestsByPrefix("StringBundles-"),
                    (manifest) -> manifest.getCacheKey());
            // Each string bundle keeps its cache key and is re-tagged to the empty account id.
            for (final String cacheKey : cacheKeys) {
                mPersistenceDao.get().migrateAccountIdAndKey(cacheKey, "", cacheKey, "LEGACY");
            }

            // Clear or migrate everything that's left
            if (lastSeenAccountId == null) {
                // With no known account, every row outside the empty account id is deleted.
                mPersistenceDao.get().deleteAllExceptAccountIds(ImmutableList.of(""));
            } else {
                // Otherwise the remaining rows are handed to migrateAccountId with the last-seen
                // account and the "LEGACY" marker instead of being deleted.
                mPersistenceDao.get().migrateAccountId(lastSeenAccountId, "LEGACY");
            }

            // Apply the upgrades and migrate the V1 data
            mPersistenceDao.get().applyV1toToLatestUpgrade();

            // Throws IllegalStateException if the DAO still reports the migration as needed after
            // the upgrade.
            Preconditions.checkState(!mPersistenceDao.get().isAccountMigrationNeeded(),
                    "The updates should finalize this migration the first time it runs.");
            DLog.logf("CachePersistence account migration: done; migrated for %s", DLog.maskString(lastSeenAccountId));

            final long duration = SystemClock.elapsedRealtime() - startTime;
            Profiler.reportTimerMetric(new SimpleTimerMetric("CachePersistence:AccountMigration:Success", -1, duration));
        }
    }

    /**
     * Moves JSON records from the SharedPreferences file into the database, with a limited number
     * of attempts tracked by a sentinel row. Once a final status is written the preferences file
     * is cleared and later runs skip.
     */
    private class SharedPrefsMigration implements Runnable {
        /**
         * After five recorded attempts, the next run finalizes as "Failure" without migrating.
         */
        private static final int MAX_NUMBER_ATTEMPTS = 5;

        /**
         * Sentinel row with null account and profile; its update-policy reason holds the status,
         * either "Attempt:N" or "Final:<result>".
         */
        private static final String MIGRATION_SENTINEL = "SharedPrefsMigration:SentinelRow";
        private static final String MIGRATION_SENTINEL_ATTEMPT = "Attempt:";
        private static final String MIGRATION_SENTINEL_FINAL = "Final:";

        @Override
        public void run() {
            final long startTime = SystemClock.elapsedRealtime();
            // The attempt is recorded before any keys move, so a run that dies midway still counts
            // toward the limit.
            if (!shouldAttemptMigration(startTime)) {
                return;
            }

            int successfulMoves = 0;
            final SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                    "CachePersistence", Context.MODE_PRIVATE);

            final Set<String> keys = sharedPrefs.getAll().keySet();
            // Keys already in the database count as moved without being rewritten, which lets a
            // retried attempt resume.
            final Set<String> alreadyMoved = mPersistenceDao.get().getMigratedKeys();
            DLog.logf("CachePersistence shared_prefs migration: attempting to move %d keys; %d already moved.",
                    keys.size(), alreadyMoved.size());

            for (final String key : keys) {
                if (alreadyMoved.contains(key)) {
                    ++successfulMoves;
                    continue;
                }

                final ResponseManifest manifest = toManifest(key, sharedPrefs.getString(key, null));
                if (manifest == null) {
                    // A corrupt entry is not counted as moved.
                    continue;
                }

                // NeverStale entries are counted as moved without being persisted.
                if (manifest.getCurrentUpdatePolicy() != CacheUpdatePolicy.NeverStale) {
                    mPersistenceDao.get().upsert(manifest);
                }
                ++successfulMoves;
            }

            DLog.logf("CachePersistence shared_prefs migration: successfully moved %d keys",
                    successfulMoves);
            final long duration = SystemClock.elapsedRealtime() - startTime;
            // Example: 10 keys with 1 corrupt gives 9 moves, so the status is
            // "Final:PartialSuccess"; either way the preferences are cleared and corrupt entries
            // are dropped.
            finalizeMigration((successfulMoves == keys.size()) ? "Success" : "PartialSuccess", duration);
        }

        /**
         * @return the manifest for the stored value, or null if the value isn't valid JSON.
         */
        @Nullable
        private ResponseManifest toManifest(final @Nonnull String cacheKey,
                                   final @Nullable String deserializedValue) {
            // A null or unparsable value yields null, which run() skips without counting.
            final JSONObject record = JSONUtils.toJsonObject(deserializedValue, null);
            if (record == null) {
                return null;
            }

            // A parsable updatePolicyIfStale makes the manifest stale with that policy; otherwise
            // it is fresh as of lastAccessTime.
            final String invalidationReason = record.optString("stalenessReason");
            final Optional<CacheUpdatePolicy> updatePolicy = CacheUpdatePolicy
                    .fromString(record.optString("updatePolicyIfStale"));
            // Missing access times default to the moment of migration.
            final long lastAccessTime = record.optLong("lastAccessTime", System.currentTimeMillis());

            // Migrated rows carry the "LEGACY" account marker and no profile.
            final ResponseManifest.Builder builder = ResponseManifest.builder(cacheKey, "LEGACY", null);
            if (updatePolicy.isPresent()) {
                builder.setStale(updatePolicy.get(), MoreObjects.firstNonNull(invalidationReason, "Unknown:MigrationFromSharedPrefs"));
            } else {
                builder.setFresh(lastAccessTime);
            }

            return builder.build();
        }

        private boolean shouldAttemptMigration(final long startTime) {
            // The DAO is called directly because this code already runs on the executor thread.
            final ResponseManifest sentinel = mPersistenceDao.get().getManifest(MIGRATION_SENTINEL, null, null);
            final String migrationStatus = (sentinel == null) ? null : sentinel.getCurrentUpdatePolicyReason();
            if (migrationStatus != null && migrationStatus.startsWith(MIGRATION_SENTINEL_FINAL)) {
                DLog.logf("CachePersistence shared_prefs migration: skipping; complete with status: %s",
                        migrationStatus);
                return false;
            }

            // Example: status "Attempt:2" parses to 2, which is under 5, so "Attempt:3" is written
            // and counted; no sentinel gives "" → 0 → "Attempt:1"; "Attempt:5" leads to finalizing
            // as "Failure".
            final int attemptNumber = parseNumMigrationAttempts(Strings.nullToEmpty(migrationStatus));
            if (attemptNumber < MAX_NUMBER_ATTEMPTS) {
                final String newStatus = MIGRATION_SENTINEL_ATTEMPT + (attemptNumber+1);
                recordMigrationStatus(newStatus);
                Profiler.incrementCounter("CachePersistence:SharedPrefsMigration:" + newStatus);
                return true;
            }

            // We won't attempt again, but we still want to clear out all the shared_prefs data as
            // though this was a successful attempt.
            DLog.logf("CachePersistence shared_prefs migration: exceeded number of attempts; will not retry");
            finalizeMigration("Failure", SystemClock.elapsedRealtime() - startTime);
            return false;
        }

        /**
         * Any status without the "Attempt:" prefix, or with a non-numeric suffix, counts as zero
         * attempts.
         */
        private int parseNumMigrationAttempts(final @Nonnull String status) {
            if (!status.startsWith(MIGRATION_SENTINEL_ATTEMPT)) {
                return 0;
            }

            final String attemptNumberString = status.substring(MIGRATION_SENTINEL_ATTEMPT.length());
            final Integer attemptCount = Ints.tryParse(attemptNumberString);
            return (attemptCount == null) ? 0 : attemptCount.intValue();
        }

        /**
         * The "Final:" prefix it writes makes later runs skip; the clear is applied asynchronously
         * and wipes the whole preferences file.
         */
        private void finalizeMigration(final @Nonnull String migrationStatus, final long duration) {
            final String finalSentinel = MIGRATION_SENTINEL_FINAL + migrationStatus;
            recordMigrationStatus(finalSentinel);

            Profiler.reportTimerMetric(new SimpleTimerMetric("CachePersistence:SharedPrefsMigration:" + finalSentinel, -1, duration));
            mContext.getSharedPreferences("CachePersistence", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }

        /**
         * Stored as a StaleIfError manifest so the status string sits in the update-policy reason
         * that shouldAttemptMigration reads back.
         */
        private void recordMigrationStatus(final @Nonnull String migrationStatus) {
            final ResponseManifest manifest = ResponseManifest
                    .builder(MIGRATION_SENTINEL, null, null)
                    .setStale(CacheUpdatePolicy.StaleIfError, migrationStatus)
                    .build();
            mPersistenceDao.get().upsert(manifest);
        }
    }
}
