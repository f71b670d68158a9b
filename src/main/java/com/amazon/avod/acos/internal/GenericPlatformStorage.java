package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic implementation of {@link PlatformStorage} without shared storage.
 */
public class GenericPlatformStorage implements PlatformStorage {
    private static final String GLOBAL_DIR = "global";
    private static final String DOWNLOADS_DIRECTORY = "downloads";
    private static final String SENTINEL_FILE = "clearDataSentinel";

    private final Context mContext;

    @Nonnull
    private final File mGeneralFileDir;

    @Nonnull
    private final File mGlobalFileDir;

    /* Whether the SENTINEL_FILE was missing at startup and has been created now */
    private final boolean mWasClearDataInvoked;

    /**
     * Creates a new Storage instance appropriate for the current environment.
     */
    public static PlatformStorage createPlatformStorage(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        // The constructor checks the sentinel inside getFilesDir(), before any of these folders
        // are ensured.
        final PlatformStorage storage = new GenericPlatformStorage(context);
        // Throws a RuntimeException if any folder is missing and cannot be created. Later folders
        // are then not attempted.
        ensureFolderState(storage.getGeneralFileDir());
        ensureFolderState(storage.getGlobalFileDir());
        ensureFolderState(storage.getInternalDownloadDir());

        return storage;
    }

    private GenericPlatformStorage(@Nonnull final Context context) {
        mContext = context;
        mGeneralFileDir = mContext.getFilesDir();

        /* This folder is created by createPlatformStorage */
        mGlobalFileDir = new File(mGeneralFileDir.getAbsolutePath() + File.separator + GLOBAL_DIR);

        // Evaluated once per instance. Any later instance finds the sentinel and gets false until
        // app data is cleared again.
        mWasClearDataInvoked = checkForSentinelFile();
    }

    @Override
    @Nonnull
    public File getGeneralFileDir() {
        return mGeneralFileDir;
    }

    /**
     * @return The general file root dir {@link GenericPlatformStorage#getGeneralFileDir()}'s parent.
     */
    @Override
    @Nonnull
    public File getGeneralFileRootDir() {
        return getGeneralFileDir().getParentFile();
    }

    @Nullable
    @Override
    public File getSharedStorageRootDir() {
        /* No shared storage */
        return null;
    }

    @Override
    @Nonnull
    public File getSharedFileDir(final int privateId) {
        // privateId is ignored since there is no segmented storage
        return mGeneralFileDir;
    }

    @Override
    @Nonnull
    public File getGlobalFileDir() {
        return mGlobalFileDir;
    }

    @Override
    @Nonnull
    public File getInternalDownloadDir() {
        // A new File is returned on every call. The directory itself is created only by
        // createPlatformStorage.
        return new File(getGeneralFileDir(), DOWNLOADS_DIRECTORY);
    }

    @Override
    public boolean isSharedStoragePresent() {
        return false;
    }

    @Override
    public void shareFile(@Nonnull final File file) {
        // no-op because there is no shared storage
    }

    /**
     * Run a task if the user has just cleared data and started the app again.
     */
    @Override
    public void runIfClearedDataOnAppStartup(@Nonnull Runnable runnable) {
        // The flag is fixed at construction, so the task runs on every call made on an instance
        // that created the sentinel.
        if (mWasClearDataInvoked) {
            runnable.run();
        }
    }

    /**
     * Checks for the existence of the SENTINEL_FILE, creating it if it does not exist.
     * @return true if the SENTINEL_FILE had not been previously created and false otherwise.
     */
    private boolean checkForSentinelFile() {
        final File sentinel = getSentinelFile();
        if (!sentinel.exists()) {
            try {
                // createNewFile returning false is treated like an I/O error.
                if (!sentinel.createNewFile()) {
                    throw new IOException("Could not create file");
                }
                return true;
            } catch (final IOException e) {
                // When the sentinel cannot be created, this reports false, so the cleared-data
                // task is skipped.
                DLog.errorf("Could not create file %s. It is unsafe to clear shared storage without this sentinel.",
                        sentinel.toString());
            }
        }

        return false;
    }

    @Nonnull
    private File getSentinelFile() {
         final String absoluteSentinelPath = getGeneralFileDir().getAbsolutePath()
                 + File.separator + SENTINEL_FILE;
         return new File(absoluteSentinelPath);
    }

    /**
     * Ensures that the specified folder is present, creating it if needed.
     */
    @Nonnull
    private static File ensureFolderState(@Nonnull final File fileDir) {
        Preconditions.checkNotNull(fileDir, "fileDir");

        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                // The message holds only the folder's name, not its full path.
                throw new RuntimeException(String.format("Failed to create folder %s", fileDir.getName()));
            }
        }

        return fileDir;
    }

    @Override
    public boolean requestStorage(@Nonnegative final long storageSpaceInBytes,
            @Nonnull final StorageHelper.StorageLocation storageLocation) {
        // no-op because there is no segmented storage
        return false;
    }
}
