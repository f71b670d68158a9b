package com.amazon.avod.userdownload;

import com.amazon.avod.identity.User;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Told about changes to downloads that are shared with one of its listening users and that pass
 * its filter.
 */
public interface UserDownloadChangeListener {
    void onDownloadStateChanged(@Nonnull UserDownload download);

    void onDownloadProgressChanged(@Nonnull UserDownload download);

    void onDownloadAvailabilityChanged(@Nonnull UserDownload download);

    void onDownloadsAvailabilityChanged(@Nonnull ImmutableSet<UserDownload> downloads);

    /**
     * @return the users whose downloads this listener is told about.
     */
    @Nonnull
    ImmutableSet<User> getListeningUsers();

    /**
     * @return the filter a download must pass for this listener to be told about it.
     */
    @Nonnull
    Predicate<UserDownload> getFilterForCallback();
}
