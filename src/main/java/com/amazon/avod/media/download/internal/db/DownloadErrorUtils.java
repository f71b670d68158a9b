package com.amazon.avod.media.download.internal.db;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Turns the error codes of downloads into the names stored in the downloads database and back.
 * Rows store the plain error name (MediaErrorCode.getName), so a name is looked up in the error
 * families in order, the download families first; DISK_FULL therefore reads back as
 * DownloadErrorCode.DISK_FULL.
 */
public class DownloadErrorUtils {
    private static final ImmutableList<Class<? extends MediaErrorCode>> ERROR_FAMILIES =
            ImmutableList.<Class<? extends MediaErrorCode>>of(
                    DownloadErrorCode.class,
                    DownloadExecutionErrorCode.class,
                    PurchaseErrorCode.class,
                    ServiceErrorCode.class,
                    DrmErrorCode.class,
                    StandardErrorCode.class);

    @Nonnull
    public String getErrorName(@Nonnull final MediaErrorCode errorCode) {
        return Preconditions.checkNotNull(errorCode, "errorCode").getName();
    }

    /**
     * @return the error code of that name; a name no family knows reads as DOWNLOAD_UNKNOWN_ERROR
     */
    @Nonnull
    public MediaErrorCode fromErrorName(@Nonnull final String errorName) {
        Preconditions.checkNotNull(errorName, "errorName");
        for (final Class<? extends MediaErrorCode> family : ERROR_FAMILIES) {
            for (final MediaErrorCode code : family.getEnumConstants()) {
                if (code.getName().equals(errorName)) {
                    return code;
                }
            }
        }
        return StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR;
    }
}
