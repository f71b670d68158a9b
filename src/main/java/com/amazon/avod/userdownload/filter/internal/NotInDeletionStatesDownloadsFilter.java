/*
 * Filters downloads by state alone: apply rejects a null download with a NullPointerException
 * labelled "download" and returns false for each download whose current state is in the deletion
 * set, true otherwise.
 */
package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Accepts downloads that are not in one of the {@link UserDownloadState#DELETION_STATES}.
 */
public class NotInDeletionStatesDownloadsFilter extends UserDownloadFilter {
    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        return !UserDownloadState.DELETION_STATES.contains(userDownload.getState());
    }
}
