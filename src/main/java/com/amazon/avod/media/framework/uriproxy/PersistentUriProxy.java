/*
 * Keeps a size-bounded cache of downloaded URIs on disk on top of UriProxy. A lookup translates
 * the request to a local URI and checks the downloaded-items map; on a hit it queues a task that
 * refreshes the file's modification time. sync rebuilds the map from the cache directory, ordered
 * oldest modification first. cleanup queues trimming from the front of that order when the tracked
 * total exceeds the byte limit. All three tasks run on the shared executor, and the trim and sync
 * tasks change the map while holding mSetsLock.
 */
package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

public class PersistentUriProxy extends UriProxy {
    /**
     * Sorts files oldest modification time first. Sync adds files to the map in this order, so the
     * least recently touched files sit at the front, where trimming removes first.
     */
    private static final Comparator<File> COMPARE_BY_LAST_MODIFIED_TIME =
            new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Longs.compare(a.lastModified(), b.lastModified());
                }
            };

    /**
     * Byte limit for the tracked cache total, checked to be positive; cleanup trims the map toward
     * it.
     */
    private final long mMaxSizeBytes;

    public PersistentUriProxy(
            final DownloadService downloadService,
            final FileSystem fileSystem,
            final ExecutorService executorService,
            final String cacheDirectory,
            final long defaultTimeoutInNanos,
            final long maxSizeBytes,
            final PriorityTier priorityTier) {
        // Callers that pass a tier get it forwarded to the superclass.
        this(downloadService,
                fileSystem,
                executorService,
                cacheDirectory,
                new DiskStorage(),
                defaultTimeoutInNanos,
                maxSizeBytes,
                priorityTier);
    }

    public PersistentUriProxy(
            final DownloadService downloadService,
            final FileSystem fileSystem,
            final ExecutorService executorService,
            final String cacheDirectory,
            final long defaultTimeoutInNanos,
            final long maxSizeBytes) {
        // Without a tier argument, the chained constructor fixes the tier to
        // PriorityTier.AUXILIARY.
        this(downloadService,
                fileSystem,
                executorService,
                cacheDirectory,
                new DiskStorage(),
                defaultTimeoutInNanos,
                maxSizeBytes);
    }

    /* default */ PersistentUriProxy(
            final DownloadService downloadService,
            final FileSystem fileSystem,
            final ExecutorService executorService,
            final String cacheDirectory,
            final DiskStorage diskStorage,
            final long defaultTimeoutInNanos,
            final long maxSizeBytes) {
        super(downloadService,
                fileSystem,
                executorService,
                cacheDirectory,
                diskStorage,
                defaultTimeoutInNanos,
                PriorityTier.AUXILIARY);

        // A zero or negative limit fails here with IllegalArgumentException.
        Preconditions.checkArgument(maxSizeBytes > 0);
        mMaxSizeBytes = maxSizeBytes;
    }

    /* default */ PersistentUriProxy(
            final DownloadService downloadService,
            final FileSystem fileSystem,
            final ExecutorService executorService,
            final String cacheDirectory,
            final DiskStorage diskStorage,
            final long defaultTimeoutInNanos,
            final long maxSizeBytes,
            final PriorityTier priorityTier) {
        super(downloadService,
                fileSystem,
                executorService,
                cacheDirectory,
                diskStorage,
                defaultTimeoutInNanos,
                priorityTier);

        Preconditions.checkArgument(maxSizeBytes > 0);
        mMaxSizeBytes = maxSizeBytes;
    }

    @Nullable
    @Override
    public URI lookup(final EnhancedURI enhancedURI) {
        if (enhancedURI == null) {
            return null;
        }

        final URI uri = translateToLocalUri(enhancedURI);
        // A hit also moves the entry to the most recent end of the map. The queued touch brings
        // the file's modification time in line, so a later sync rebuilds a matching order.
        if (mDownloadedItems.containsThenUpdates(uri)) {
            mExecutorService.execute(new SetLastModifiedTimeTask(uri.getPath()));
            return uri;
        }
        return null;
    }

    /**
     * Returns at once; the directory scan and any map rebuild run later on the executor.
     */
    public void sync() {
        mExecutorService.execute(new SyncTask());
    }

    @Override
    public void cleanup() {
        // Only queues trimming when the total is over the limit. The task checks the total again
        // when it runs.
        if (mDownloadedItems.getTotalSizeInBytes() > mMaxSizeBytes) {
            mExecutorService.execute(new TrimTask());
        }
    }

    class TrimTask implements Runnable {
        @Override
        public void run() {
            // At exactly the limit the task goes on, but trimTo then removes nothing, since it
            // only loops while the total exceeds the target.
            if (mDownloadedItems.getTotalSizeInBytes() < mMaxSizeBytes) {
                return;
            }
            synchronized (mSetsLock) {
                // The returned entries are oldest first, and files are deleted in reverse of that
                // order. A failed delete is only logged: the file stays on disk but is no longer
                // tracked, and the next sync sees it as untracked and rebuilds the map.
                List<URI> trimmed = mDownloadedItems.trimTo(mMaxSizeBytes);
                for (int i = trimmed.size() - 1; i >= 0; i--) {
                    try {
                        DLog.logf("Persistent ad cache trimmed: %s", trimmed.get(i));
                        mStorage.delete(trimmed.get(i).getPath());
                    } catch (IOException e) {
                        DLog.warnf("Failed to delete cached file: %s", trimmed.get(i));
                    }
                }
            }
        }
    }

    class SyncTask implements Runnable {
        @Override
        public void run() {
            // A missing cache directory means nothing is cached, so every tracked entry is
            // dropped.
            if (!mStorage.contains(mCacheDirectory)) {
                synchronized (mSetsLock) {
                    mDownloadedItems.clear();
                }
                return;
            }
            final List<File> files = mStorage.getChildrenOf(mCacheDirectory);
            final List<URI> uris = Lists.newArrayList();
            // Set when any file on disk is untracked. The whole map is then rebuilt from disk in
            // modification order, with the current file lengths.
            boolean requiresModification = false;
            synchronized (mSetsLock) {
                for (File file : files) {
                    URI uri = file.toURI();
                    uris.add(uri);
                    if (!mDownloadedItems.contains(uri)) {
                        requiresModification = true;
                    }
                }
                if (requiresModification) {
                    Collections.sort(files, COMPARE_BY_LAST_MODIFIED_TIME);
                    mDownloadedItems.clear();
                    for (File file : files) {
                        mDownloadedItems.add(file.toURI(), file.length());
                    }
                } else {
                    // Otherwise every file on disk is tracked, so a larger map can only hold
                    // entries whose files are gone. For example, 5 entries and 4 files means one
                    // stale entry is removed.
                    if (mDownloadedItems.size() > uris.size()) {
                        mDownloadedItems.trimIfNotIn(uris);
                    }
                }
            }
        }
    }

    /**
     * Calls touch, which skips missing files and only logs when the timestamp cannot be set.
     */
    class SetLastModifiedTimeTask implements Runnable {
        private final String mFilePath;

        public SetLastModifiedTimeTask(final String filePath) {
            mFilePath = filePath;
        }

        @Override
        public void run() {
            mStorage.touch(mFilePath);
        }
    }
}
