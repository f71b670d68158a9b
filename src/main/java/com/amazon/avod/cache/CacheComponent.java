package com.amazon.avod.cache;

import android.content.Context;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Top-level component for managing the different caching mechanisms
 * used by the AVOD client code: cache persistence, the on-disk cache
 * hierarchy and the {@link CacheExpiryTriggerer}.
 */
public class CacheComponent {
    /**
     * Holder idiom: the instance is built on first getInstance. The field is volatile so
     * replacements from resetInstance or setInstance are visible to other threads.
     */
    private static class SingletonHolder {
        private static volatile CacheComponent sInstance = new CacheComponent();
    }
    
    /** Shared by the persistence and disk hierarchy to handle migration
     * of cached data between users/accounts. */
    private final TokenKeyMigration mMigration;
    
    private CachePersistence mPersistence;
    private DiskCacheHierarchy mDiskCacheHierarchy;
    private CacheExpiryTriggerer mCacheExpiryTriggerer; // the API for notifying cache expiry listeners
    
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    
    private CacheComponent() {
        this.mMigration = new TokenKeyMigration();
    }
    
    public static CacheComponent getInstance() {
        return SingletonHolder.sInstance;
    }
    
    /**
     * The fresh component is uninitialized; callers holding the old reference keep using it.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new CacheComponent();
    }
    
    /**
     * Overrides the existing singleton instance. This is intended for testing
     * purposes only.
     * 
     * @param cacheComponent can't be null
     */
    public static void setInstance(@Nonnull final CacheComponent cacheComponent) {
        Preconditions.checkNotNull(cacheComponent, "cacheComponent");
        SingletonHolder.sInstance = cacheComponent;
    }
    
    /**
     * This method needs to get called at startup to initialize the cache components.
     * You still need to call waitOnInitialization on the CacheComponent before using
     * any of its methods though from multi-threaded code.
     * 
     * @param context can't be null
     */
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // The latch starts before any member is assigned, so waiters block until every member
        // exists; 120 seconds is the timeout given to the latch.
        mInitLatch.start(120, TimeUnit.SECONDS);
        
        mPersistence = new CachePersistence(context, mMigration);
        mDiskCacheHierarchy = new DiskCacheHierarchy(context, mMigration);
        mCacheExpiryTriggerer = new CacheExpiryTriggerer();
        
        // Persistence is initialized before the triggerer receives it, since the triggerer
        // forwards events to it.
        mPersistence.initialize();
        mCacheExpiryTriggerer.initialize(mPersistence);
        // Completion is signalled only after all three members are built; if any step throws,
        // complete is never reached and checkInitialized keeps failing.
        mInitLatch.complete();
    }
    
    /**
     * This call is to block the startup thread until the CacheComponent is fully
     * initialized; it should be called by other startup initializers that depend on it.
     */
    public void waitOnInitialized() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }
    
    /**
     * Records the last seen user/account for cache migration.
     * 
     * @param accountId will be null if no user is logged in
     */
    public void setLastSeenAccountId(@Nullable final String accountId) {
        // Every public entry point checks the latch, so calls before initialize completes fail
        // instead of reaching null members.
        mInitLatch.checkInitialized();
        mMigration.setLastSeenAccountId(accountId);
    }
    
    /**
     * Migrates from a legacy version of the cache that was unscoped to the current
     * user/profile. Creates a default TokenKey for the default profile for bucketing
     * and cleanup.
     */
    @Deprecated
    public void migrateToDefaultProfileIfNeeded(@Nonnull final HouseholdInfo householdInfo) {
        mInitLatch.checkInitialized();
        
        // For any status other than AVAILABLE, the default profile key is cleared so no key from
        // an earlier household remains.
        if (householdInfo.getProfiles().getStatus() != Profiles.Status.AVAILABLE) {
            // no need to do anything if they don't have any profiles
            mMigration.setDefaultProfileTokenKey(null);
            return;
        }
        
        // When profiles are AVAILABLE, a current user and a default profile are expected; get() is
        // called without checking presence.
        final String accountId = householdInfo.getCurrentUser().get().getAccountId();
        final String profileId = householdInfo.getProfiles().getDefaultProfile().get().getProfileId();
        mPersistence.migrateToDefaultProfileIfNeeded(accountId, profileId);
        mMigration.setDefaultProfileTokenKey(TokenKey.forProfile(accountId, profileId));
    }
    
    /**
     * Removes any data for old users from disk. Should be called whenever the current
     * user changes.
     */
    public void cleanupOrphanedUserData(@Nonnull final HouseholdInfo householdInfo) {
        mInitLatch.checkInitialized();
        // A logged-out state passes a null account id to persistence cleanup.
        @Nullable final String userAccountId = householdInfo.getCurrentUser().isPresent() ?
                householdInfo.getCurrentUser().get().getAccountId() 
                : null;
        // Order: persisted entries first, then in-memory caches via CLEAR_CACHED_DATA, then files
        // on disk.
        mPersistence.cleanupOrphanedUserData(userAccountId);
        getRefreshTriggerer().trigger(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
        mDiskCacheHierarchy.cleanupOrphanedUserData(householdInfo);
    }
    
    /**
     * Explicit cleanup for a given cache, for any caches that want to expire all existing
     * entries at startup. Not allowed for the default owner, since that would affect
     * multiple independent caches.
     */
    public void cleanupForOwner(
            @Nonnull final CacheSpec cacheSpec,
            @Nullable final TokenKey tokenKey,
            @Nonnull final List<String> filenamesToKeep,
            @Nonnegative final long minCacheTimeToKeep) {
        // The argument check runs before the initialization check, so a DEFAULT spec is rejected
        // with IllegalArgumentException even before initialize.
        Preconditions.checkArgument(cacheSpec.getOwner() != CacheOwner.DEFAULT, "Can't run explicit cleanup for "
                + "the default owner - it would affect multiple independent caches.");
        mInitLatch.checkInitialized();
        final List<String> cachedDiskFilenames = mPersistence.cleanupForOwner(
                cacheSpec.getOwner(), 
                tokenKey, 
                filenamesToKeep,
                minCacheTimeToKeep);
        // Only FILES-location caches have files removed here; the filenames returned by
        // persistence cleanup are handed to the disk hierarchy.
        if (cacheSpec.getDiskSpec().location == DiskCacheHierarchy.DiskLocation.FILES) {
            mDiskCacheHierarchy.cleanupCache(cacheSpec.getDiskSpec(), tokenKey, cachedDiskFilenames);
        }
    }
    
    /** Deletes cache entries which are determined to be stale. */
    public void cleanupStaleData() {
        mInitLatch.checkInitialized();
        mPersistence.cleanupStaleData();
    }
        
    /** Performs the actual in-process cache expiring functionality */
    @Nonnull
    public CacheExpiryTriggerer getRefreshTriggerer() {
        mInitLatch.checkInitialized();
        return mCacheExpiryTriggerer;
    }
    
    /** Manages the expiry settings for each cache. */
    @Nonnull
    CachePersistence getPersistence() {
        mInitLatch.checkInitialized();
        return mPersistence;
    }
    
    /** Manages the caches stored on disk. */
    @Nonnull
    DiskCacheHierarchy getDiskCacheHierarchy() {
        mInitLatch.checkInitialized();
        return mDiskCacheHierarchy;
    }
}
