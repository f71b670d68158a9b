package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Filter that returns downloads owned by ReadyNow.
 */
public class ReadyNowFilter extends UserDownloadFilter {
    private final ReadyNowFacilitator mReadyNowFacilitator;

    /**
     * @param readyNowFacilitator used as a delegate to determine if a download is owned by ReadyNow.
     */
    public ReadyNowFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    /**
     * Accepts a download only when the ReadyNow facilitator reports it as owned by ReadyNow. A
     * null download fails fast with a NullPointerException and never reaches the facilitator.
     */
    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "userDownload");
        return mReadyNowFacilitator.isReadyNowDownload(userDownload);
    }
}
