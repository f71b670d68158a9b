package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Enum class listing charon sync error types.
 * Reports the reportable name of the enum to relevant pmets.
 */
public enum CharonSyncErrorType implements MetricParameter {

    /**
     * charon syncs are being failed since this specific downloads is deleted in the past.
     */
    SYNC_FAIL_SINCE_DOWNLOAD_DELETED("SyncFailSinceDownloadDeleted"),

    /**
     * charon fails to delete some expired content from disk.
     */
    SYNC_FAIL_TO_DELETE_EXPIRED("SyncFailToDeleteExpired"),

    /**
     * fail to fetch from charon.
     */
    SYNC_FAIL_TO_FETCH("SyncFailToFetch"),

    /**
     * fail to persist some of charon states in OD.
     */
    SYNC_FAIL_TO_UPDATE_PERSISTENCE("SyncFailToUpdatePersistence"),

    MINUTES_TO_NEXT_SYNC_MISSING("MinutesToNextSyncMissing"),

    CHARON_SYNC_RESPONSE_ERROR("CharonSyncResponseError"),

    DISPLAY_MESSAGE_MISSING("DisplayMessageMissing"),
    REASON_MISSING("ReasonMissing:"),

    /**
     * Failed to view metadata of title found in user download object
     */
    FAILED_TO_FIND_TITLE_TO_DOWNLOAD_FROM_METADATA("FailedToFindTitleToDownloadFromMetadata"),

    CONTENT_TYPE_NOT_SUPPORTED("ContentTypeNotSupported"),

    ILLEGAL_USER_DOWNLOAD_REQUEST("IllegalUserDownloadRequest"),

    DUPLICATE_USER_DOWNLOAD_REQUEST("DuplicateUserDownloadRequest"),

    DOWNLOAD_ALREADY_EXISTS("DownloadAlreadyExists"),

    NO_DATA_CONNECTION("NoDataConnection");

    /**
     * Metrics report this string, not the constant name. Renaming a constant leaves reported
     * values unchanged, while editing the string changes them.
     */
    private final String mReportableName;

    private CharonSyncErrorType(@Nonnull final String name) {
        mReportableName = name;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
