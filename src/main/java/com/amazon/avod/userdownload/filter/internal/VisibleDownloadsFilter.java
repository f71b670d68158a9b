package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Filters downloads which should be visible to the user.
 * Downloads which are owned by ReadyNow are only visible in a {@link UserDownloadState} of DOWNLOADED or DELETED.
 */
public class VisibleDownloadsFilter extends UserDownloadFilter {
    /**
     * Adding a state here widens which ReadyNow downloads users can see.
     */
    private static final ImmutableSet<UserDownloadState> VISIBLE_READY_NOW_DOWNLOAD_STATES = ImmutableSet.of(UserDownloadState.DOWNLOADED, UserDownloadState.DELETED);
    private final ReadyNowFacilitator mReadyNowFacilitator;

    /**
     * @param readyNowFacilitator The facilitator for IPC with ReadyNow
     */
    public VisibleDownloadsFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // Downloads not owned by ReadyNow are always visible. A ReadyNow download passes only once
        // it is DOWNLOADED or DELETED. Ownership is checked first, so the state is read only for
        // ReadyNow downloads.
        return !mReadyNowFacilitator.isReadyNowDownload(userDownload) || VISIBLE_READY_NOW_DOWNLOAD_STATES.contains(userDownload.getState());
    }
}
