package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.ErrorCodeType;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Parsed response status information from the sync operation.
 */
public class EntryStatus
{
    /**
     * Whether the underlying response was successful.
     */
    private final boolean mIsSuccess;

    /**
     * The "server-side" error code returned by Charon as part of the status information.
     * The field might be missing.
     */
    private final Optional<ErrorCodeType> mServerErrorCode;

    /**
     * The "client-side" error code that represent any non-server-side error.
     *
     * For instance, {@link ClientErrorCode#REASON_MISSING}.
     */
    private final Optional<ClientErrorCode> mClientErrorCode;

    /**
     * Factory method for an entry status object describing the status of a specific response.
     *
     * @param status The status returned for this response, if any.
     * @param serverErrorCode The error code returned for this response, if any.
     */
    @Nonnull
    static EntryStatus entryStatusForResponse(@Nonnull final Optional<ResponseStatusType> status,
                                              @Nonnull final Optional<ErrorCodeType> serverErrorCode)
    {
        // Absent status gives STATUS_MISSING and SUCCESS gives success. Any other value is a
        // failure that carries the server error code if one is present, otherwise REASON_MISSING.
        // A success ignores any error code sent with it.
        if (!status.isPresent()) {
            return entryStatusWithClientErrorCode(ClientErrorCode.STATUS_MISSING);
        } else if (ResponseStatusType.SUCCESS.equals(status.get())) {
            return entryStatusForSuccess();
        } else {
            // A value that is neither SUCCESS nor FAILURE is only flagged weakly, and is then
            // handled like FAILURE.
            Preconditions2.checkStateWeakly(ResponseStatusType.FAILURE.equals(status.get()),
                "ResponseStatusType enum contains an unexpected new value: %s", status.get());

            if (serverErrorCode.isPresent()) {
                return entryStatusWithServerErrorCode(serverErrorCode);
            } else {
                return entryStatusWithClientErrorCode(ClientErrorCode.REASON_MISSING);
            }
        }
    }

    /**
     * @return The {@link EntryStatus} object for a successful response.
     */
    @Nonnull
    private static EntryStatus entryStatusForSuccess()
    {
        return new EntryStatus(true, Optional.<ErrorCodeType>absent(), Optional.<ClientErrorCode>absent());
    }

    /**
     * @return The {@link EntryStatus} object for a response that contains a server-side error code.
     */
    @Nonnull
    private static EntryStatus entryStatusWithServerErrorCode(@Nonnull final Optional<ErrorCodeType> serverErrorCode)
    {
        return new EntryStatus(false, serverErrorCode, Optional.<ClientErrorCode>absent());
    }

    /**
     * @return The {@link EntryStatus} object for a response that contains a client-side error code.
     */
    @Nonnull
    private static EntryStatus entryStatusWithClientErrorCode(@Nonnull final ClientErrorCode clientErrorCode)
    {
        return new EntryStatus(false, Optional.<ErrorCodeType>absent(), Optional.of(clientErrorCode));
    }

    /**
     * Invariant: a success carries no error code, and a failure carries exactly one, either server
     * or client. The factory methods keep this rule, and any other combination throws
     * IllegalArgumentException.
     */
    private EntryStatus(final boolean isSuccess,
                        @Nonnull final Optional<ErrorCodeType> serverErrorCode,
                        @Nonnull final Optional<ClientErrorCode> clientErrorCode)
    {
        mIsSuccess = isSuccess;
        mServerErrorCode = Preconditions.checkNotNull(serverErrorCode, "serverErrorCode");
        mClientErrorCode = Preconditions.checkNotNull(clientErrorCode, "clientErrorCode");

        if (mIsSuccess) {
            Preconditions.checkArgument(!mServerErrorCode.isPresent(),
                "Server-side error code present in a successful response");

            Preconditions.checkArgument(!mClientErrorCode.isPresent(),
                "Client-side error code present in a successful response");
        } else {
            // XOR is true only when exactly one code is present, so both present or both absent
            // are rejected.
            Preconditions.checkArgument(
                mServerErrorCode.isPresent() ^ mClientErrorCode.isPresent(),
                "Exactly one of the error codes should be present in a failed response");
        }
    }

    /**
     * @return Whether the response was an overall success.
     */
    public boolean isSuccess()
    {
        return mIsSuccess;
    }

    /**
     * @return The server-side error code, which is absent if {@link #isSuccess} is
     *         <code>true</code>.
     */
    @Nonnull
    public Optional<ErrorCodeType> getServerErrorCode()
    {
        return mServerErrorCode;
    }

    /**
     * @return The client-side error code, which is absent if {@link #isSuccess} is
     *         <code>true</code> or if the server-side error code is present.
     */
    @Nonnull
    public Optional<ClientErrorCode> getClientErrorCode()
    {
        return mClientErrorCode;
    }

    @Override
    public String toString()
    {
        // omitNullValues drops the absent error fields. For example, a success prints as
        // EntryStatus{isSuccess=true}.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("isSuccess", mIsSuccess)
                .add("serverError", mServerErrorCode.orNull())
                .add("clientError", mClientErrorCode.orNull())
                .toString();
    }

    /**
     * Constants corresponding to client-side values.
     */
    public enum ClientErrorCode implements MetricParameter
    {
        /**
         * Indicates a missing status field.
         */
        STATUS_MISSING,

        /**
         * Indicates a missing reason field.
         */
        REASON_MISSING;

        @Override
        @Nonnull
        public String toReportableString()
        {
            // The metric value is the constant name, so renaming a constant changes the reported
            // values.
            return name();
        }
    }
}
