package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors of the download pipeline itself: storage and entitlement conditions found while downloading. Told apart by name, like StandardErrorCode.
 */
public enum DownloadErrorCode implements MediaErrorCode {
    AV_MARKETPLACE_CHANGE,
    DISK_FULL,
    EXTERNAL_DISK_FULL,
    EXTERNAL_STORAGE_NOT_WRITABLE,
    INTERNAL_DISK_FULL,
    INTERNAL_STORAGE_NOT_WRITABLE,
    NO_SERVER_ENTITLEMENTS;

    @Override
    @Nonnull
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return 0;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return name();
    }
}
