/*
 * Carries the extra failure details of a failed request alongside the status code, body and error
 * type kept by the parent exception. Code that catches the parent type can test for this subclass
 * to read the details.
 */
package com.amazon.avod.http;

import com.amazon.avod.core.BorgFailureDetails;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A subclass of {@link HttpStatusCodeException} specific to Borg failures.
 */
public class BorgHttpStatusCodeException extends HttpStatusCodeException {

    private final BorgFailureDetails mFailureDetails;

    public BorgHttpStatusCodeException(@Nonnull final String message, @Nonnull final BorgFailureDetails failureDetails,
                                       final int code, @Nullable final byte[] body, @Nonnull final String encoding, @Nullable final String errorType) {
        super(message, code, body, encoding, errorType);
        // Throws NullPointerException for null details after the parent has been built, so the
        // getter never returns null.
        mFailureDetails = Preconditions.checkNotNull(failureDetails, "failureDetails");
    }

    /**
     * Returns the Borg failure details.
     */
    @Nonnull
    public BorgFailureDetails getFailureDetails() {
        return mFailureDetails;
    }
}
