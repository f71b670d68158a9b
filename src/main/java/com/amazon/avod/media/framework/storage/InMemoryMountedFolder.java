package com.amazon.avod.media.framework.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * A class used for mounting a folder in memory using the StorageManager tmpfs functions. The
 * mounted folder has no persistence on the system, so if the device restarts, the memory will be cleared.
 */
public class InMemoryMountedFolder {
    /**
     * Null when the platform lacks the method. Mount and unmount then do nothing.
     */
    private static final Method MOUNT_TMPFS_METHOD;
    private static final Method UNMOUNT_TMPFS_METHOD;
    private final StorageManager mStorageManager;
    /**
     * Guards mPathIsMounted and mPath across mount and unmount.
     */
    private final Object mSyncObject = new Object();
    private boolean mPathIsMounted = false;
    private String mPath;

    public InMemoryMountedFolder(@Nonnull final Context context) {
        Preconditions.checkNotNull(context);
        DLog.logf("Retrieving the storage manager from storage service");
        // May be null. In that case every mount and unmount is a no-op.
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (mStorageManager == null) {
            DLog.warnf("Failed to retrieve an instance of the storage manager. Tmpfs optimization is not supported or disabled");
        } else {
            DLog.logf("Successfully retrieved an instance of the storage manager");
        }
    }

    static {
        // These functions may not exist on every device, so they are looked up through
        // reflection and left null when unavailable.
        MOUNT_TMPFS_METHOD = getMountTmpfsMethod();
        // Looked up once per class load and shared by all instances.
        UNMOUNT_TMPFS_METHOD = getUnmountTmpfsMethod();
    }

    /**
     * Get the mountTmpfs method through reflection.
     */
    private static Method getMountTmpfsMethod() {
        Method mountTmpFSMethod = null;

        try {
            // The lookup needs an exact (String, int) signature. Any failure, including a security
            // refusal, leaves the method null.
            mountTmpFSMethod = StorageManager.class.getMethod("mountTmpfs", String.class, int.class);
        } catch (final Exception ex) {
            // No real runtime exception handling is needed if the method isn't found
        }

        if (mountTmpFSMethod != null) {
            DLog.logf("Function mountTmpfs available for InMemoryMappedFolder");
        } else {
            DLog.logf("Function mountTmpfs not available for InMemoryMappedFolder");
        }

        return mountTmpFSMethod;
    }

    /**
     * Get the unMountTmpfs method through reflection.
     */
    private static Method getUnmountTmpfsMethod() {
        Method unMountTmpfsMethod = null;

        try {
            unMountTmpfsMethod = StorageManager.class.getMethod("unMountTmpfs", String.class);
        } catch (final Exception ex) {
            // No real runtime exception handling is needed if the method isn't found
        }

        if (unMountTmpfsMethod != null) {
            DLog.logf("Function unMountTmpfs available for InMemoryMappedFolder");
        } else {
            DLog.logf("Function unMountTmpfs not available for InMemoryMappedFolder");
        }

        return unMountTmpfsMethod;
    }

    /**
     * Mounts the folder using the StorageManager tmpfs function.
     * @param inPath the path to the folder to mount as an in memory cache, created if it does not exist
     * @param inCacheSizeInMb the size to make the cache in mb, must be greater than 0
     */
    public void mount(@Nonnull final String inPath, final int inCacheSizeInMb) {
        synchronized (mSyncObject) {
            // While a mount attempt is recorded, later calls are ignored even with a different
            // path, until unmount resets the flag.
            if (mStorageManager == null || MOUNT_TMPFS_METHOD == null || mPathIsMounted) {
                return;
            }

            // These checks run after the early return. A null path or non-positive size is
            // therefore not rejected when tmpfs is unavailable or a mount is already recorded.
            mPath = Preconditions.checkNotNull(inPath, "path");
            Preconditions.checkArgument(inCacheSizeInMb > 0, "size_mb");

            try {
                // All subdirectories of the path are created before mounting
                ensurePathExists(inPath);

                // Try to mount the folder to an InMemory cache location
                MOUNT_TMPFS_METHOD.invoke(mStorageManager, inPath, inCacheSizeInMb);
            } catch (final Exception ex) {
                // Any exception is a failure, no harm done the file system will just need to persist
                DLog.exceptionf(ex);
            }

            // Whether or not we succeeded in mounting, store that we tried. This needs to be
            // reset on cleanup
            mPathIsMounted = true;
        }
    }

    public void unmount() {
        synchronized (mSyncObject) {
            // If only the unmount method is missing, the flag is never cleared, so every later
            // mount call returns early.
            if (mStorageManager == null || UNMOUNT_TMPFS_METHOD == null || !mPathIsMounted) {
                return;
            }

            // Path cannot be null during cleanup
            Preconditions.checkState(mPath != null, "path");

            try {
                // Try to unmount the cache
                UNMOUNT_TMPFS_METHOD.invoke(mStorageManager, mPath);
            } catch (final Exception ex) {
                // Log but allowed for cleanup even if an error occurred
                DLog.exceptionf(ex);
            }

            // Reset the state now that cleanup has been performed
            mPathIsMounted = false;
        }
    }

    /**
     * Ensures that all subdirectories of a path exist.
     * @param inValidPath a path to validate all subdirectories and parent directories exist for
     */
    private static void ensurePathExists(final String inValidPath) throws FileNotFoundException {
        File rootFile = new File(inValidPath);

        // Create all the subdirectories for the path, and bail if it fails
        if (!rootFile.exists() && !rootFile.mkdirs()) {
            final String message = String.format("Could not create all subdirectories for %s", inValidPath);
            DLog.errorf(message);
            throw new FileNotFoundException(message);
        }
    }
}
