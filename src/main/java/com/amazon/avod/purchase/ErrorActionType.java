package com.amazon.avod.purchase;

import com.amazon.atv.purchase.activity.ErrorActionHandler;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The type of action to disambiguate & resolve this error.
 */
public enum ErrorActionType {
    /**
     * The flag marks whether the error blocks later purchase attempts. MESSAGE is the only type
     * that does not.
     */
    MESSAGE(false),
    ADD_PAYMENT_INSTRUMENT(true),
    SELECT_PAYMENT_INSTRUMENT(true),
    CHANGE_PAYMENT_INSTRUMENT(true),
    ;

    private static final ImmutableMap<ErrorActionHandler, ErrorActionType> WIRE_TO_BUSINESS =
            Preconditions2.checkFullKeyMapping(ErrorActionHandler.class,
            ImmutableMap.<ErrorActionHandler, ErrorActionType>builder()
                    .put(ErrorActionHandler.MSG, MESSAGE)
                    .put(ErrorActionHandler.ADD_PAYMENT_INSTRUMENT, ADD_PAYMENT_INSTRUMENT)
                    .put(ErrorActionHandler.SELECT_PAYMENT_INSTRUMENT, SELECT_PAYMENT_INSTRUMENT)
                    .put(ErrorActionHandler.CHANGE_PAYMENT_INSTRUMENT, CHANGE_PAYMENT_INSTRUMENT)
                    .build());

    /**
     * Get the enum for a particular wire-level error code.
     *
     * @param errorActionHandler the wire code.
     * @return the parsed enum, or {@link #MESSAGE} if an unknown type were seen.
     */
    @Nonnull
    static ErrorActionType fromWireType(@Nullable final ErrorActionHandler errorActionHandler) {
        // Null or unmapped wire values fall back to MESSAGE, the one type that does not disable
        // purchasing.
        return MoreObjects.firstNonNull(WIRE_TO_BUSINESS.get(errorActionHandler), MESSAGE);
    }

    /**
     * Type of error action.
     *
     * @param accountWideFailure Whether this error is a fail for subsequent purchase attempts.
     */
    ErrorActionType(final boolean accountWideFailure) {
        mIsAccountWideFailure = accountWideFailure;
    }

    private final boolean mIsAccountWideFailure;

    /**
     * @return Whether we should disable the purchase flow, if we've seen this error once.
     */
    public boolean isAccountWideFailure() {
        return mIsAccountWideFailure;
    }
}
