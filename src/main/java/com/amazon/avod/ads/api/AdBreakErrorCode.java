package com.amazon.avod.ads.api;

/**
 * VMAP error codes, sent through the [ERROR_CODE] macro of an ad break's error tracking URIs.
 */
public enum AdBreakErrorCode {
    DOCUMENT_EXTRACTION_ERROR(1006),
    DOCUMENT_RETRIVAL_ERROR(1008);

    private final int mErrorCode;

    AdBreakErrorCode(final int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
