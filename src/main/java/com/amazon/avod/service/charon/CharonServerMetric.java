package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.ErrorCodeType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The server-side error code of a failed Charon entry, as a metric parameter.
 */
public final class CharonServerMetric implements MetricParameter {
    private final ErrorCodeType mErrorCode;

    public CharonServerMetric(@Nonnull final ErrorCodeType errorCode) {
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mErrorCode.getValue();
    }
}
