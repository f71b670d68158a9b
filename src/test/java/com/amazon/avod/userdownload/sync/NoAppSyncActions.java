package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Test stand-in for the app's own sync actions (title metadata, images, queueing a title), which
 * the first commit doesn't hold: none of them is ever due.
 */
public class NoAppSyncActions implements ExternalSyncActionFactory {
    @Nonnull
    @Override
    public DownloadSyncAction newRefreshMetadataSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final Optional<User> currentUser, @Nonnull final DownloadSyncReporter reporter) {
        return new NeverDue(sharedPreferences, reporter);
    }

    @Nonnull
    @Override
    public DownloadSyncAction newDownloadImagesSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final DownloadSyncReporter reporter) {
        return new NeverDue(sharedPreferences, reporter);
    }

    @Nonnull
    @Override
    public DownloadSyncAction newQueueDownloadSyncAction(@Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final DownloadSyncReporter reporter, @Nonnull final Optional<User> user,
            @Nonnull final String titleId, @Nonnull final QueueCause queueCause, final long minimumSyncActionTtlMillis) {
        return new NeverDue(sharedPreferences, reporter);
    }

    private static final class NeverDue extends DownloadSyncAction {
        NeverDue(final SharedPreferences sharedPreferences, final DownloadSyncReporter reporter) {
            super("NoAppSyncActions", reporter, sharedPreferences, 0);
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
