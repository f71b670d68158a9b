/*
 * Maps each remote EnhancedURI to a file in the cache folder, named by the URI's identifier. Two
 * sets are tracked under mSetsLock: downloads in flight (mPendingDownloads) and finished ones
 * (mDownloadedItems). load registers a request and submits it; the download service writes the
 * bytes through FileSaveCallback and reports through CachingDownloadListener. That listener moves
 * the URI from pending to downloaded, or simply drops it on failure or cancel. lookup and contains
 * consult only the finished set, so a URI is reported only after onSuccess.
 */
package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps local copies of remote files in a cache folder under the app's files folder. {@link #load}
 * downloads a file through the {@link DownloadService}; {@link #lookup} answers the local file URI
 * once the download has finished. {@link #cleanup()} deletes every cached file.
 */
public class UriProxy {
    /**
     * Finished downloads by local file URI, each recorded with its file length in bytes. In this
     * class it is changed only inside mSetsLock.
     */
    protected final UriCacheMap mDownloadedItems = new UriCacheMap();
    protected final Object mSetsLock = new Object();
    protected final ExecutorService mExecutorService;
    protected final DiskStorage mStorage;
    /**
     * Absolute path of the cache folder. Every local URI made by translateToLocalUri points inside
     * it.
     */
    protected final String mCacheDirectory;

    private final DownloadService mDownloadService;
    /**
     * Used by load whenever the caller passes a timeout of zero or less.
     */
    private final long mDefaultTimeoutInNanos;
    private final PriorityTier mPriorityTier;
    /**
     * Downloads running, by local file URI. Guarded by mSetsLock.
     */
    private final Map<URI, DownloadRequest> mPendingDownloads = new HashMap<>();

    public UriProxy(final DownloadService downloadService,
                    final FileSystem fileSystem,
                    final ExecutorService executorService,
                    final String cacheDirectory,
                    final long defaultTimeoutInNanos,
                    final PriorityTier priorityTier) {
        // The public constructor uses a fresh DiskStorage. The package-level one lets another
        // storage be passed in.
        this(downloadService, fileSystem, executorService, cacheDirectory, new DiskStorage(), defaultTimeoutInNanos,
                priorityTier);
    }

    /* default */ UriProxy(final DownloadService downloadService,
                           final FileSystem fileSystem,
                           final ExecutorService executorService,
                           final String cacheDirectory,
                           final DiskStorage diskStorage,
                           final long defaultTimeoutInNanos,
                           final PriorityTier priorityTier) {
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mStorage = Preconditions.checkNotNull(diskStorage, "diskStorage");
        // The folder name is resolved against the app's files folder, so a relative name such as
        // "cache" becomes <filesDir>/cache. The folder is not created here; FileSaveCallback.save
        // creates it.
        mCacheDirectory = new File(fileSystem.getFilesDir(), Preconditions.checkNotNull(cacheDirectory, "cacheDirectory"))
                .getAbsolutePath();
        mDefaultTimeoutInNanos = defaultTimeoutInNanos;
        mPriorityTier = Preconditions.checkNotNull(priorityTier, "priorityTier");
    }

    /**
     * @return the local file URI of a finished download, or null if there is none.
     */
    @Nullable
    public URI lookup(final EnhancedURI enhancedURI) {
        if (enhancedURI == null) {
            return null;
        }
        // The key depends only on the identifier, so two EnhancedURIs with the same identifier
        // share one cached file.
        final URI uri = translateToLocalUri(enhancedURI);
        return mDownloadedItems.contains(uri) ? uri : null;
    }

    public boolean contains(@Nullable final EnhancedURI enhancedURI) {
        return lookup(enhancedURI) != null;
    }

    public void load(@Nonnull final EnhancedURI originalUri, final long timeoutInNanos, final int priority,
                     final boolean savePersistentCache, @Nullable final DownloadListener listener) {
        load(originalUri, timeoutInNanos, priority, savePersistentCache, mPriorityTier, listener);
    }

    /**
     * Downloads the URI into the cache folder unless it is cached or already being downloaded.
     * A timeout that is not positive takes the default one this proxy was made with.
     */
    public void load(@Nonnull final EnhancedURI originalUri, final long timeoutInNanos, final int priority,
                     final boolean savePersistentCache, @Nonnull final PriorityTier priorityTier,
                     @Nullable final DownloadListener listener) {
        Preconditions.checkNotNull(originalUri, "originalUri");
        // Computed before taking the lock, because it only reads the final cache path.
        final URI localUri = translateToLocalUri(originalUri);
        final DownloadRequest request;
        synchronized (mSetsLock) {
            // The duplicate check and the put below sit in one synchronized block. This way two
            // concurrent loads of the same URI submit a single request. The second caller returns
            // here, and its listener is never attached or told anything.
            if (mDownloadedItems.contains(localUri) || mPendingDownloads.containsKey(localUri)) {
                return;
            }
            request = new BasicDownloadRequest(originalUri.getURI().toString(),
                    new FileSaveCallback(localUri.getPath()),
                    new CachingDownloadListener(localUri, listener),
                    timeoutInNanos > 0 ? timeoutInNanos : mDefaultTimeoutInNanos,
                    new DownloadRequestPriority(priorityTier, priority, -1));
            mPendingDownloads.put(localUri, request);
        }
        // Submitted after leaving the lock. The request is already in mPendingDownloads, so a
        // listener callback that arrives at once finds the entry to remove.
        mDownloadService.submitDownloadRequest(request, false);
    }

    /**
     * Forgets the cached copy of the URI and deletes its file.
     */
    public void remove(@Nullable final EnhancedURI originalUri) {
        if (originalUri == null) {
            return;
        }
        final URI localUri = translateToLocalUri(originalUri);
        synchronized (mSetsLock) {
            // Only finished entries are removed. A URI that is still downloading, or was never
            // recorded, is left alone and no file is deleted.
            if (mDownloadedItems.remove(localUri) == null) {
                return;
            }
        }
        // The file is deleted outside the lock, after the entry is gone, so lookup stops reporting
        // it first.
        deleteQuietly(localUri);
    }

    public void cancel(@Nullable final EnhancedURI originalUri) {
        if (originalUri == null) {
            return;
        }
        final DownloadRequest request;
        synchronized (mSetsLock) {
            // Only pending downloads are affected; cancelling a finished URI does nothing. The
            // entry is taken out here, so the later onCancel removal of the same key does nothing.
            request = mPendingDownloads.remove(translateToLocalUri(originalUri));
        }
        if (request != null) {
            mDownloadService.cancelDownloadRequest(request);
        }
    }

    /**
     * Deletes every cached file of this proxy.
     */
    public void cleanup() {
        synchronized (mSetsLock) {
            // Deletes only finished files, while holding the lock. Pending downloads are
            // untouched, and any that succeed afterwards are recorded again by onSuccess.
            for (final URI uri : mDownloadedItems.keys()) {
                deleteQuietly(uri);
            }
            mDownloadedItems.clear();
        }
    }

    @Nonnull
    protected URI translateToLocalUri(@Nonnull final EnhancedURI enhancedURI) {
        // An identifier "abc" gives file:<cacheDir>/abc. File.toURI supplies the file: scheme, and
        // getPath() turns it back into a path for storage calls.
        return new File(mCacheDirectory, enhancedURI.getIdentifier()).toURI();
    }

    private void deleteQuietly(@Nonnull final URI uri) {
        try {
            // A failed delete is only logged, so remove and cleanup carry on to the next file.
            if (mStorage.contains(uri.getPath())) {
                mStorage.delete(uri.getPath());
            }
        } catch (final IOException e) {
            DLog.warnf("Failed to delete cached file: %s", uri);
        }
    }

    private class FileSaveCallback implements SaveCallback {
        private final String mPath;

        FileSaveCallback(@Nonnull final String path) {
            mPath = path;
        }

        @Override
        public void save(final InputStream inputStream, final int contentLength) throws MediaException {
            try {
                // Created on every save, so the folder exists on first use and after cleanup. The
                // result of mkdirs is not checked.
                new File(mCacheDirectory).mkdirs();
                mStorage.putInputStream(mPath, inputStream, contentLength);
            } catch (final IOException e) {
                // A storage IOException reaches the download service as a MediaException carrying
                // DISK_IO_ERROR.
                throw GenericMediaException.wrapIfNeeded(e, StandardErrorCode.DISK_IO_ERROR);
            }
        }
    }

    /**
     * Records a finished download in the cache map, then tells the caller's listener.
     */
    private class CachingDownloadListener implements DownloadListener {
        private final URI mLocalUri;
        private final DownloadListener mListener;

        CachingDownloadListener(@Nonnull final URI localUri, @Nullable final DownloadListener listener) {
            mLocalUri = localUri;
            mListener = listener;
        }

        @Override
        public void onSuccess(final DownloadRequest request, final DownloadStatistics statistics) {
            synchronized (mSetsLock) {
                // Both sets change inside one lock, so load never sees the URI in neither set and
                // start a second download. The size is read from the file that FileSaveCallback
                // wrote.
                mPendingDownloads.remove(mLocalUri);
                mDownloadedItems.add(mLocalUri, new File(mLocalUri).length());
            }
            if (mListener != null) {
                mListener.onSuccess(request, statistics);
            }
        }

        @Override
        public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics statistics) {
            synchronized (mSetsLock) {
                // Clearing the pending entry lets a later load try the URI again. Nothing is added
                // to the finished set.
                mPendingDownloads.remove(mLocalUri);
            }
            if (mListener != null) {
                mListener.onFailure(request, exception, statistics);
            }
        }

        @Override
        public void onCancel(final DownloadRequest request) {
            synchronized (mSetsLock) {
                mPendingDownloads.remove(mLocalUri);
            }
            if (mListener != null) {
                mListener.onCancel(request);
            }
        }

        @Override
        public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics statistics, final long totalBytes) {
            // Progress is passed straight through and changes no state.
            if (mListener != null) {
                mListener.onDownloadProgress(request, statistics, totalBytes);
            }
        }
    }
}
