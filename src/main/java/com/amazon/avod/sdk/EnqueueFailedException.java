/*
 * Unchecked exception that pairs a message with one of the SdkDownloadErrorCodes values so callers
 * can branch on the code instead of parsing text. forErrorCode builds an instance from a bare code
 * by looking up a readable message. The cause-taking constructor instead wraps another throwable
 * and always reports the service-connection code.
 */
package com.amazon.avod.sdk;

import android.util.SparseArray;

import com.amazon.avod.sdk.ParameterKeys.SdkDownloadErrorCodes;

/**
 * Thrown when an error encountered when enqueuing a request.
 */
public class EnqueueFailedException extends RuntimeException {

    private final int mErrorCode;

    /* package */ EnqueueFailedException(final String message, final int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /* package */ EnqueueFailedException(final String message, final Throwable cause) {
        super(message, cause);
        // The code is fixed here whatever the cause is, so every wrapped failure reads as
        // SERVICE_CONNECTION_ERROR to callers of getErrorCode.
        mErrorCode = SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR;
    }

    /**
     * Returns the error code associated with this exception.
     *
     * @return Error code of this exception.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    public static EnqueueFailedException forErrorCode(final int errorCode) {
        // The table is rebuilt on each call. A code with no entry, such as UNKNOWN_ERROR
        // (Integer.MAX_VALUE), falls back to "Unknown Error" while the exception still keeps the
        // given code.
        final String errorMessage = createErrorMessageMap().get(errorCode, "Unknown Error");
        return new EnqueueFailedException(errorMessage, errorCode);
    }

    /**
     * Codes run from 0x1 to 0x10 and are appended in ascending order, which lets
     * SparseArray.append add each entry at the end without searching.
     */
    private static SparseArray<String> createErrorMessageMap() {

        final SparseArray<String> errorMessageMap = new SparseArray<String>();

        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_NO_RIGHTS, "Error_no_rights");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DISK_FULL, "Error_disk_full");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DOWNLOAD_CORRUPT, "Error_download_corrupt");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DATA_CONNECTION_UNAVAILABLE, "Error_data_connection_unavailable");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_STORAGE_ACCESS, "Error_storage_access");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_SERVICE_ERROR, "Generic_service_error");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_DRM_ERROR, "Generic_drm_error");
        errorMessageMap.append(SdkDownloadErrorCodes.GENERIC_STANDARD_ERROR, "Generic_standard_error");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_ALREADY_DOWNLOADED, "Error_already_downloaded");
        errorMessageMap.append(SdkDownloadErrorCodes.UKNOWN_USER, "Unknown_user");
        errorMessageMap.append(SdkDownloadErrorCodes.CLIENT_LOCAL_ERROR, "Client_local_error");
        errorMessageMap.append(SdkDownloadErrorCodes.UNKNOWN_TITLE_ID, "Unknown_title identifier");
        errorMessageMap.append(SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR, "Service_connection_error");
        errorMessageMap.append(SdkDownloadErrorCodes.ENQUEUE_FAILED_INVALID_REQUEST, "Invalid_request");
        errorMessageMap.append(SdkDownloadErrorCodes.DUPLICATE_DOWNLOAD_REQUEST, "Duplicate_download_request");
        errorMessageMap.append(SdkDownloadErrorCodes.ERROR_DOWNLOADABILITY_REQUEST_FAILED, "Downloadability_request_failed");

        return errorMessageMap;
    }
}
