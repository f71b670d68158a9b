package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would attempt to re-download an asset.
 */
public enum RedownloadCause implements Cause {
    /* We are redownloading the asset to a different SD card */
    DOWNLOAD_TO_DIFFERENT_SD_CARD("User:DifferentSDCard", "UserRedownload"),
    /* We are redownloading the asset to internal storage.*/
    DOWNLOAD_TO_INTERNAL_STORAGE("User:InternalStorage", "UserRedownload"),
    /* Used when we flag an asset that is unavailable for download to be re-downloaded to
     * a new storage medium. */
    UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM("User:QueueToNewStorageMedium", "UserRedownload"),
    /* A user clicked the download button on an incomplete keep-ready-now download */
    USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD("User:InitiatedIncompleteReadyNowDownload", "UserRedownload");

    /**
     * All four constants share the "UserRedownload" subtype, so reports tell them apart only
     * through the message, such as "DownloadRedownload:User:DifferentSDCard".
     */
    private static final String OPERATION_NAME = "DownloadRedownload";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    /**
     * Both arguments are checked once while the enum loads, and a null makes the class fail to
     * initialize.
     */
    private RedownloadCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", RedownloadCause.OPERATION_NAME, causeMessage);
        mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }
    
    @Override
    public String getEventSubType() {
        return mEventSubType;
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
