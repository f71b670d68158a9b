package com.amazon.avod.insights;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.net.HttpURLConnection;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumerates failure types resulting from the Insights HTTP request.
 * Each type has its own exception and a corresponding response code.
 */
enum InsightsFailureType {

    /**
     * Each constant declares its own exception class so that retry logic can tell failures apart
     * by class. The retryable set is built from these classes.
     */
    BadRequest(HttpURLConnection.HTTP_BAD_REQUEST /* 400 */, false /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class BadRequestException extends InsightsException {

            /** Constructs a {@link BadRequestException} with the given message. Up to caller to log.*/
            BadRequestException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }

        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return BadRequestException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            // responseCode is ignored here. The exception takes this type's fixed code and retry
            // flag instead.
            return new BadRequestException(message, this);
        }
    },

    RequestTimeout(HttpURLConnection.HTTP_CLIENT_TIMEOUT /* 408 */, true /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class RequestTimeoutException extends InsightsException {

            /** Constructs a {@link RequestTimeoutException} with the given message. Up to caller to log.*/
            RequestTimeoutException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return RequestTimeoutException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new RequestTimeoutException(message, this);
        }

    },

    ReportEventFailure(HttpURLConnection.HTTP_INTERNAL_ERROR  /* 500 */, true /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class ReportEventFailureException extends InsightsException {

            /** Constructs a {@link ReportEventFailureException} with the given message. Up to caller to log.*/
            ReportEventFailureException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return ReportEventFailureException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new ReportEventFailureException(message, this);
        }
    },

    UnknownClient(HttpURLConnection.HTTP_NOT_IMPLEMENTED  /* 501 */, false /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class UnknownClientException extends InsightsException {

            /** Constructs a {@link UnknownClientException} with the given message. Up to caller to log.*/
            UnknownClientException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnknownClientException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UnknownClientException(message, this);
        }
    },

    UploadPayloadTooLarge(HttpURLConnection.HTTP_ENTITY_TOO_LARGE  /* 413 */, false /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class UploadPayloadTooLargeException extends InsightsException {

            /** Constructs a {@link UploadPayloadTooLargeException} with the given message. Up to caller to log.*/
            UploadPayloadTooLargeException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UploadPayloadTooLargeException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UploadPayloadTooLargeException(message, this);
        }
    },

    UnauthorizedRequest(HttpURLConnection.HTTP_UNAUTHORIZED  /* 401 */, false /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class UnauthorizedRequestException extends InsightsException {

            /** Constructs a {@link UnauthorizedRequestException} with the given message. Up to caller to log.*/
            UnauthorizedRequestException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnauthorizedRequestException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UnauthorizedRequestException(message, this);
        }
    },

    /**
     * Real HTTP codes are never -1, so fromResponseCode never matches this constant directly. It
     * is only the fallback for codes no other constant claims.
     */
    UnknownInsightsResponse(-1 /* no response code */, false /* canRetry */) {

        /**
         * {@link InsightsFailureType} specific exception.
         */
        class UnknownInsightsException extends InsightsException {

            /** Constructs a {@link UnknownInsightsException} with the given message and response code. Up to caller to log.*/
            UnknownInsightsException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType,
                                     final int responseCode, final boolean canRetry) {
                // The base two-argument constructor would pass this type's -1, which the
                // non-negative check on responseCode refuses. So the actual response code is
                // passed through instead, and it must be non-negative.
                super(message, exceptionType, responseCode, canRetry);
            }
        }

        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnknownInsightsException.class;
        }

        @Nonnull
        @Override
        public UnknownInsightsException newException(@Nullable final String message, final int responseCode) {
            // The covariant return type lets callers get the subclass without a cast. Unlike the
            // other constants, this one keeps the caller's responseCode.
            return new UnknownInsightsException(message, this, responseCode, canRetry());
        }
    },;

    private final int mResponseCode;
    private final boolean mCanRetry;

    private InsightsFailureType(final int responseCode, final boolean canRetry) {
        mResponseCode = responseCode;
        mCanRetry = canRetry;
    }

    /**
     * @return the HTTP response code associated with the exception.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return true if the request should be retried, otherwise false.
     */
    public boolean canRetry() {
        return mCanRetry;
    }

    /**
     * Returns the {@link InsightsFailureType} associated with the response code. Requires that
     * {@code responseCode != HttpURLConnection.HTTP_OK}.
     *
     * @param responseCode from the HTTP request.
     * @return the {@link InsightsFailureType} associated with that response code.
     */
    @Nonnull
    public static InsightsFailureType fromResponseCode(final int responseCode) {
        // Only 200 is rejected. Other codes that no constant claims, including other 2xx codes
        // such as 204, fall through to UnknownInsightsResponse. For example, 404 or 503 gives a
        // non-retryable UnknownInsightsResponse.
        Preconditions.checkArgument(responseCode != HttpURLConnection.HTTP_OK, "Cannot get an exception type for success response.");

        // The scan follows declaration order and returns the first match, so response codes must
        // be distinct across constants.
        for (InsightsFailureType type : InsightsFailureType.values()) {
            if (type.getResponseCode() == responseCode) {
                return type;
            }
        }

        return InsightsFailureType.UnknownInsightsResponse;
    }

    /**
     * Creates an {@link InsightsException} with the given message and response code.
     *
     * @param message to include in the {@link InsightsException}.
     * @param responseCode from the HTTP request.
     * @return an {@link InsightsException} for this {@link InsightsFailureType}.
     */
    @Nonnull
    public abstract InsightsException newException(@Nullable final String message, final int responseCode);

    /**
     * The base for all {@link InsightsFailureType} {@link Exception}s.
     */
    public abstract static class InsightsException extends Exception {

        private final InsightsFailureType mExceptionType;

        private final int mResponseCode;
        private final boolean mCanRetry;

        InsightsException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
            // Arguments are evaluated left to right, so the null check runs before exceptionType
            // is dereferenced for its code and retry flag.
            this(message, Preconditions.checkNotNull(exceptionType, "exceptionType"), exceptionType.getResponseCode(), exceptionType.canRetry());
        }

        /**
         * Constructs a {@link InsightsException} with the given message and response code. Up to caller to log.
         *
         * @param message for the exception
         * @param exceptionType of the exception
         * @param responseCode associated with the previous request
         */
        InsightsException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType,
                          @Nonnegative final int responseCode, final boolean canRetry) {
            super(message);

            mExceptionType = Preconditions.checkNotNull(exceptionType, "exceptionType");
            // The code is stored separately from the type, so an UnknownInsightsResponse exception
            // can carry the real code rather than -1.
            mResponseCode = Preconditions2.checkNonNegative(responseCode, "responseCode");
            mCanRetry = canRetry;
        }

    }

    /**
     * @return the {@link InsightsException} {@link Class}es to retry on.
     */
    public static Set<Class<? extends Exception>> getRetryableExceptions() {
        // Currently this holds two classes: the 408 RequestTimeout exception and the 500
        // ReportEventFailure exception.
        final ImmutableSet.Builder<Class<? extends Exception>> retryableExceptions = ImmutableSet.builder();

        for (InsightsFailureType type : InsightsFailureType.values()) {
            if (type.canRetry()) {
                retryableExceptions.add(type.getExceptionClass());
            }
        }

        return retryableExceptions.build();
    }

    /**
     * Every constant must override this with the class that its newException creates, or retry
     * matching by class will miss it.
     */
    @Nonnull
    public abstract Class<? extends InsightsException> getExceptionClass();

}
