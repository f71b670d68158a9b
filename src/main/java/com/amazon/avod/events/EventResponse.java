package com.amazon.avod.events;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of processing an event: success, skipped (left for a later run) or a failure of a
 * {@link FailureType} with a category naming where it failed.
 */
public final class EventResponse {

    public enum FailureType {
        RETRIABLE,
        NON_RETRIABLE
    }

    private enum Status {
        SUCCESS,
        SKIPPED,
        FAILURE
    }

    private static final EventResponse SUCCESS = new EventResponse(Status.SUCCESS, null, null);
    private static final EventResponse SKIPPED = new EventResponse(Status.SKIPPED, null, null);

    private final Status mStatus;
    private final FailureType mFailureType;
    private final String mFailureCategory;

    private EventResponse(@Nonnull final Status status, @Nullable final FailureType failureType,
            @Nullable final String failureCategory) {
        mStatus = status;
        mFailureType = failureType;
        mFailureCategory = failureCategory;
    }

    @Nonnull
    public static EventResponse forSuccess() {
        return SUCCESS;
    }

    @Nonnull
    public static EventResponse forSkipped() {
        return SKIPPED;
    }

    @Nonnull
    public static EventResponse forFailure(@Nonnull final FailureType failureType, @Nonnull final String failureCategory) {
        return new EventResponse(Status.FAILURE,
                Preconditions.checkNotNull(failureType, "failureType"),
                Preconditions.checkNotNull(failureCategory, "failureCategory"));
    }

    public boolean isSuccess() {
        return mStatus == Status.SUCCESS;
    }

    public boolean isSkipped() {
        return mStatus == Status.SKIPPED;
    }

    public boolean isFailure() {
        return mStatus == Status.FAILURE;
    }

    /**
     * @return the failure type, or null if this is no failure.
     */
    @Nullable
    public FailureType getFailureType() {
        return mFailureType;
    }

    /**
     * @return the failure category, or null if this is no failure.
     */
    @Nullable
    public String getFailureCategory() {
        return mFailureCategory;
    }

    @Override
    public String toString() {
        return isFailure() ? String.format("%s[%s, %s]", mStatus, mFailureType, mFailureCategory) : mStatus.name();
    }
}
