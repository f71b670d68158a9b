package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Responsible for cleaning up the orphaned downloads. It considers two types of orphaned downloads: -
 * <ul>
 * <li>Downloads for De-registered users</li>
 * <li>Downloads for which there is no entry in the database</li>
 * </ul>
 *
 * We want clear any download, whose state is not tracked in the database.
 *
 */
public class OrphanedDownloadsManager {

    private final UserDownloadPersistence mUserDownloadPersistence;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;

    /**
     * These three fields are null until initialize sets them. Methods that use them must first
     * pass the initialization latch.
     */
    private RightsManager mRightsManager;

    private UserDownloadEventReporter mUserDownloadEventReporter;

    private UserDownloadExecutor mUserDownloadExecutor;

    /** Controls access to methods that require initialization */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Simple listener implementation for detecting when external storage mounted/unmounted.
     */
    private final ExternalStorageStatusChangeListener mListener = new ExternalStorageStatusChangeListener() {
        @Override
        public void onExternalStorageMounted() {
            // A mount makes the external directory visible again, so the full cleanup runs,
            // including internal storage.
            clearOrphanedDownloads();
        }

        @Override public void onExternalStorageUnmounted() {
        }
    };

    OrphanedDownloadsManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                             @Nonnull final AndroidIdentity identity,
                             @Nonnull final StorageHelper storageHelper) {
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence);
        mIdentity = Preconditions.checkNotNull(identity);
        mStorageHelper = Preconditions.checkNotNull(storageHelper);
    }

    /**
     * The fields are set and the latch completed before the listener is registered and the
     * background task started. Without that order, their calls to clearOrphanedDownloads would
     * fail checkInitialized.
     */
    public void initialize(@Nonnull final RightsManager rightsManager,
                           @Nonnull final UserDownloadExecutor userDownloadExecutor,
                           @Nonnull final UserDownloadEventReporter userDownloadEventReporter) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "userDownloadExecutor");
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mInitializationLatch.complete();

        mStorageHelper.addExternalStorageStatusChangeListener(mListener);

        // When app data was cleared at startup, rights are released for all users in bulk.
        mStorageHelper.runIfClearedDataOnAppStartup(new Runnable() {
            @Override
            public void run() {
                mRightsManager.bulkReleaseRightsForAllUsers();
            }
        });

        // A single thread runs the cleanup once. shutdown lets that queued task finish while
        // accepting no further work.
        final ExecutorService executorService = ExecutorBuilder.newBuilderFor(this, "DeleteOrphanedDownloads")
                .withFixedThreadPoolSize(1)
                .build();
        executorService.execute(new DeleteOrphanedDownloads());
        executorService.shutdown();
    }

    /**
     * Requires initialize to have completed. It can be reached both from the startup task and from
     * the storage mount listener.
     */
    public void clearOrphanedDownloads() {
        mInitializationLatch.checkInitialized();
        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();

        // Check for registered users:
        // Delete all downloads for users who have been de-registered; there is no point in keeping them around
        // because this application:
        // * can't remove DRM
        // * can't play the content (because there is no active user)
        // * will not display in the UI
        final ImmutableSet<UserDownload> downloadsWithDeregisteredUsers =
            mUserDownloadPersistence.getAllDownloads(new DeregisteredUserDownloadFilter(householdInfo));
        for (final UserDownload download : downloadsWithDeregisteredUsers) {
            // Call delete to remove the metadata from the database.
            mUserDownloadExecutor.deleteSync(download, DeletionCause.AUTOMATIC_ORPHANED_USER);

            // Call the bulk delete to remove the actual underlying file from disk.
            final ImmutableSet<File> successful = mStorageHelper.deleteSharedStorageFilesAsync(ImmutableSet.of(download.getStoragePath()));
            // Only one path was submitted, so an empty result means that path was not removed.
            if (successful.isEmpty()) {
                DLog.warnf("DWNLD Download deleted for orphaned user but download file could not be removed: %s", download);
                Profiler.incrementCounter("DownloadDeletionFailed:OrphanedUser");
            }
        }

        // Check for downloads without tracking records:
        // Delete an entire parent download directory if the directory is not tracked; there is no point
        // in keeping them around because this application:
        // * can't see the downloads
        // * can't remove DRM
        // * can't delete the files from disk
        // * will not display in the UI
        final ImmutableSet<File> internalFiles = getDownloadDirectories(mStorageHelper.getInternalDownloadDir());
        final Optional<File> externalDownloadDir = mStorageHelper.getExternalDownloadDir();
        // An absent external directory contributes no candidates.
        final ImmutableSet<File> externalFiles = externalDownloadDir.isPresent() ?
                getDownloadDirectories(externalDownloadDir.get()) : ImmutableSet.<File>of();

        final ImmutableSet.Builder<File> allDownloadsBuilder = ImmutableSet.builder();
        for (final UserDownload download : mUserDownloadPersistence.getAllDownloads()) {
            allDownloadsBuilder.add(download.getStoragePath());
        }
        final ImmutableSet<File> allDownloads = allDownloadsBuilder.build();

        // The same tracked set serves both locations. A directory only matches a tracked path that
        // resolves to it.
        deleteOrphansAndReport(internalFiles, allDownloads, UserDownloadLocation.INTERNAL_STORAGE);
        deleteOrphansAndReport(externalFiles, allDownloads, UserDownloadLocation.SD_CARD);
    }

    private void deleteOrphansAndReport(@Nonnull final ImmutableSet<File> downloadedFiles,
            @Nonnull final ImmutableSet<File> downloadedFilesWithAssociatedUserDownload,
            @Nonnull final UserDownloadLocation location) {
        final ImmutableSet<File> orphanedFiles = identifyOrphanedFiles(downloadedFiles, downloadedFilesWithAssociatedUserDownload);
        final ImmutableSet<File> deletedFiles = mStorageHelper.deleteSharedStorageFilesAsync(orphanedFiles);

        for (final File orphan : deletedFiles) {
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(orphan, location, Result.Success);
        }

        // Files submitted but not returned as deleted. Each orphan is therefore reported exactly
        // once, as Success or Failure.
        final Set<File> deletionFailures = Sets.difference(orphanedFiles, deletedFiles);
        for (final File nonOrphanedDownload : deletionFailures) {
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(nonOrphanedDownload, location, Result.Failure);
        }
    }

    /**
     * Paths are compared in canonical form, so a tracked download written with a different but
     * equivalent path still counts as tracked. If any tracked path cannot be canonicalized,
     * nothing is returned, so a tracked download is never deleted by mistake.
     */
    private ImmutableSet<File> identifyOrphanedFiles(@Nonnull final ImmutableSet<File> downloadedFiles,
            @Nonnull final ImmutableSet<File> downloadedFilesWithAssociatedUserDownload) {
        final ImmutableSet.Builder<File> canonicalDownloadedFilesWithAssociatedUserDownloadBuilder = ImmutableSet.builder();
        for (final File downloadedFileWithAssociatedUserDownload : downloadedFilesWithAssociatedUserDownload) {
            try {
                canonicalDownloadedFilesWithAssociatedUserDownloadBuilder.add(downloadedFileWithAssociatedUserDownload.getCanonicalFile());
            } catch (final IOException e) {
                DLog.warnf("DWNLD Couldn't parse canonical file path for download: %s", DLog.maskString(downloadedFileWithAssociatedUserDownload));
                return ImmutableSet.of();
            }
        }
        final ImmutableSet<File> canonicalDownloadedFilesWithAssociatedUserDownload = canonicalDownloadedFilesWithAssociatedUserDownloadBuilder.build();

        final ImmutableSet.Builder<File> canonicalAllDownloadedFilesBuilder = ImmutableSet.builder();
        for (final File downloadedFile : downloadedFiles) {
            try {
                canonicalAllDownloadedFilesBuilder.add(downloadedFile.getCanonicalFile());
            } catch (final IOException e) {
                // An on-disk entry that cannot be canonicalized is left out, so it is never
                // deleted in this pass.
                DLog.warnf("DWNLD Couldn't parse canonical file path for content on disk: %s", DLog.maskString(downloadedFile));
                // Continue because by ignoring this entry, worst case scenario is we delete no files, which would leave this unmatched downloaded file not deleted.
                // The mismatch verification based on absolute paths could mitigate this.
            }
        }
        final ImmutableSet<File> canonicalAllDownloadedFiles = canonicalAllDownloadedFilesBuilder.build();

        // Perform a comparison with the non-canonical file set to detect if there were additional files in the canonical set.
        // In other words, did more downloads identify themselves as matching orphan files based on the canonical file paths compared to the absolute file paths.
        final Set<File> canonicalOrphanedFiles = Sets.difference(canonicalAllDownloadedFiles, canonicalDownloadedFilesWithAssociatedUserDownload);
        final Set<File> absoluteOrphanedFiles = Sets.difference(downloadedFiles, downloadedFilesWithAssociatedUserDownload);
        // Example: disk has a, b and c, and the records track a plus b under another path to the
        // same directory. Absolute comparison finds 2 orphans and canonical comparison finds 1.
        // The gap of 1 is reported, and the canonical result of 1 is used.
        if (canonicalOrphanedFiles.size() < absoluteOrphanedFiles.size()) {
            DLog.logf("DWNLD AIVMCCORE-2849:CanonicalFileMismatch");
            Profiler.reportCounterMetric(new SimpleCounterMetric("AIVMCCORE-2849:CanonicalFileMismatch-DownloadCount",
                    SimpleCounterMetric.DEFAULT_TYPE_LIST, absoluteOrphanedFiles.size() - canonicalOrphanedFiles.size()));
            Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Occurrence");
        } else if (canonicalOrphanedFiles.size() > absoluteOrphanedFiles.size()) {
            DLog.errorf("DWNLD AIVMCCORE-2849:UnexpectedCanonicalFileMismatch: more downloads were orphaned based on canonical file comparison than absolute file comparison. This should not be possible");
            Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Unexpected");
            // When canonical comparison finds more orphans than absolute comparison, nothing is
            // deleted.
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(canonicalOrphanedFiles);
    }

    private ImmutableSet<File> getDownloadDirectories(final File rootDir) {
        // Every entry except ".nomedia" is a candidate, plain files included.
        final File[] videoIdDirectories = rootDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return !".nomedia".equals(pathname.getName());
            }
        });

        // listFiles gives null when the root is not a directory or cannot be read. That is treated
        // as having no entries.
        if (null == videoIdDirectories) {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(videoIdDirectories);
    }

    private static class DeregisteredUserDownloadFilter extends UserDownloadFilter {
        private final HouseholdInfo mHouseholdInfo;

        DeregisteredUserDownloadFilter(@Nonnull final HouseholdInfo householdInfo) {
            mHouseholdInfo = Preconditions.checkNotNull(householdInfo, "householdInfo");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            final String ownerId = download.getOwnerId();
            // Matches a download whose owner is not a registered user of the current household.
            return !mHouseholdInfo.getRegisteredUser(ownerId).isPresent();
        }
    }

    private final class DeleteOrphanedDownloads implements Runnable {

        /** {@inheritDoc} */
        @Override
        public void run() {
            clearOrphanedDownloads();
        }

    }
}
