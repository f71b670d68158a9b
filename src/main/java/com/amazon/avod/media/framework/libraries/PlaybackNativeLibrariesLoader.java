/*
 * Loads a set of native libraries on the shared executor, one after another, from the app's native
 * library folder, and records for each library class the folder it was loaded from or the
 * not-loaded marker. Listeners asking about a class share mListeners and mLoadedPaths with the
 * loader under the mListeners lock, so each listener is either queued and later told by load, or
 * told at once if the path is already recorded, never both. waitForInitialization blocks on a
 * one-shot latch that the background task opens in a finally block, then reads the combined result
 * in mSucceeded.
 */
package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads the playback native libraries off the calling thread, from the application's native
 * library folder. A library that is not in that folder is not loaded (its listeners are told
 * {@link #NATIVE_LIBRARY_PATH_NOT_LOADED}) and does not fail the initialization; a library that is
 * there but does not load does.
 */
@Singleton
public class PlaybackNativeLibrariesLoader {
    /**
     * The path handed to listeners of a library that was not loaded; compare it by reference.
     */
    public static final String NATIVE_LIBRARY_PATH_NOT_LOADED = new String("<not loaded>");

    /**
     * Told, once, the folder its library was loaded from.
     */
    public interface LibraryLoadedListener {
        /**
         * The argument is the folder the library came from, not the library file; a library that
         * was not loaded passes NATIVE_LIBRARY_PATH_NOT_LOADED, to be checked with ==.
         */
        void onLibraryLoaded(@Nullable String loadedLibraryPath);
    }

    private final MediaSystemSharedContext mSharedContext;
    /**
     * Starts at 1 and is counted down once, when the background loop ends, including when a load
     * throws, so waiters are always released.
     */
    private final CountDownLatch mInitialized = new CountDownLatch(1);
    /**
     * Listeners for classes not yet recorded, kept in registration order; a listener added twice
     * is called twice.
     */
    private final ListMultimap<Class<? extends LoadableNativeLibrary>, LibraryLoadedListener> mListeners =
            LinkedListMultimap.create();
    /**
     * Keyed by the runtime class of each loaded library; a key being present means load has
     * finished for that class and later listeners are answered directly.
     */
    private final Map<Class<? extends LoadableNativeLibrary>, String> mLoadedPaths = new HashMap<>();
    /**
     * Volatile so the value written by the background thread before the latch opens is seen by the
     * waiting thread.
     */
    private volatile boolean mSucceeded = false;

    @Inject
    public PlaybackNativeLibrariesLoader(@Nonnull final MediaSystemSharedContext sharedContext) {
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
    }

    public void addLibraryLoadedListener(@Nonnull final Class<? extends LoadableNativeLibrary> libraryClass,
                                         @Nonnull final LibraryLoadedListener listener) {
        final String loadedPath;
        synchronized (mListeners) {
            // Checking and queueing under the same lock that load uses to record the path and
            // drain the queue means a listener added during a load is never lost.
            if (!mLoadedPaths.containsKey(libraryClass)) {
                mListeners.put(libraryClass, listener);
                return;
            }
            loadedPath = mLoadedPaths.get(libraryClass);
        }
        // Called outside the lock, on the caller's thread, so a listener that calls back into this
        // loader cannot block on its own lock.
        listener.onLibraryLoaded(loadedPath);
    }

    public void loadLibrariesAsync(@Nonnull final Set<LoadableNativeLibrary> libraries) {
        // Snapshot taken on the caller's thread so later changes to the caller's set do not affect
        // the background loop.
        final Set<LoadableNativeLibrary> toLoad = ImmutableSet.copyOf(libraries);
        mSharedContext.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = true;
                try {
                    for (final LoadableNativeLibrary library : toLoad) {
                        // The non-short-circuit &= keeps trying every library after a failure;
                        // results true, false, true leave succeeded false.
                        succeeded &= load(library);
                    }
                } finally {
                    // Written before countDown so a waiter released by the latch reads this run's
                    // result.
                    mSucceeded = succeeded;
                    mInitialized.countDown();
                }
            }
        });
    }

    /**
     * Blocks until {@link #loadLibrariesAsync} has finished.
     * @return true if no library failed to load.
     */
    public boolean waitForInitialization() {
        try {
            mInitialized.await();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag for the caller and reports failure, since whether
            // loading succeeded is not known yet.
            Thread.currentThread().interrupt();
            return false;
        }
        return mSucceeded;
    }

    private boolean load(@Nonnull final LoadableNativeLibrary library) {
        final String folder = mSharedContext.getAppContext().getApplicationInfo().nativeLibraryDir;
        // The file name is the library name as System.mapLibraryName maps it for this platform;
        // with no native folder the file is null.
        final File file = folder == null ? null : new File(folder, System.mapLibraryName(library.getLibraryName()));
        String loadedPath = NATIVE_LIBRARY_PATH_NOT_LOADED;
        boolean succeeded = true;
        // A missing file only logs and leaves succeeded true, so an absent optional library does
        // not fail initialization.
        if (file == null || !file.isFile()) {
            DLog.logf("Native library %s is not on this device; not loaded", library.getLibraryName());
        } else {
            try {
                System.load(file.getAbsolutePath());
                // Only a successful load replaces the marker, and with the folder, not the file
                // path.
                loadedPath = folder;
            } catch (final UnsatisfiedLinkError e) {
                DLog.exceptionf(e, "Could not load native library %s", library.getLibraryName());
                succeeded = false;
            }
        }
        final Iterable<LibraryLoadedListener> listeners;
        synchronized (mListeners) {
            // The path is recorded before the queue is drained so a listener added right after
            // this block is answered directly rather than queued and forgotten.
            mLoadedPaths.put(library.getClass(), loadedPath);
            listeners = mListeners.removeAll(library.getClass());
        }
        // Listeners run outside the lock on the executor thread.
        for (final LibraryLoadedListener listener : listeners) {
            listener.onLibraryLoaded(loadedPath);
        }
        return succeeded;
    }
}
