package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors found while executing a download: records or metadata the download needs are missing or broken. Told apart by name, like StandardErrorCode.
 */
public enum DownloadExecutionErrorCode implements MediaErrorCode {
    BAD_DRM_RECORD,
    MISSING_ASSET_ID,
    MISSING_DASH_METADATA,
    MISSING_DRM_RECORD,
    NOT_READY_TO_WATCH;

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
