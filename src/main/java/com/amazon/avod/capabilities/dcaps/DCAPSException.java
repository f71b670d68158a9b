/*
 * Checked exception for a well-formed DCAPS call that came back with an error. It keeps the parsed
 * response and the HTTP status, and turns both into a short label for metric reports.
 */
package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception thrown when the properly formed DCAPS request was sent, but the DCAPS service responded with an error.
 */
public class DCAPSException extends Exception implements MetricParameterException {
    private final DCAPSResponse mDCAPSResponse;
    private final int mHttpStatusCode;

    public DCAPSException(@Nullable final String reason, @Nonnull final DCAPSResponse dcapsResponse, final int httpStatusCode) {
        super(reason);
        // A null response fails at once with a NullPointerException, so getDCAPSResponse can
        // promise a non-null value.
        mDCAPSResponse = Preconditions.checkNotNull(dcapsResponse, "dcapsResponse");
        mHttpStatusCode = httpStatusCode;
    }

    @Nonnull
    public DCAPSResponse getDCAPSResponse() {
        return mDCAPSResponse;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Status 400 with error code ABC gives "DCAPSException-400-ABC". With no error data the
        // label is just "DCAPSException-400".
        return "DCAPSException-" + Integer.toString(getHttpStatusCode())
                + (getDCAPSResponse().getErrorData().isPresent() ? "-" + getDCAPSResponse().getErrorData().get().getCode() : "");
    }
}
