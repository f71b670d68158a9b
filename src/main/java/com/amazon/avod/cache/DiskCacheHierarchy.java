package com.amazon.avod.cache;

import android.content.Context;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lays out the response disk caches: one folder per storage location, owner, account and profile
 * ({@code <location>/ServiceResponseCache/<owner>/<account>/<profile>}; caches without a token key
 * share the {@code anonymous} folder of their owner), and removes the folders of users that are gone.
 */
class DiskCacheHierarchy {
    /** Where a cache's folder tree lives. */
    enum DiskLocation {
        /** The app's cache folder: the system may clear it. */
        CACHE,
        /** The app's files folder: kept until the app removes it. */
        FILES,
        /** A folder the cache spec names. */
        CUSTOM
    }

    /** The location and owner of a cache's folder; the parent folder is set for CUSTOM only. */
    static final class DiskSpec {
        final DiskLocation location;
        final CacheOwner owner;
        @Nullable final File parentDirectory;

        DiskSpec(@Nonnull final DiskLocation location, @Nonnull final CacheOwner owner,
                @Nullable final File parentDirectory) {
            this.location = Preconditions.checkNotNull(location, "location");
            this.owner = Preconditions.checkNotNull(owner, "owner");
            Preconditions.checkArgument((location == DiskLocation.CUSTOM) == (parentDirectory != null),
                    "a parent directory is given for CUSTOM locations only");
            this.parentDirectory = parentDirectory;
        }
    }

    static final DiskSpec DEFAULT_CACHE_SPEC = new DiskSpec(DiskLocation.CACHE, CacheOwner.DEFAULT, null);

    private static final String ROOT_DIRECTORY_NAME = "ServiceResponseCache";
    private static final String ANONYMOUS_DIRECTORY_NAME = "anonymous";
    private static final String ACCOUNT_WIDE_DIRECTORY_NAME = "account";
    /** Names starting with this are never removed by a cleanup. */
    private static final String HIDDEN_FILE_PREFIX = ".";

    private final Context mContext;
    /** The disk caches handed out, by their folder. */
    private final Map<File, DiskCache> mDiskCaches = new HashMap<>();

    /**
     * @param migration legacy cache names come from it; the folder layout itself has no older form
     *                  in this build, so nothing is moved here.
     */
    DiskCacheHierarchy(@Nonnull final Context context, @Nonnull final TokenKeyMigration migration) {
        mContext = Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(migration, "migration");
    }

    /**
     * @return the disk cache of the given spec and user, made (with its folder) if needed.
     */
    @Nonnull
    synchronized DiskCache getOrCreateDiskCache(@Nonnull final DiskSpec diskSpec, @Nullable final TokenKey tokenKey) {
        final File directory = getDirectory(diskSpec, tokenKey);
        DiskCache diskCache = mDiskCaches.get(directory);
        if (diskCache == null || !diskCache.isValid()) {
            diskCache = new DiskCache(directory);
            mDiskCaches.put(directory, diskCache);
        }
        return diskCache;
    }

    /**
     * Removes, from the cache and files locations, the folders of every account but the current one
     * (all accounts when nobody is signed in). Disk caches in them stop reading and writing first.
     */
    synchronized void cleanupOrphanedUserData(@Nonnull final HouseholdInfo householdInfo) {
        final String currentAccountDirectory = householdInfo.getCurrentUser().isPresent()
                ? DiskCacheUtils.makeCacheFileName(householdInfo.getCurrentUser().get().getAccountId())
                : null;
        for (final File root : new File[] { getRoot(DiskLocation.CACHE, null), getRoot(DiskLocation.FILES, null) }) {
            final File[] ownerDirectories = root.listFiles();
            if (ownerDirectories == null) {
                continue;
            }
            for (final File ownerDirectory : ownerDirectories) {
                final File[] accountDirectories = ownerDirectory.listFiles();
                if (accountDirectories == null) {
                    continue;
                }
                for (final File accountDirectory : accountDirectories) {
                    final String name = accountDirectory.getName();
                    if (name.equals(ANONYMOUS_DIRECTORY_NAME) || name.equals(currentAccountDirectory)) {
                        continue;
                    }
                    invalidateCachesUnder(accountDirectory);
                    DiskCacheUtils.deleteRecursively(accountDirectory);
                }
            }
        }
    }

    /**
     * Deletes the files of the given cache folder except those of the named caches that remain.
     */
    void cleanupCache(@Nonnull final DiskSpec diskSpec, @Nullable final TokenKey tokenKey,
            @Nonnull final List<String> remainingCacheNames) {
        final ImmutableSet.Builder<String> keep = ImmutableSet.builder();
        for (final String cacheName : remainingCacheNames) {
            final File cacheFile = new File(DiskCacheUtils.makeCacheFileName(cacheName));
            keep.add(cacheFile.getName()).add(DiskCacheUtils.getSerializedModelFile(cacheFile).getName());
        }
        getOrCreateDiskCache(diskSpec, tokenKey).deleteExcept(keep.build(), HIDDEN_FILE_PREFIX);
    }

    private void invalidateCachesUnder(@Nonnull final File directory) {
        final String prefix = directory.getAbsolutePath() + File.separator;
        final Iterator<Map.Entry<File, DiskCache>> entries = mDiskCaches.entrySet().iterator();
        while (entries.hasNext()) {
            final Map.Entry<File, DiskCache> entry = entries.next();
            if (entry.getKey().getAbsolutePath().startsWith(prefix)) {
                entry.getValue().invalidateDirectory();
                entries.remove();
            }
        }
    }

    @Nonnull
    private File getDirectory(@Nonnull final DiskSpec diskSpec, @Nullable final TokenKey tokenKey) {
        final File ownerDirectory = new File(getRoot(diskSpec.location, diskSpec.parentDirectory),
                diskSpec.owner.getDirectoryName());
        if (tokenKey == null) {
            return new File(ownerDirectory, ANONYMOUS_DIRECTORY_NAME);
        }
        final File accountDirectory = new File(ownerDirectory,
                DiskCacheUtils.makeCacheFileName(tokenKey.getAccountDirectedId()));
        final String profileId = tokenKey.getProfileDirectedId();
        return new File(accountDirectory,
                profileId == null ? ACCOUNT_WIDE_DIRECTORY_NAME : DiskCacheUtils.makeCacheFileName(profileId));
    }

    @Nonnull
    private File getRoot(@Nonnull final DiskLocation location, @Nullable final File parentDirectory) {
        switch (location) {
            case FILES:
                return new File(mContext.getFilesDir(), ROOT_DIRECTORY_NAME);
            case CUSTOM:
                return new File(Preconditions.checkNotNull(parentDirectory, "parentDirectory"), ROOT_DIRECTORY_NAME);
            case CACHE:
            default:
                return new File(mContext.getCacheDir(), ROOT_DIRECTORY_NAME);
        }
    }
}
