package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * Generic exception for the {@code ads.internal} package.
 *
 * This is intended to be a relatively coarse-grained exception, and is not meant to address
 * specific exceptions (e.g. state errors during plan download), but rather would indicate some
 * general internal problem that we wouldn't expect the caller to be able to recover from.  We can
 * have more specific sub-classes of this class if and when we need to.
 */
public class AdException extends MediaException {

    /**
     * Has a single code, and every AdException maps to StandardErrorCode.AD_ERROR externally.
     */
    public enum AdError implements MediaInternalErrorCode {
        UNKNOWN_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.AD_ERROR;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // Produces "AdError:UNKNOWN_ERROR" for the only constant.
            return String.format("AdError:%s", name());
        }
    }

    public AdException(final String message) {
        // Constructed without a cause.
        super(AdError.UNKNOWN_ERROR, message, null);
    }

    /**
     * The message is taken from the cause. A null cause throws NullPointerException before the
     * super call completes.
     */
    public AdException(@Nonnull final Throwable cause) { super(AdError.UNKNOWN_ERROR, cause.getMessage(), cause); }

    private static final long serialVersionUID = -4076507957884721143L;
}
