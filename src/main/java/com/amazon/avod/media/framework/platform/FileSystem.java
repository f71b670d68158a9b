package com.amazon.avod.media.framework.platform;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * The storage locations and disk space of the device, as the media system sees them.
 */
public interface FileSystem {
    /**
     * @return the app's private files folder.
     */
    @Nonnull
    File getFilesDir();

    /**
     * @return the folder for files shared between the apps of the same family.
     */
    @Nonnull
    File getGlobalSharedFileDir();

    /**
     * @return the root folder of the DRM licence store.
     */
    @Nonnull
    File getLicenseStoreRootDir();

    /**
     * @return free bytes on the volume of the app's files folder.
     */
    long getRemainingDiskSpaceInBytes();

    /**
     * @return free bytes on the volume that holds the given path.
     */
    long getRemainingDiskSpaceInBytes(@Nonnull File path);

    /**
     * Asks the platform to make the given number of bytes free on the volume of the given path.
     *
     * @return true if the space is (or will be made) available.
     */
    boolean requestStorage(long bytesNeeded, @Nonnull File path);
}
