/*
 * Java side of a native heap allocator. begin waits for the playback native libraries, initializes
 * the native library, checks that its reported version matches the expected one, and then builds
 * the heap with the given sizes. The allocation, mapping and statistics methods are native calls
 * that rely on that setup. end runs a full native consistency check and then releases the heap, so
 * begin must come first and end last, with mNativeContext holding native state between them.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class NativeMemoryAllocatorJni implements MemoryAllocator {
    /**
     * Compared by string equality with the version the native library reports. A mismatch makes
     * begin fail with IllegalStateException before the heap is created.
     */
    static private String EXPECTED_LIBRARY_VERSION = "2.5";

    @Nonnull
    private final PlaybackNativeLibrariesLoader mLibraryLoader;

    // Used by the native code
    private long mNativeContext;

    @Inject
    public NativeMemoryAllocatorJni(@Nonnull final PlaybackNativeLibrariesLoader nativeLibsLoader) {
        mLibraryLoader = Preconditions.checkNotNull(nativeLibsLoader);
    }
    
    public void begin(final int heapSizeInBytes, final float growthFactorForHeap, final int heapInitialGrowthSizeInBytes, final int blockSizeInBytes, final boolean issueBehaviorNote) throws MediaException
    {
        // Blocks until the library loader finishes. If loading failed, begin throws a
        // ContentException and no native method is called.
        if (!mLibraryLoader.waitForInitialization())
        {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES, "Failed to load the playback native libraries!");
        }

        try
        {
            initNativeLibrary();
        }
        catch (final MediaException e)
        {
            // An init failure is only logged. begin goes on to the version check, which then
            // decides whether setup proceeds.
            DLog.errorf("Native library initialization failed with: %s", e);
        }

        final String libraryVersion = NativeMemoryAllocatorJni.getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s", "AIVMemoryAllocator", libraryVersion, NativeMemoryAllocatorJni.getNativeCodeCompileTime());
        Preconditions.checkState(libraryVersion.equals(EXPECTED_LIBRARY_VERSION), "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so library, but version %s was found on this device", EXPECTED_LIBRARY_VERSION, "AIVMemoryAllocator", libraryVersion);

        // Runs only after the version check has passed, so the heap is never initialized against a
        // library with another version.
        initialize(heapSizeInBytes, growthFactorForHeap, heapInitialGrowthSizeInBytes, blockSizeInBytes, issueBehaviorNote);
    }

    public void end() throws MediaException
    {
        // The result of the full check is ignored; release runs whatever it returns.
        debugCheckAllocator(true);
        release();
    }
    
    private static native void initNativeLibrary() throws MediaException;
    
    private native void initialize(final int heapSizeInBytes, final float growthFactorForHeap, final int heapInitialGrowthSizeInBytes, final int blockSizeInBytes, final boolean issueBehaviorNote) throws MediaException;

    private native void release() throws MediaException;

    public native long allocate(final int sizeInBytes) throws MediaException;

    public native void free(final long handle) throws MediaException;

    public native ByteBuffer map(final long handle) throws MediaException;

    public native void unmap(final ByteBuffer buf) throws MediaException;

    public native int getAvailableSizeInBytes() throws MediaException;

    public native int getHeapAllocatedSizeInBytes() throws MediaException;

    public native int getHeapUsedSizeInBytes() throws MediaException;

    public native int debugCheckAllocator(final boolean doFullCheck);

    /**
     * @return the compile time of the native code.
     * Call after the native library is loaded.
     */
    private static native @Nonnull String getNativeCodeCompileTime();

    private static native String getNativeLibraryVersion();
}
