/*
 * Builds the three sync actions the download sync manager asks for. Metadata refresh and queueing
 * come back as NoSourceSyncAction, whose shouldAttemptSync returns false. Image download comes
 * back as DownloadImagesSyncAction, using the configured image sync frequency. Both action types
 * pass the TTL key of their sync type, the SharedPreferences and the reporter to
 * DownloadSyncAction.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The download sync actions of this app, which the start supplies to {@link DownloadSyncManager}:
 * the images of downloaded titles are fetched into the download's folder. The app reaches no
 * catalogue service, so stored title metadata is kept as it was queued, and a title the sync
 * service asks to queue is skipped (a download request needs the title's metadata).
 */
public class AppDownloadSyncActionFactory implements ExternalSyncActionFactory {
    @Nonnull
    @Override
    public DownloadSyncAction newRefreshMetadataSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final Optional<User> currentUser, @Nonnull final DownloadSyncReporter reporter) {
        // currentUser is unused, because this action has no work to do.
        return new NoSourceSyncAction(DownloadSyncType.METADATA_REFRESH, sharedPreferences, reporter);
    }

    @Nonnull
    @Override
    public DownloadSyncAction newDownloadImagesSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final DownloadSyncReporter reporter) {
        return new DownloadImagesSyncAction(sharedPreferences, reporter);
    }

    @Nonnull
    @Override
    public DownloadSyncAction newQueueDownloadSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final DownloadSyncReporter reporter, @Nonnull final Optional<User> user, @Nonnull final String titleId,
            @Nonnull final QueueCause queueCause, @Nonnegative final long minimumSyncActionTtlMillis) {
        // Every argument except the preferences and the reporter is ignored.
        return new NoSourceSyncAction(DownloadSyncType.QUEUE_DOWNLOAD, sharedPreferences, reporter);
    }

    /**
     * Stores each image of the title (and its season) in the download's images folder, once.
     */
    private static final class DownloadImagesSyncAction extends DownloadSyncAction {
        DownloadImagesSyncAction(@Nonnull final SharedPreferences sharedPreferences, @Nonnull final DownloadSyncReporter reporter) {
            // The frequency is read from the global SyncServiceConfig singleton once, when the
            // action is made.
            super(DownloadSyncType.DOWNLOAD_IMAGES.getSyncActionTtlKey(), reporter, sharedPreferences,
                    SyncServiceConfig.getInstance().getDownloadFetchImagesSyncFrequency());
        }

        @Override
        void performSyncAction(@Nonnull final UserDownload download) {
            final UserDownloadMetadata metadata = download.getTitleMetadata();
            // Holds up to six URLs: three for the title, plus three for its season when season
            // metadata is present. Absent ones are dropped by presentInstances below.
            final ImmutableList.Builder<Optional<String>> urls = ImmutableList.<Optional<String>>builder()
                    .add(metadata.getImageUrl(), metadata.getImageUrl16x9(), metadata.getHeroImageUrl());
            if (metadata.getSeasonMetadata().isPresent()) {
                final UserDownloadMetadata.SeasonMetadata season = metadata.getSeasonMetadata().get();
                urls.add(season.getSeasonImageUrl(), season.getSeasonImageUrl16x9(), season.getSeasonHeroImageUrl());
            }
            // All images of one download share this folder under the download's storage path.
            final File folder = new File(download.getStoragePath(), "images");
            try {
                for (final String url : Optional.presentInstances(urls.build())) {
                    // The file name is the hex form of the URL's hash, so the same URL always maps
                    // to the same file and a stored image is not fetched again; e.g. a hash of 255
                    // gives the name ff.
                    final File image = new File(folder, Integer.toHexString(url.hashCode()));
                    if (!image.exists()) {
                        Files.createParentDirs(image);
                        // The image is written to a .part file first and then moved into place. A
                        // failed or interrupted fetch therefore leaves no file under the final
                        // name, so the exists check tries it again on the next sync.
                        final File partial = new File(folder, image.getName() + ".part");
                        // try-with-resources closes the URL stream even when writing to the
                        // partial file throws.
                        try (InputStream in = new URL(url).openStream()) {
                            Files.asByteSink(partial).writeFrom(in);
                        }
                        Files.move(partial, image);
                    }
                }
                // Reached only when every present URL was either already stored or fetched without
                // error.
                addSuccessReport(download, "Images stored");
            } catch (final IOException e) {
                // The first IOException ends the loop. Images stored before it stay and are
                // skipped next time. String.valueOf turns a null exception message into the text
                // null.
                addDetailedFailureReport(download, "Image download failed", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * An action this app has no service for: never due.
     */
    private static final class NoSourceSyncAction extends DownloadSyncAction {
        NoSourceSyncAction(@Nonnull final DownloadSyncType syncType, @Nonnull final SharedPreferences sharedPreferences,
                @Nonnull final DownloadSyncReporter reporter) {
            // A frequency of 0 is passed, since shouldAttemptSync below returns false regardless
            // of timing.
            super(syncType.getSyncActionTtlKey(), reporter, sharedPreferences, 0);
        }

        @Override
        public boolean shouldAttemptSync() {
            return false;
        }

        @Override
        void performSyncAction(@Nullable final UserDownload download) {
        }
    }
}
