package com.amazon.avod.sdk.purchasing;

import com.amazon.avod.sdk.internal.ArgUtils;

import javax.annotation.Nonnull;

/**
 * Use for purchase response errors.
 */
public class PurchaseErrorResponse extends DisplayableResponse {

    /**
     * Kept as the raw strings given, with no mapping to known values here.
     */
    private final String mErrorCode;
    private final String mErrorActionType;

    /**
     * All four strings are checked by ArgUtils.verifyNotNull: title and message in the superclass
     * first, then the error fields.
     */
    public PurchaseErrorResponse(@Nonnull final String title,
                                 @Nonnull final String message,
                                 @Nonnull final String errorCode,
                                 @Nonnull final String errorActionType) {
        super(title, message);
        mErrorCode = ArgUtils.verifyNotNull(errorCode, "errorCode");
        mErrorActionType = ArgUtils.verifyNotNull(errorActionType, "errorActionType");
    }

    /** The error code returned by the purchase response */
    public String getErrorCode() {
        return mErrorCode;
    }

    /** The error action type returned by the purchase response */
    public String getErrorActionType() {
        return mErrorActionType;
    }
}
