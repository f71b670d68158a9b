package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Keeps track of which downloads are still available for playing.  The cache is initialized from the
 * given downloads, based on their state and how much percentage has been downloaded.
 */

public class UserDownloadAvailabilityCache {

    // Downloads in these states are left untouched when updating the cache.
    private static ImmutableSet<UserDownloadState> INVALID_STATUS_LIST = ImmutableSet.of(UserDownloadState.QUEUEING, UserDownloadState.DELETED);
    /**
     * Guarded by its own monitor: every read and write, including the bulk updates, synchronizes
     * on this set.
     */
    private final Set<String> mAvailableDownloadKeys = Sets.newHashSet();
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    UserDownloadAvailabilityCache() {
    }

    /**
     * Initializes the cache from the given downloads.
     */
    public void initialize(@Nonnull final ImmutableSet<UserDownload> downloads,
                           @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(availableDownloadKeys, "availableDownloadKeys");
        // start must come before the first fill and complete after it. Every other entry point
        // checks the latch before touching the set.
        mInitializationLatch.start(60L, TimeUnit.SECONDS);

        updateDownloadsInternal(downloads, availableDownloadKeys);

        mInitializationLatch.complete();
    }

    /**
     * Check if the given download is still available for playing.
     */
    public boolean isDownloadAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");

        synchronized (mAvailableDownloadKeys) {
            return mAvailableDownloadKeys.contains(userDownload.getOpaqueDownloadKey());
        }
    }

    /**
     * Mark the download as "available".
     */
    void markAsAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");

        synchronized (mAvailableDownloadKeys) {
            mAvailableDownloadKeys.add(userDownload.getOpaqueDownloadKey());
        }
    }

    /**
     * Mark the download as "unavailable".
     */
    void markAsUnavailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "download");

        synchronized (mAvailableDownloadKeys) {
            mAvailableDownloadKeys.remove(userDownload.getOpaqueDownloadKey());
        }
    }

    /**
     * Updates this cache with all the downloads
     */
    void updateAllDownloads(@Nonnull final ImmutableSet<UserDownload> downloads,
                               @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        // Only downloads in the given set are touched. Keys of downloads absent from it keep their
        // current entry.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(availableDownloadKeys, "availableDownloadKeys");

        updateDownloadsInternal(downloads, availableDownloadKeys);
    }

    /**
     * Internal helper to add the all the downloads to the availability cache
     */
    private void updateDownloadsInternal(@Nonnull final ImmutableSet<UserDownload> downloads,
                                         @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        synchronized (mAvailableDownloadKeys) {
            Iterator<UserDownload> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                updateDownloadInCache(iterator.next(), availableDownloadKeys);
            }
        }
    }

    /**
     * Updates an individual download in the cache
     */
    private void updateDownloadInCache(final UserDownload userDownload,
                                       final ImmutableSet<String> availableDownloadKeys) {
        final String downloadUrl = userDownload.getOpaqueDownloadKey();
        // A download at 0 percent, or in QUEUEING or DELETED state, is skipped and keeps whatever
        // entry it already had.
        if (userDownload.getPercentage() != 0 && !INVALID_STATUS_LIST.contains(userDownload.getState())) {
            // Internal storage counts as available regardless of availableDownloadKeys; other
            // locations need their key listed. For example, a download at 40 percent on other
            // storage whose key is not listed is removed.
            if (userDownload.getUserDownloadLocation() == UserDownloadLocation.INTERNAL_STORAGE || availableDownloadKeys.contains(downloadUrl)) {
                mAvailableDownloadKeys.add(downloadUrl);
            } else {
                mAvailableDownloadKeys.remove(downloadUrl);
            }
        }
    }

}
