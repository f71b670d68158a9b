package com.amazon.avod.media.downloadservice.exceptions;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * The server answered a download with an HTTP status other than 200 or 206.
 */
public class NetworkResponseException extends MediaException {
    private static final long serialVersionUID = 1L;

    public enum NetworkResponseError implements MediaInternalErrorCode {
        HTTP_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.CDN_ERROR;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return String.format("NetworkResponseError:%s", name());
        }
    }

    private final int mResponseCode;
    private final String mResponseUrl;

    /**
     * @param responseCode the HTTP status of the answer.
     * @param responseUrl the source the CDN named in its answer, or null.
     */
    public NetworkResponseException(final String message, final int responseCode, final String responseUrl) {
        super(NetworkResponseError.HTTP_ERROR, message, null);
        mResponseCode = responseCode;
        mResponseUrl = responseUrl;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseUrl() {
        return mResponseUrl;
    }
}
