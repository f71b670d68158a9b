package com.amazon.avod.acos.internal;

import com.amazon.avod.acos.StorageHelper;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The folders the app keeps its files in on this platform, and whether (and how) they are shared
 * with the platform's other apps.
 */
public interface PlatformStorage {
    @Nonnull
    File getGeneralFileDir();

    @Nonnull
    File getGeneralFileRootDir();

    /**
     * @return the root of the shared storage, or null if there is none.
     */
    @Nullable
    File getSharedStorageRootDir();

    @Nonnull
    File getSharedFileDir(int privateId);

    @Nonnull
    File getGlobalFileDir();

    @Nonnull
    File getInternalDownloadDir();

    boolean isSharedStoragePresent();

    /**
     * Makes the file readable by the platform's other apps, where storage is shared.
     */
    void shareFile(@Nonnull File file);

    /**
     * Runs the task if the app's data was cleared before this start.
     */
    void runIfClearedDataOnAppStartup(@Nonnull Runnable runnable);

    /**
     * Asks the platform to free space at the location.
     *
     * @return true if the request was accepted.
     */
    boolean requestStorage(@Nonnegative long storageSpaceInBytes, @Nonnull StorageHelper.StorageLocation storageLocation);
}
