package com.amazon.avod.http.internal;

import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a bearer token and associated data. Its values are expected to be requested by external code via getters, but
 * its contents may be evolved internally by the {@link BearerTokenCache} after it is returned from the {@link BearerTokenFetcher}
 * in response to an external request for a new token.
 */
public final class BearerToken {

    private final TokenKey mTokenKey;

    /**
     * Exactly one of these is non-null. The success constructor sets mSuccessValues, the failure
     * constructor sets mFailureValues, and the getters return null, 0 or false for the absent
     * side.
     */
    private final SuccessValues mSuccessValues;
    private final FailureValues mFailureValues;

    /**
     * Construct the success state response
     *
     * @param tokenKey the key associated with the token
     * @param token The bearer token to wrap to attach additional data
     * @param expiryTimeInElapsedTime The expiry time of the token, in elapsed realtime milliseconds
     * @see SystemClock#elapsedRealtime()
     */
    BearerToken(@Nonnull final TokenKey tokenKey, @Nonnull final String token, final long expiryTimeInElapsedTime) {
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
        mSuccessValues = new SuccessValues(token, expiryTimeInElapsedTime);
        mFailureValues = null;
    }

    /**
     * Construct the failure state response
     *
     * @param tokenKey the key associated with the token
     * @param failureReason the machine-readable identifier for "why it failed"
     * @param recoveryContext the {@link Bundle} for recovering from the failure, if available;
     * otherwise {@code null}
     */
    BearerToken(@Nonnull final TokenKey tokenKey, @Nonnull final String failureReason,
            @Nullable final Bundle recoveryContext) {
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
        mSuccessValues = null;
        mFailureValues = new FailureValues(failureReason, recoveryContext);
    }

    @Nonnull
    public TokenKey getTokenKey() {
        return mTokenKey;
    }

    @Nullable
    public String getToken() {
        return mSuccessValues == null ? null : mSuccessValues.token;
    }

    public long getExpiryTimeMillis() {
        // Returns 0 for a failure response. The value is in elapsed-realtime milliseconds, not
        // wall-clock time.
        return mSuccessValues == null ? 0 : mSuccessValues.expiryTimeMillis;
    }

    public boolean isRejected() {
        return mSuccessValues == null ? false : mSuccessValues.isRejected;
    }

    /**
     * Has no effect on a failure response. The flag is volatile, so other threads see it without a
     * lock, and nothing here ever clears it.
     */
    public void markRejected() {
        if (mSuccessValues != null) {
            mSuccessValues.isRejected = true;
        }
    }

    @Nullable
    public String getFailureReason() {
        return mFailureValues == null ? null : mFailureValues.failureReason;
    }

    @Nullable
    public Bundle getRecoveryContext() {
        return mFailureValues == null ? null : mFailureValues.recoveryContext;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("key", mTokenKey)
                .add("success", mSuccessValues)
                .add("failure", mFailureValues)
                .toString();
    }

    private static class SuccessValues {
        public final String token;
        public final long expiryTimeMillis;
        /**
         * Set when the server rejects the token, even if it's ostensibly not expired yet.
         */
        public volatile boolean isRejected = false;

        private SuccessValues(final String token, final long expiryTimeMillis) {
            this.token = Preconditions.checkNotNull(token, "token");
            this.expiryTimeMillis = expiryTimeMillis;
        }

        @Override
        public String toString() {
            MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper("")
                        .add("expiry", new Date(expiryTimeMillis - SystemClock.elapsedRealtime() + System.currentTimeMillis()));
            // Math.max clamps the start to 0, so a token of 15 characters or fewer is shown whole.
            String endsIn = null;
            if (token != null) {
                // Keep only the last 15 characters to identify the token
                endsIn = token.substring(Math.max(0, token.length() - 15));
            }
            stringHelper = stringHelper.add("endsIn", endsIn);
            // The whole summary, including the expiry, passes through DLog.maskString.
            return DLog.maskString(stringHelper.toString());
        }
    }

    private static class FailureValues {
        private final String failureReason;
        private final Bundle recoveryContext;

        private FailureValues(@Nonnull final String failureReason, @Nullable final Bundle recoveryContext) {
            this.failureReason = Preconditions.checkNotNull(failureReason, "failureReason");
            this.recoveryContext = recoveryContext;
        }

        @Override
        public String toString() {
            // Reports only whether a recovery Bundle exists, not its contents.
            return MoreObjects.toStringHelper("")
                        .add("reason", failureReason)
                        .add("isRecoverable", recoveryContext != null)
                        .toString();
        }
    }
}
