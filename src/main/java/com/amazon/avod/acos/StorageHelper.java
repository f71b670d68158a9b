package com.amazon.avod.acos;

import android.content.Context;
import android.os.StatFs;

import com.amazon.avod.acos.StorageHelper.ExternalStoragePaths.ExternalStorageState;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.acos.internal.StructStatProxy;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.fileio.ExternalStorageStatusChangeReceiver;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StorageHelper {
    /**
     * Represents a storage location.
     */
    public enum StorageLocation {
        INTERNAL_STORAGE,
        SD_CARD
    }
    /**
     * The delay between retries for discovering external storage status.
     */
    private static final long EXTERNAL_STORAGE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

    /**
     * The maximum number of times to retry discovering external storage status, before giving up.
     */
    private static final int MAX_TRIES_TO_GET_EXTERNAL_STORAGE = 10;

    private static final String DELETE_DIR_NAME = "delete";

    // This file inside streaming directory to tell media scanner that it needs to ignore these directories
    public static final String NOMEDIA_FILE = ".nomedia";

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final InitializationLatch mExternalStorageInitializationLatch =
            new InitializationLatch("StorageHelper:ExternalStorage");

    /**
     * The instance to use when running normally (ie. not subclassed for testing).
     */
    private static class Holder {
        /**
         * volatile so an instance replaced by setInstance or resetInstance is seen by all threads.
         */
        private static volatile StorageHelper sInstance = new StorageHelper();
    }

    /**
     * Guards the external storage state held by this class.
     */
    private final Object mExternalStorageStateLock = new Object();

    private ExternalStoragePaths mExternalStoragePaths;

    /**
     * Guarded by mExternalStorageStateLock. Apart from initialize, the only write is setting it
     * true once any external path is found.
     */
    private boolean mIsSDCardSlotPresent;

    /**
     * List of listeners that will be notified if SD card status changes because it could be mounted
     * or unmounted.
     */
    private final CopyOnWriteArraySet<ExternalStorageStatusChangeListener> mListeners =
            new CopyOnWriteArraySet<ExternalStorageStatusChangeListener>();

    /**
     * Present while a discovery task is queued, scheduled or running. Guarded by
     * mExternalStorageStateLock.
     */
    private Optional<DiscoverSdCardStatusTask> mDiscoverSdCardStatusTask = Optional.absent();

    /*
        Dependencies
     */
    private QASettings mQASettings;
    private PlatformStorage mPlatformStorage;
    private SecondaryStorageUtils mSecondaryStorageUtils;

    /*
        Tasks
     */
    private ScheduledExecutorService mDiscoverExternalStorageExecutor;
    private ExecutorService mClearTrashBinExecutor;
    private ExternalStorageStatusChangeReceiver mExternalStorageStatusChangeReceiver;

    /**
     * Package-private so a QASettings instance can be supplied directly.
     */
    StorageHelper(@Nonnull final QASettings qaSettings) {
        mQASettings = Preconditions.checkNotNull(qaSettings, "qaSettings");
    }

    public static StorageHelper getInstance() {
        return Holder.sInstance;
    }

    /**
     * The new instance is uninitialized; initialize must run again before its getters are used.
     */
    public static void resetInstance() {
        Holder.sInstance = new StorageHelper();
    }
    /**
     * Sets the static instance of StorageHelper.
     *
     * @param storageHelper the StorageHelper instance to set as the singleton
     */
    public static void setInstance(@Nonnull final StorageHelper storageHelper) {
        Preconditions.checkNotNull(storageHelper, "storageHelper");
        Holder.sInstance = storageHelper;
    }


    private StorageHelper() {
        this(QASettings.getInstance());
    }

    /**
     * Initializes dependencies, platform storage and external storage if present.
     */
    public void initialize(@Nonnull final Context context,
            @Nonnull final PlatformStorage platformStorage,
            @Nonnull final SecondaryStorageUtils secondaryStorageUtils) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(platformStorage, "platformStorage");
        mPlatformStorage = platformStorage;
        mSecondaryStorageUtils = Preconditions.checkNotNull(secondaryStorageUtils, "secondaryStorageUtils");

        // Started before disableMediaScanning, which requires only a started latch. The getters,
        // which require completion, are not usable yet.
        mInitializationLatch.start(20L, TimeUnit.SECONDS);

        // Either root may be null; disableMediaScanning ignores a null location.
        disableMediaScanning(mPlatformStorage.getGeneralFileRootDir());
        disableMediaScanning(mPlatformStorage.getSharedStorageRootDir());

        synchronized (mExternalStorageStateLock) {
            mIsSDCardSlotPresent = mSecondaryStorageUtils.isSDCardSlotPresent();
            mExternalStoragePaths = new ExternalStoragePaths(mQASettings);
            /**
             * Without an SD card slot the state is unavailable; otherwise it stays unknown
             * until discovery updates it.
             */
            if (!mIsSDCardSlotPresent) {
                mExternalStoragePaths.updateStateToUnavailable();
            }

            DLog.logf("StorageHelper: An SD card slot has %s",
                mIsSDCardSlotPresent ? "been detected" : "not been detected yet");
        }

        mExternalStorageStatusChangeReceiver = new ExternalStorageStatusChangeReceiver();
        mExternalStorageStatusChangeReceiver.register(context);

        mDiscoverExternalStorageExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "DiscoverExternalStorage")
            .withFixedThreadPoolSize(1)
            .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
            .build();

        mClearTrashBinExecutor = ExecutorBuilder.newBuilderFor(this, "clearTrashBin")
            .withFixedThreadPoolSize(1)
            .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
            .allowCoreThreadExpiry()
            .build();

        // Must complete before clearTrashBin, which checks for completed initialization.
        mInitializationLatch.complete();

        // Cleanup any files that were not deleted the last time
        clearTrashBin(new File(getInternalRootDir(), DELETE_DIR_NAME));

        synchronized (mExternalStorageStateLock) {
            // The first task is the non-retrying kind. It is only executed by
            // initializeExternalStorage.
            mDiscoverSdCardStatusTask = Optional.of(new DiscoverSdCardStatusTask());
        }
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    public void initializeExternalStorage() {
        mExternalStorageInitializationLatch.start(30L, TimeUnit.SECONDS);

        /*
            Initialize external storage
         */
        mExternalStorageStatusChangeReceiver.addExternalStorageStatusChangeListener(new ExternalStorageListener());

        DiscoverSdCardStatusTask task;
        synchronized (mExternalStorageStateLock) {
            // Read under the lock because a mount event may already have replaced the task.
            task = mDiscoverSdCardStatusTask.orNull();
        }
        mDiscoverExternalStorageExecutor.execute(task);

        // Completes without waiting for discovery; the state may still be UNKNOWN here.
        mExternalStorageInitializationLatch.complete();
    }

    /**
     * Shares the file through the platform storage.
     *
     * @param fileToScan the file to share.
     */
    public void shareFile(@Nonnull final File fileToScan) {
        mInitializationLatch.checkInitialized();

        mPlatformStorage.shareFile(fileToScan);
    }

    public void disableMediaScanning(@Nullable final File location) {
        mInitializationLatch.checkStarted();

        if (location == null) {
            return;
        }

        boolean fileCreated = false;
        final File nomediaFile = new File(location, NOMEDIA_FILE);
        if (!nomediaFile.exists()) {
            try {
                if (!nomediaFile.createNewFile()) {
                    DLog.warnf("StorageHelper: Could not disable media scanner for: %s",
                        DLog.maskString(location.getAbsolutePath()));
                    return;
                }
            } catch (final IOException e) {
                DLog.warnf("StorageHelper: Could not disable media scanner for: %s (%s)",
                    DLog.maskString(location.getAbsolutePath()), e.getMessage());
                return;
            }

            fileCreated = true;
        }
        // Shared whether the file was just created or already existed.
        mPlatformStorage.shareFile(nomediaFile);
        if (fileCreated) {
            DLog.logf("StorageHelper: Disabled media scanner for: %s",
                    DLog.maskString(location.getAbsolutePath()));
        } else {
            DLog.devf("StorageHelper: Media scanner was already disabled for: %s",
                    DLog.maskString(location.getAbsolutePath()));
        }
    }

    /**
     *
     * @return the file directory in General files file System
     */
    public File getGeneralFileDir() {
        mInitializationLatch.checkInitialized();

        return mPlatformStorage.getGeneralFileDir();
    }

    /**
     *
     * @return the path to shared Storage
     */
    public Optional<File> getSharedStorageRootDir() {
        mInitializationLatch.checkInitialized();

        return mPlatformStorage.isSharedStoragePresent()
                ? Optional.of(mPlatformStorage.getSharedStorageRootDir())
                : Optional.<File>absent();
    }

    /**
     * @param fileType The file type to get the File path
     * @return Secured storage file dir as File path
     *
     * @deprecated Use {@link #getGeneralFileDir()} or {@link #getSharedStorageRootDir()} instead.
     */
    @Deprecated
    public File getSharedFileDir(final int fileType) {
        mInitializationLatch.checkInitialized();
        return ensureSharedFolderState(mPlatformStorage.getSharedFileDir(fileType));
    }

    /**
     * @return Globally accessible shared directory
     */
    public File getGlobalSharedDir() {
        mInitializationLatch.checkInitialized();
        return mPlatformStorage.getGlobalFileDir();
    }

    /**
     * Executes <code>Runnable</code> only once when application starts on first time after deleting data.
     */
    public void runIfClearedDataOnAppStartup(@Nonnull final Runnable runnable) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(runnable, "runnable");
        mPlatformStorage.runIfClearedDataOnAppStartup(runnable);
    }

    /**
     * 'ONLY' Used for downloads when External Storage is not available or Not Writable
     *
     * @return the internal download directory
     */
    @Nonnull
    public File getInternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        return mPlatformStorage.getInternalDownloadDir();
    }

    /**
     * A file dir in external storage where we can download files.
     */
    @Nonnull
    public Optional<File> getExternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStorageDownloadPath();
        }
    }

    /**
     * This method should be used for checking if we can write to external storage.
     *
     * This method only returns non absent if there is valid sd card and it is writable.
     *
     * @return A path to the external storage if available and writable.
     */
    @Nonnull
    public Optional<File> getExternalStoragePathIfWritable() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStoragePathIfWritable();
        }
    }

    /**
     * This method returns a file object which points to the root location of external sd card.
     * @return A path to the external storage for devices with an external SD card slot.
     */
    @Nonnull
    public Optional<File> getExternalStoragePath() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStoragePath();
        }
    }

    /**
     * Checks if this device has an SD card slot. Even if a card has been inserted doesn't
     * necessarily mean the card is usable.
     *
     * @return True if there is an SD card slot with the possibility of a card being inserted, false otherwise.
     */
    public boolean isSDCardSlotPresent() {
        mInitializationLatch.checkInitialized();

        synchronized (mExternalStorageStateLock) {
            return mIsSDCardSlotPresent;
        }
    }

    /**
     * Checks whether the sd card status is known. This could be that an sd card has been detected
     * or its absence has been confirmed.
     *
     * @return True if the sd card status is known or false otherwise.
     */
    public boolean isExternalStorageStateKnown() {
        mInitializationLatch.checkInitialized();

        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getState() != ExternalStorageState.UNKNOWN;
        }
    }

    /**
     * The sd card status could be unknown at first because we need to wait for it to be mounted
     * in code and it's an async event.
     *
     * @return True if we're in the process of discovering the sd card status, false otherwise.
     */
    public boolean isDiscoveringSdCardStatus() {
        mInitializationLatch.checkInitialized();

        synchronized (mExternalStorageStateLock) {
            // isExternalStorageStateKnown takes the same lock again; Java monitors are reentrant.
            // "Discovering" means the state is UNKNOWN and a task is registered.
            return !isExternalStorageStateKnown() && mDiscoverSdCardStatusTask.isPresent();
        }
    }

    /**
     * Removes file system objects located on internal storage or the SD card and completely deletes the
     * content asynchronously.
     *
     * Deletion processing is done in background thread. First there is move operation which renames the directory.
     * Second deletion operation which deletes the actual underlying contents.
     *
     * @param filesToDelete Files to delete
     * @return Files which could be deleted.
     */
    public ImmutableSet<File> deleteSharedStorageFilesAsync(@Nonnull final ImmutableSet<File> filesToDelete) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(filesToDelete, "filesToDelete");

        if (filesToDelete.isEmpty()) {
            // No delete task is submitted for empty input.
            return ImmutableSet.of();
        }

        // clean up in 2 steps.
        // 1. Move the files to delete directory
        // 2. Asynchronously delete the contents
        final ImmutableSet.Builder<File> deletedFilesBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<File> deleteDirBuilder = ImmutableSet.builder();

        // Files whose storage cannot be inferred, or whose root is not writable, are skipped and
        // left out of the returned set.
        for (final File profileDir : filesToDelete) {
            final Optional<StorageLocation> storageDirLocation = inferStorageLocationForFile(profileDir);
            if (!storageDirLocation.isPresent()) {
                // we have no idea about the storage location, not deleting
                continue;
            }

            final Optional<File> storageRootDir;
            if (storageDirLocation.get() == StorageLocation.INTERNAL_STORAGE) {
                storageRootDir = Optional.of(getInternalRootDir());
            } else if (storageDirLocation.get() == StorageLocation.SD_CARD) {
                storageRootDir = getExternalStoragePathIfWritable();
            } else {
                // Only reachable if StorageLocation gains a value. The file is then skipped.
                Preconditions2.failWeakly("Unrecognized storage location : %s", storageDirLocation);
                continue;
            }

            if (storageRootDir.isPresent()) {
                final Optional<File> moveDir = moveDirectoryToTrashBin(storageRootDir.get(), profileDir);
                if (moveDir.isPresent()) {
                    deleteDirBuilder.add(moveDir.get());
                    deletedFilesBuilder.add(profileDir);
                }
            } else {
                DLog.warnf("StorageHelper: Storage root doesn't exist. skipping %s",
                    DLog.maskString(profileDir.getAbsolutePath()));
            }
        }

        // Submitted even when no file was moved; running over an empty set does nothing.
        mClearTrashBinExecutor.execute(new DeleteTask(deleteDirBuilder.build()));
        return deletedFilesBuilder.build();
    }

    public Optional<StorageLocation> inferStorageLocationForFile(final File file) {
        final Optional<Long> profileDeviceId = getDeviceIdForFile(file);
        if (!profileDeviceId.isPresent()) {
            DLog.errorf("StorageHelper: %s failed accessing device id for file", DLog.maskString(file.getAbsolutePath()));
        }

        final Optional<File> externalStoragePath;
        synchronized (mExternalStorageStateLock) {
            // Only the writable SD card path is considered. A file on a read-only card, or any
            // file while the card is unknown, yields absent unless it matches internal storage.
            externalStoragePath = mExternalStoragePaths.getExternalStoragePathIfWritable();
        }
        final Optional<Long> internalDeviceId = getDeviceIdForFile(getInternalRootDir());
        // compare with internal storage
        if (profileDeviceId.or(0L).equals(internalDeviceId.or(0L))) {

            if (!internalDeviceId.isPresent()) {
                Profiler.incrementCounter("StructStat-AbsentForInternalDir");
            } else if (internalDeviceId.get() == 0) {
                Profiler.incrementCounter("StructStat-ZeroForInternalDir");
            }

            DLog.logf("StorageHelper: file %s on %s", DLog.maskString(file.getAbsolutePath()), StorageLocation.INTERNAL_STORAGE);
            return Optional.of(StorageLocation.INTERNAL_STORAGE);
        }

        if (!externalStoragePath.isPresent()) {
            // We don't have storage path, moving on
            return Optional.absent();
        }

        // check external storage location
        final Optional<Long> externalDeviceId = getDeviceIdForFile(externalStoragePath.get());
        if (profileDeviceId.or(0L).equals(externalDeviceId.or(0L))) {
            DLog.logf("StorageHelper: file %s on %s", DLog.maskString(file.getAbsolutePath()), StorageLocation.SD_CARD);
            return Optional.of(StorageLocation.SD_CARD);
        }

        DLog.errorf("StorageHelper: %s doesn't exist on internal or external storage", DLog.maskString(file.getAbsolutePath()));
        return Optional.absent();
    }

    public static Optional<Long> getDeviceIdForFile(final File file) {
        if (file == null) {
            return Optional.absent();
        }
        final StructStatProxy.StructStat structStat = StructStatProxy.getStructStat(file.getAbsolutePath());
        // st_dev is the id of the device holding the file. Equal ids mean the two paths are on the
        // same filesystem.
        return (structStat == null) ? Optional.<Long>absent() : Optional.of(structStat.st_dev);
    }

    /**
     * Moves <code>sourceFolder</code> into the {@link #DELETE_DIR_NAME} directory under
     * <code>packageSharedFileDir</code>, renamed with a random UUID suffix.
     *
     * @return The new location of the moved folder, or absent if it could not be moved
     */
    private Optional<File> moveDirectoryToTrashBin(@Nonnull final File packageSharedFileDir, @Nonnull final File sourceFolder) {
        Preconditions.checkNotNull(packageSharedFileDir, "packageSharedFileDir");
        Preconditions.checkNotNull(sourceFolder, "sourceFolder");

        if (!sourceFolder.exists()) {
            DLog.warnf("StorageHelper: Skipping file %s because it doesn't exist.", sourceFolder);
            return Optional.absent();
        }

        // Create parent directory which can store renamed folder
        final File deleteDir = new File(packageSharedFileDir, DELETE_DIR_NAME);

        // Create new name to a directory to rename.
        final String targetDirName = sourceFolder.getName() + "-" + UUID.randomUUID().toString();

        final File fileToDelete = new File(deleteDir, targetDirName);

        if (!fileToDelete.exists()) {
            // mkdirs also creates the delete directory itself when it does not exist yet.
            if (!fileToDelete.mkdirs()) {
                DLog.errorf("StorageHelper: Could not create temporary directory for deletion: %s",
                    DLog.maskString(fileToDelete.getAbsolutePath()));
                return Optional.absent();
            }
        }

        // renameTo does not move across filesystems. This is why the trash bin lives under the
        // root of the storage the file was inferred to be on, rather than in one fixed place.
        if (sourceFolder.renameTo(fileToDelete)) {
            DLog.logf("StorageHelper: Moved %s directory to trash bin (%s)", DLog.maskString(sourceFolder.getAbsolutePath()),
                DLog.maskString(fileToDelete.getAbsolutePath()));
            return Optional.of(fileToDelete);
        }

        DLog.errorf("StorageHelper: Could not move %s directory to trash bin (%s)", DLog.maskString(sourceFolder.getAbsolutePath()),
            DLog.maskString(fileToDelete.getAbsolutePath()));
        return Optional.absent();
    }

    private static class DeleteTask implements Runnable {
        private final ImmutableSet<File> mFoldersToDelete;

        public DeleteTask(@Nonnull final ImmutableSet<File> foldersToDelete) {
            mFoldersToDelete = Preconditions.checkNotNull(foldersToDelete);
        }

        @Override
        public void run() {
            for (final File folder : mFoldersToDelete) {
                // An entry may already have been removed by an earlier DeleteTask.
                if (!folder.exists()) {
                    DLog.warnf("StorageHelper: %s doesn't exist.", DLog.maskString(folder.getAbsolutePath()));
                    continue;
                }
                DLog.logf("StorageHelper: Deleting folder %s", DLog.maskString(folder));
                final TraceKey deleteTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StorageHelper:Delete:%s",
                        folder.getName());
                DiskUtils.deleteFile(folder);
                Profiler.endTrace(deleteTrace);
            }
        }
    }

    /**
     * Clears the trash bin's contents asynchronously
     */
    private void clearTrashBin(@Nonnull final File trashBin) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(trashBin, "trashBin");

        // listFiles returns null when the trash bin does not exist or cannot be read, so there is
        // nothing to clear.
        final File[] deletableDirs = trashBin.listFiles();
        if (deletableDirs == null || deletableDirs.length == 0) {
            return;
        }
        // Deletes the entries inside the trash bin; the bin directory itself is kept.
        mClearTrashBinExecutor.execute(new DeleteTask(ImmutableSet.copyOf(deletableDirs)));
    }

    /**
     *
     * @return Internal root directory: the shared storage root if shared storage is present,
     *         otherwise the general file directory.
     */
    private File getInternalRootDir() {
        // This root also holds the internal trash bin.
        if (mPlatformStorage.isSharedStoragePresent()) {
            return mPlatformStorage.getSharedStorageRootDir();
        }
        return mPlatformStorage.getGeneralFileDir();
    }

    /**
     * Get the amount of total space in bytes on the storage represented by the
     * <code>file</code>.
     *
     * @param file The storage location to check
     * @return The amount of total size on the storage represented by the <code>file</code> in bytes.
     */
    public long getTotalStorageSizeInBytes(@Nonnull final File file) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(file, "file");

        final String path = file.getAbsolutePath();
        try {
            final StatFs statFs = new StatFs(path);
            final long totalBlocks = statFs.getBlockCount();
            final long blockSize = statFs.getBlockSize();
            // Long arithmetic keeps large volumes exact. For example, 1,000,000 blocks of 4096
            // bytes is 4,096,000,000 bytes, above the int range.
            return totalBlocks * blockSize;
        } catch (final IllegalArgumentException e) {
            DLog.warnf("StorageHelper: Someone has removed/unmounted the storage medium: %s",
                    DLog.maskString(file.getAbsolutePath()));
            // StatFs throws IllegalArgumentException for a path it cannot stat. 0 is returned
            // instead of propagating the exception.
            return 0L;
        }
    }

    /**
     * Get the amount of space available in bytes on the storage represented by the <code>file</code>.
     *
     * @param file The storage location to check
     * @return The amount of space available on the storage represented by the <code>file</code> in bytes.
     */
    public long getAvailableStorageInBytes(@Nonnull final File file) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(file, "file");

        final String path = file.getAbsolutePath();
        try {
            final StatFs statFs = new StatFs(path);
            final long availableBlocks = statFs.getAvailableBlocks();
            final long blockSize = statFs.getBlockSize();
            return availableBlocks * blockSize;
        } catch (final IllegalArgumentException e) {
            DLog.warnf("StorageHelper: Someone has removed/unmounted the storage medium: %s",
                    DLog.maskString(file.getAbsolutePath()));
            return 0L;
        }
    }

    /**
     * Asks the platform storage to ensure that <code>numBytes</code> of free space exists at the <code>location</code>.
     *
     * @param numBytes number of bytes of free space needed
     * @param location place where free space is needed.
     * @return <code>true</code> if the requested space is available, <code>false</code> otherwise.
     */
    public boolean requestStorage(@Nonnegative final long numBytes, @Nonnull final StorageLocation location) {
        mInitializationLatch.checkInitialized();

        Preconditions2.checkNonNegative(numBytes, "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(location, "location");

        return mPlatformStorage.requestStorage(numBytes, location);
    }

    /**
     * Asks the platform storage to ensure that <code>numBytes</code> of free space exists on the storage
     * holding <code>location</code>.
     *
     * @param numBytes  number of bytes of free space needed
     * @param location  place where free space is needed.
     * @return <code>true</code> if the requested space is available, <code>false</code> otherwise.
     */
    public boolean requestStorage(@Nonnegative final long numBytes, @Nonnull final File location) {
        mInitializationLatch.checkInitialized();

        Preconditions2.checkNonNegative(numBytes, "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(location, "location");

        final Optional<StorageLocation> storageDirLocation = inferStorageLocationForFile(location);
        // An unrecognised location returns false without asking the platform storage.
        return storageDirLocation.isPresent() && mPlatformStorage.requestStorage(numBytes, storageDirLocation.get());
    }

    /**
     * An {@link ExternalStorageStatusChangeListener} to watch for state changes in the external storage.
     *
     * @param handler {@link ExternalStorageStatusChangeListener} to add.
     */
    public void addExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener handler) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(handler, "listener");

        // Duplicates are ignored. Notification loops iterate a snapshot, so listeners may add or
        // remove themselves from a callback.
        mListeners.add(handler);
    }

    /**
     * Remove a {@link ExternalStorageStatusChangeListener} previously added through {@link #addExternalStorageStatusChangeListener(ExternalStorageStatusChangeListener)}.
     *
     * @param handler {@link ExternalStorageStatusChangeListener} to remove.
     */
    public void removeExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener handler) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(handler, "listener");

        mListeners.remove(handler);
    }

    /**
     * Forces the external storage state to unavailable and notifies the listeners, unless the
     * sd card status is still being discovered.
     */
    public void overrideUnknownStateToUnavailable() {
        mInitializationLatch.checkInitialized();

        boolean changed = false;
        synchronized (mExternalStorageStateLock) {
            // Called under the lock so the state cannot change between the check and the update.
            // Listeners are notified after the lock is released.
            if (isDiscoveringSdCardStatus()) {
                // Do nothing
            } else {
                mExternalStoragePaths.updateStateToUnavailable();
                changed = true;
            }
        }
        if (changed) {
            notifySdCardStatus(ExternalStorageState.UNAVAILABLE);
        }
    }

    /**
     * Notify the {@link ExternalStorageStatusChangeListener} with the given external storage state.
     *
     * @param externalStorageState the external storage state.
     */
    private void notifySdCardStatus(@Nonnull final ExternalStorageState externalStorageState) {
        Preconditions.checkNotNull(externalStorageState, "externalStorageState");
        // Nothing is sent without a detected slot, and UNKNOWN never notifies anyone.
        if (mIsSDCardSlotPresent) {
            if (externalStorageState == ExternalStorageState.AVAILABLE) {
                for (final ExternalStorageStatusChangeListener listener : mListeners) {
                    listener.onExternalStorageMounted();
                }
            } else if (externalStorageState == ExternalStorageState.UNAVAILABLE) {
                for (final ExternalStorageStatusChangeListener listener : mListeners) {
                    listener.onExternalStorageUnmounted();
                }
            }
        }
    }

    /**
     * Make the file accessible to other applications and return the directory related to it.
     *
     * @param directory directory whose state has to be changed
     * @return Underlying fileDir
     */
    private File ensureSharedFolderState(@Nonnull final File directory) {
        Preconditions.checkNotNull(directory, "fileDir");

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // Creation failure is fatal for the caller instead of returning a missing
                // directory.
                throw new RuntimeException(String.format("Failed to create folder %s in secured storage", directory.getName()));
            }
        }

        mPlatformStorage.shareFile(directory);

        return directory;
    }

    private class ExternalStorageListener implements ExternalStorageStatusChangeListener {

        @Override
        public void onExternalStorageMounted() {
            DiscoverSdCardStatusTask newTask;
            synchronized (mExternalStorageStateLock) {
                if (mDiscoverSdCardStatusTask.isPresent()) {
                    // A mount cancels any pending or running task and starts a retrying chain from
                    // try 0. Only one task is ever registered.
                    mDiscoverSdCardStatusTask.get().cancel();
                }

                newTask = new DiscoverSdCardStatusTask(0);

                mDiscoverSdCardStatusTask = Optional.of(newTask);
            }

            mDiscoverExternalStorageExecutor.execute(newTask);
        }

        @Override
        public void onExternalStorageUnmounted() {
            synchronized (mExternalStorageStateLock) {
                // Unlike notifySdCardStatus, an unmount event notifies listeners even when no slot
                // has been detected.
                mExternalStoragePaths.updateStateToUnavailable();
                if (mDiscoverSdCardStatusTask.isPresent()) {
                    mDiscoverSdCardStatusTask.get().cancel();
                    mDiscoverSdCardStatusTask = Optional.absent();
                }
            }

            for (final ExternalStorageStatusChangeListener listener : mListeners) {
                listener.onExternalStorageUnmounted();
            }
        }
    }

    /**
     * A task that will attempt to retrieve the SD card path, retrying as necessary.
     */
    final class DiscoverSdCardStatusTask implements Runnable {
        /**
         * True for retry tasks, false for the first discovery task.
         */
        private final boolean mShouldRetry;
        private final int mCurrentTry;

        /**
         * Read and written only under mExternalStorageStateLock.
         */
        private boolean mCancelled = false;

        public DiscoverSdCardStatusTask(final int currentTry) {
            mShouldRetry = true;
            mCurrentTry = currentTry;
        }

        public DiscoverSdCardStatusTask() {
            mShouldRetry = false;
            mCurrentTry = 0;
        }

        /**
         * Prevents this task from executing or rescheduling itself.
         */
        public void cancel() {
            mCancelled = true;
        }

        @Override
        public void run() {
            // Checked before the platform queries so a task cancelled while queued does no work.
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
            }

            final Optional<File> externalStoragePath = mSecondaryStorageUtils.getExternalStoragePath();
            final Optional<File> externalStoragePathIfWritable = mSecondaryStorageUtils.getExternalStoragePathIfWritable();
            final Optional<File> externalStorageDownloadPath = mSecondaryStorageUtils.getExternalPathForUserDownload();

            final boolean allPathsPresent;
            final boolean allPathsAbsent;
            synchronized (mExternalStorageStateLock) {
                // Checked again because the path queries above ran without the lock. A task
                // cancelled meanwhile must not overwrite paths reset by an unmount or set by a
                // newer task.
                if (mCancelled) {
                    return;
                }

                mExternalStoragePaths.update(externalStoragePath, externalStoragePathIfWritable, externalStorageDownloadPath);
                allPathsPresent = mExternalStoragePaths.areAllPathsPresent();
                allPathsAbsent = mExternalStoragePaths.areAllPathsAbsent();
            }

            // If the SD card is writable then disable media scanning, which prevents showing the
            // user a lot of images in the gallery they may not want to be there.
            if (externalStoragePathIfWritable.isPresent()) {
                disableMediaScanning(externalStoragePathIfWritable.get());
            }

            // Do this always for SD card download path
            if (externalStorageDownloadPath.isPresent()) {
                disableMediaScanning(externalStorageDownloadPath.get());
            }
            /*
                When any of the external paths is available, mark the SD card slot as present.
              */
            if (!allPathsAbsent) {
                DLog.logf("StorageHelper: An SD card slot has been detected");
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        mIsSDCardSlotPresent = true;
                    }
                }
                mSecondaryStorageUtils.onSDCardMounted();
            }

            // The two task kinds retry differently. The first discovery task, from initialize, has
            // mShouldRetry false: it settles at once when all paths are absent or all present, and
            // retries only on a partial result. Retries always use the int constructor, so every
            // later try keeps retrying until all three paths are present.
            if (mShouldRetry) {
                if (!allPathsPresent) {
                    // If we know we're going to retry, don't send any notifications and set the new retry task.
                    if (mCurrentTry < MAX_TRIES_TO_GET_EXTERNAL_STORAGE) {
                        scheduleNextRetry();
                        return;
                    }
                }
            } else if (!allPathsAbsent && !allPathsPresent) {
                // Some paths are present and some aren't, so the state is still unknown.
                if (mCurrentTry < MAX_TRIES_TO_GET_EXTERNAL_STORAGE) {
                    scheduleNextRetry();
                    return;
                }
            }

            // The limit was reached with a partial result, so the state stays UNKNOWN and no
            // listener is notified. Clearing the task makes isDiscoveringSdCardStatus false, which
            // lets overrideUnknownStateToUnavailable take effect.
            if (!allPathsAbsent && !allPathsPresent) {
                /*
                    The state is still unknown and the retry limit has been reached,
                    so mark this task as completed and return
                 */
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        mDiscoverSdCardStatusTask = Optional.absent();
                    }
                }
                DLog.warnf("StorageHelper: Could not determine the External Storage Status after multiple retries");
                return;
            }

            // The lock was released since the last check, so an unmount or new mount may have
            // cancelled this task. Returning here skips notifying listeners with a stale state.
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
            }

            // There is either nothing to do, or no retry is needed.
            final ExternalStorageState externalStorageState;
            synchronized (mExternalStorageStateLock) {
                externalStorageState = mExternalStoragePaths.getState();

                // Cleared only when not cancelled. A cancelled task's slot may already hold the
                // newer task that replaced it, and clearing it would hide that task from cancel()
                // and isDiscoveringSdCardStatus.
                if (!mCancelled) {
                    mDiscoverSdCardStatusTask = Optional.absent();
                }
            }

            notifySdCardStatus(externalStorageState);

            DLog.logf("StorageHelper: Updated SD card path: %s (%s)",
                DLog.maskString(mExternalStoragePaths),
                externalStoragePathIfWritable.isPresent() ? "Writable" : "Read-Only");

            // The SD card trash bin is only cleared once the card is known to be writable.
            if (externalStoragePathIfWritable.isPresent()) {
                final File externalStorageDeleteDir = new File(externalStoragePathIfWritable.get(), DELETE_DIR_NAME);
                clearTrashBin(externalStorageDeleteDir);
            }
        }

        private void scheduleNextRetry() {
            final DiscoverSdCardStatusTask newTask;

            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }

                // The next try is registered before it is scheduled, so a mount or unmount
                // arriving during the delay can cancel it.
                newTask = new DiscoverSdCardStatusTask(mCurrentTry + 1);
                mDiscoverSdCardStatusTask = Optional.of(newTask);
            }

            mDiscoverExternalStorageExecutor.schedule(newTask, EXTERNAL_STORAGE_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Encapsulates the details about the external storage states.
     * This class is not thread safe, it should be made thread safe by making the clients hold locks on
     * {@link StorageHelper#mExternalStorageStateLock} before calling the class methods.
     */
    static class ExternalStoragePaths {
        private QASettings mQASettings;
        private Optional<File> mExternalStoragePath;
        private Optional<File> mExternalStoragePathIfWritable;
        private Optional<File> mExternalStorageDownloadPath;
        private ExternalStorageState mExternalStorageState;

        ExternalStoragePaths(final QASettings qaSettings) {
            mQASettings = Preconditions.checkNotNull(qaSettings, "qaSettings");
            mExternalStorageState = ExternalStorageState.UNKNOWN;
            resetPaths();
        }

        private void resetPaths() {
            mExternalStoragePath = Optional.absent();
            mExternalStoragePathIfWritable = Optional.absent();
            mExternalStorageDownloadPath = Optional.absent();
        }

        /**
         * Must be called with mExternalStorageStateLock held. The state is recomputed from the
         * three paths on every call.
         */
        void update(@Nonnull final Optional<File> externalStoragePath,
                    @Nonnull final Optional<File> externalStoragePathIfWritable,
                    @Nonnull final Optional<File> externalStorageDownloadPath) {
            mExternalStoragePath = Preconditions.checkNotNull(externalStoragePath, "externalStoragePath");
            mExternalStoragePathIfWritable = Preconditions.checkNotNull(externalStoragePathIfWritable, "externalStoragePathIfWritable");
            mExternalStorageDownloadPath = Preconditions.checkNotNull(externalStorageDownloadPath, "externalStorageDownloadPath");

            // Only all-present or all-absent gives a definite state. Any mix, e.g. a readable but
            // not writable card, is UNKNOWN.
            if (areAllPathsPresent()) {
                mExternalStorageState = ExternalStorageState.AVAILABLE;
            } else if (areAllPathsAbsent()) {
                mExternalStorageState = ExternalStorageState.UNAVAILABLE;
            } else {
                mExternalStorageState = ExternalStorageState.UNKNOWN;
            }
        }

        /**
         * A forced SD card failure from QASettings makes both this and areAllPathsAbsent false.
         * The state then stays UNKNOWN and discovery keeps retrying until it gives up.
         */
        boolean areAllPathsPresent() {
            return mExternalStoragePath.isPresent()
                    && mExternalStoragePathIfWritable.isPresent()
                    && mExternalStorageDownloadPath.isPresent()
                    && !mQASettings.isForceSdCardFailureEnabled();
        }

        boolean areAllPathsAbsent() {
            return !mExternalStoragePath.isPresent()
                    && !mExternalStoragePathIfWritable.isPresent()
                    && !mExternalStorageDownloadPath.isPresent()
                    && !mQASettings.isForceSdCardFailureEnabled();
        }

        /**
         * The paths are cleared too, so the getters return absent whenever the state is
         * UNAVAILABLE.
         */
        void updateStateToUnavailable() {
            resetPaths();
            mExternalStorageState = ExternalStorageState.UNAVAILABLE;
        }

        /**
         * @return The current state of external storage.
         */
        @Nonnull
        ExternalStorageState getState() {
            return mExternalStorageState;
        }

        /**
         * @return Location of external storage
         */
        @Nonnull
        Optional<File> getExternalStoragePath() {
            return mExternalStoragePath;
        }

        @Nonnull
        Optional<File> getExternalStoragePathIfWritable() {
            return mExternalStoragePathIfWritable;
        }

        @Nonnull
        Optional<File> getExternalStorageDownloadPath() {
            return mExternalStorageDownloadPath;
        }

        public enum ExternalStorageState {
            UNKNOWN,
            UNAVAILABLE,
            AVAILABLE,
            ;
        }
    }
}
