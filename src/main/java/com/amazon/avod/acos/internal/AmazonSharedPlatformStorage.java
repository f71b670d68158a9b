/*
 * Provides platform storage backed by the secured shared directory that SharedAssetStorage
 * returns. The static factory returns null when no such directory exists. Otherwise it creates and
 * shares the root, a global subdirectory and a downloads subdirectory through
 * ensureSharedFolderState, then checks a sentinel file to tell whether app data was cleared. The
 * resulting instance holds these directories and the sentinel result and mostly hands back fixed
 * values. It forwards file sharing to FileSharer and storage requests to the supplied proxy.
 */
package com.amazon.avod.acos.internal;

import android.content.Context;
import android.os.Build;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Concrete implementation for interacting with shared storage on Amazon ACOS Kindle FireTV.
 */
public class AmazonSharedPlatformStorage implements PlatformStorage {
    private static final String GLOBAL_DIR_NAME = "global";
    /**
     * If this file is missing from the shared root at startup, the data is taken to have been
     * cleared. It is then created and shared so that later startups find it.
     */
    private static final String SENTINEL_FILE = "clearDataSentinel";

    private final Context mContext;
    private final FileSharer mFileSharer;
    private final File mGeneralFileDir;
    private final File mSharedStorageRoot;
    private final File mGlobalDir;
    private final File mDownloadsDir;
    private final PlatformStorageFactory.RequestStorageProxy mRequestStorageProxy;
    /**
     * Fixed at construction by the sentinel check and read only by runIfClearedDataOnAppStartup.
     */
    private final boolean mWasClearDataInvoked;

    /**
     * Creates an {@link PlatformStorage} which uses ACOS' shared secured storage partition.
     *
     * NOTE: If shared secured storage is unavailable, this will return {@code null}. In most cases, callers should instead use
     * {@link PlatformStorageFactory} to get an instance of {@link PlatformStorage}.
     *
     * @param context The application context.
     * @param downloadsDirName The sub-directory exclusive to downloads.
     * @param requestStorageProxy Interface to request storage space.
     * @return PlatformStorage if shared storage partition could be created. Else null.
     */
    @Nullable
    public static PlatformStorage createSharedStorage(@Nonnull final Context context, @Nonnull final String downloadsDirName,
            @Nonnull final PlatformStorageFactory.RequestStorageProxy requestStorageProxy) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(downloadsDirName, "downloadsDirName");
        Preconditions.checkNotNull(requestStorageProxy, "requestStorageProxy");

        final File sharedStorageRoot = SharedAssetStorage.getSecuredStorageDirectory(context);
        if (sharedStorageRoot != null) {
            final FileSharer fileSharer = new FileSharer(sharedStorageRoot);
            final AmazonSharingProxy amazonSharingProxy = AmazonSharingProxy.getInstance();

            // The root must exist and be shared before its subdirectories are made inside it. A
            // failure here throws a RuntimeException instead of returning null.
            ensureSharedFolderState(fileSharer, amazonSharingProxy, sharedStorageRoot, "SharedStorage:Root");

            final File globalDir = new File(sharedStorageRoot, GLOBAL_DIR_NAME);
            final File sharedStorageGlobalDir = ensureSharedFolderState(fileSharer, amazonSharingProxy, globalDir, "SharedStorage:Global");

            final File downloadsDir = new File(sharedStorageRoot, downloadsDirName);
            final File sharedStorageDownloadsDir = ensureSharedFolderState(fileSharer, amazonSharingProxy, downloadsDir, "SharedStorage:Downloads");

            // Sentinel file to detect Clear Data on App Startup.
            final boolean wasClearDataInvoked = checkForSentinelFile(fileSharer, sharedStorageRoot);

            // The sentinel check runs only after all three directories have been prepared, so the
            // sentinel is created in a root that exists.
            return new AmazonSharedPlatformStorage(context, fileSharer, requestStorageProxy, sharedStorageRoot, sharedStorageGlobalDir, sharedStorageDownloadsDir, wasClearDataInvoked);
        } else {
            return null;
        }
    }

    private AmazonSharedPlatformStorage(@Nonnull final Context context, @Nonnull final FileSharer fileSharer,
            @Nonnull final PlatformStorageFactory.RequestStorageProxy requestStorageProxy, @Nonnull final File sharedStorageRoot,
            @Nonnull final File globalDir, @Nonnull final File downloadsDir, final boolean wasClearDataInvoked) {
        mContext = Preconditions.checkNotNull(context, "context");
        mFileSharer = Preconditions.checkNotNull(fileSharer, "fileSharer");
        mRequestStorageProxy = Preconditions.checkNotNull(requestStorageProxy, "requestStorageProxy");

        // This is the context's private files directory, not shared storage. getGeneralFileRootDir
        // returns its parent.
        mGeneralFileDir = mContext.getFilesDir();
        mSharedStorageRoot = Preconditions.checkNotNull(sharedStorageRoot, "sharedStorageRoot");
        mGlobalDir = Preconditions.checkNotNull(globalDir, "globalDir");
        mDownloadsDir = Preconditions.checkNotNull(downloadsDir, "downloadsDir");
        mWasClearDataInvoked = wasClearDataInvoked;
    }

    @Override
    public void shareFile(@Nonnull final File file) {
        mFileSharer.shareFile(file);
    }

    @Override
    public boolean isSharedStoragePresent() {
        // Always true, because the factory builds an instance only when the secured directory
        // exists.
        return true;
    }

    @Override
    public File getGeneralFileDir() {
        return mGeneralFileDir;
    }

    @Override
    public File getGeneralFileRootDir() {
        return getGeneralFileDir().getParentFile();
    }

    @Override
    public File getSharedFileDir(final int privateId) {
        // For example, privateId 5 maps to "<shared root>/5". The directory is neither created nor shared
        // here.
        return new File(mSharedStorageRoot, String.valueOf(privateId));
    }

    @Override
    public File getSharedStorageRootDir() {
        return mSharedStorageRoot;
    }

    @Override
    public File getGlobalFileDir() {
        return mGlobalDir;
    }

    @Override
    public void runIfClearedDataOnAppStartup(final Runnable clearDataOnBoot) {
        // Runs the callback synchronously on the caller's thread. Each call runs it again while
        // the flag is true.
        if (mWasClearDataInvoked) {
            clearDataOnBoot.run();
        }
    }

    @Override
    public File getInternalDownloadDir() {
        return mDownloadsDir;
    }

    @Override
    public boolean requestStorage(@Nonnegative final long storageBytes, @Nonnull final StorageHelper.StorageLocation storageLocation) {
        // Passes the byte count and location to the proxy unchanged and returns its answer.
        return mRequestStorageProxy.requestStorage(storageBytes, storageLocation);
    }

    /**
     * Returns true only when the sentinel was absent and was then created. It returns false when
     * the sentinel already existed, or when createNewFile returned false or threw IOException.
     */
    private static boolean checkForSentinelFile(@Nonnull final FileSharer fileSharer, @Nonnull final File sharedStorageRoot) {
        final File sentinelFile = new File(sharedStorageRoot, SENTINEL_FILE);
        boolean clearDataInvoked = !sentinelFile.exists();
        if (clearDataInvoked) {
            try {
                if (!sentinelFile.createNewFile()) {
                    throw new IOException("Could not create file");
                }

                fileSharer.shareFile(sentinelFile);
                clearDataInvoked = true;

            } catch (final IOException ex) {
                DLog.errorf("Could not create file %s. It is unsafe to clear shared storage without this sentinel.", sentinelFile.toString());
                // Reporting no clear here means storage is not wiped while no marker exists for
                // the next startup to find.
                clearDataInvoked = false;
            }
        }

        return clearDataInvoked;
    }

    /**
     * Makes sure the directory exists, then shares it and returns the same File. If it cannot be
     * created, the next steps depend on the Android version. On Android P and later it throws at
     * once. On earlier versions it asks the sharing proxy to force-fix permissions, tagged with
     * location, and retries creation once. A failure of either step throws a RuntimeException.
     */
    @VisibleForTesting
    static File ensureSharedFolderState(@Nonnull final FileSharer fileSharer, @Nonnull final AmazonSharingProxy amazonSharingProxy, @Nonnull final File fileDir,
            @Nonnull final String location) {
        Preconditions.checkNotNull(fileDir, "fileDir");

        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (!(fileDir.exists() || fileDir.mkdirs())) {
            // From Android P on, no permission repair is attempted and a folder that cannot be
            // created is fatal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DLog.errorf("Not trying to forceFixPermissions (see https://tracker.example/issues/AIVPLAYERS-14733)");

                throw new RuntimeException(String.format("Failed to create folder %s in secured storage", fileDir.getName()));
            }

            // Attempt to repair the permissions on the shared storage.
            if (!amazonSharingProxy.forceFixPermissions(location)) {
                throw new RuntimeException("Failed to force-repair permissions for secured storage");
            }

            // Try to create the directories again.
            if (!(fileDir.exists() || fileDir.mkdirs())) {
                throw new RuntimeException(String.format("Failed to create folder %s in secured storage", fileDir.getName()));
            }
        }

        // Share the directory as long as it exists.
        fileSharer.shareFile(fileDir);

        return fileDir;
    }
}
