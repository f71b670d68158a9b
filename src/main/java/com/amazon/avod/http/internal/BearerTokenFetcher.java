package com.amazon.avod.http.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.internal.MAPVersion;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class providing methods to fetch OAuth tokens from the MAP library. These calls block and can be slow,
 * time out, or fail, so avoid calling them from the main thread.
 */
public class BearerTokenFetcher {
    /**
     * Reason codes reported in place of a token value when the fetch fails.
     */
    static class ReasonCodes {
        /**
         * These strings take the place of the token value in a failed BearerToken. MAP errors
         * combine them, e.g. "MAPError-MissingDetails" or "MAPError-<code>-Recoverable".
         */
        public static final String MAP_ERROR = "MAPError";
        public static final String MISSING_TOKEN = "MissingTokenWithoutError";
        public static final String MISSING_DETAILS = "MissingDetails";
        public static final String NON_RECOVERABLE = "NonRecoverable";
        public static final String RECOVERABLE = "Recoverable";
    }

    /**
     * A non-null bundle under this key in a MAP error is the only thing that makes an error count
     * as Recoverable.
     */
    private static final String KEY_ACCOUNT_RECOVER_CONTEXT_BUNDLE = "com.amazon.identity.mobi.account.recover.context";

    /**
     * 10 s = 10000 ms. This is the upper bound on each blocking MAP call. Exceeding it yields a
     * token whose reason is "TimeoutException".
     */
    private static final long FETCH_TOKEN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10L);
    private final @Nonnull Context mContext;
    private final @Nonnull Supplier<TokenManagement> mTokenManagement;
    // QA-only: forces account token fetches to fail.
    private volatile @Nonnull QASimulatedFailureMode mSimulatedFailureMode = QASimulatedFailureMode.OFF;

    BearerTokenFetcher(final @Nonnull Context context) {
        // Memoized, so TokenManagement is built once and lazily. The blocking MAP initialization
        // runs on the first fetching thread, not in this constructor.
        this(Suppliers.memoize(new Supplier<TokenManagement>() {
            @Override
            public TokenManagement get() {
                // MAP must be initialized before TokenManagement is used.
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                return new TokenManagement(context.getApplicationContext());
            }
        }), context);
    }

    BearerTokenFetcher(final @Nonnull Supplier<TokenManagement> tokenManagementSupplier, final @Nonnull Context context) {
        this.mTokenManagement = Preconditions.checkNotNull(tokenManagementSupplier, "tokenManagement");
        this.mContext = Preconditions.checkNotNull(context, "context");
    }

    // QA-only
    void setSimulatedFailureMode(final @Nonnull QASimulatedFailureMode simulatedFailureMode) {
        this.mSimulatedFailureMode = Preconditions.checkNotNull(simulatedFailureMode, "QASimulatedFailureMode");
    }

    /**
     * Get a new auth token from the MAP library, with a minimum specified TimeToLive value.
     *
     * <b>Note</b>: this is a synchronous fetch from MAP, with control over forcing a refresh of the
     * token. It blocks and should not be done on the main thread.
     *
     * @param tokenKey Specifies whether to fetch an account or profile token. Cannot be null.
     * @param minimumTtlInMillis Minimum Time To Live for the token in milliseconds
     * @param forceTokenRefresh If true, the MAP library will force refresh the token, rather than using a
     *                          cached value as long as it is valid
     *
     * @return the bearer token fetched from the MAP library.
     *
     * @see TokenKey#forAccount(String)
     * @see TokenKey#forProfile(String, String)
     */
    @Nonnull
    BearerToken getNewTokenFromMap(final @Nonnull TokenKey tokenKey, final long minimumTtlInMillis, final boolean forceTokenRefresh) {
        // A non-null profile id is the only thing that routes a key to the actor (profile) path.
        // Account-only keys take the account path.
        if (tokenKey.getProfileDirectedId() != null) {
            return getProfileTokenFromMap(tokenKey, minimumTtlInMillis, forceTokenRefresh);
        } else {
            return getAccountTokenFromMap(tokenKey, minimumTtlInMillis, forceTokenRefresh);
        }
    }

    /**
     * Fetches an actor (profile) token from MAP.
     *
     * @see #getNewTokenFromMap(TokenKey, long, boolean)
     */
    @Nonnull
    private BearerToken getProfileTokenFromMap(final @Nonnull TokenKey tokenKey, final long minimumTtlInMillis, final boolean forceTokenRefresh) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");
        TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:getProfileTokenFromMap", this.getClass().getSimpleName());

        // This throws IllegalStateException to the caller instead of returning a reason-code
        // token. It runs before the try, so none of the catches below apply.
        Preconditions.checkState(MAPVersion.supportsActors(), "The installed MAP version does not support actor APIs");
        String actorDirectedId = tokenKey.getProfileDirectedId();
        if (forceTokenRefresh) {
            DLog.logf("BearerTokenFetcher-Profile: Force refreshing oauth token.");
        }
        // This gives "<packageName>/com.amazon.dcp.sso.token.oauth.amazon.actor.access_token",
        // e.g. "com.example.app/com.amazon.dcp.sso.token.oauth.amazon.actor.access_token".
        final String profileCredentialType = String.format("%s/%s", mContext.getPackageName(), "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token");
        Bundle result;
        // Expiry is counted from before the blocking call, on the monotonic elapsed clock. With a
        // request at 1000 ms and a TTL of 3600000, expiry is 3601000 even if MAP takes 9 s to
        // answer.
        long requestedAtInMs = SystemClock.elapsedRealtime();
        try {
            long expiresAtInMs = requestedAtInMs + minimumTtlInMillis;

            // This blocks for up to FETCH_TOKEN_TIMEOUT_MS on MAP's future.
            result = mTokenManagement
                    .get()
                    .getTokenForActor(
                            mContext,
                            tokenKey.getAccountDirectedId(),
                            actorDirectedId,
                            profileCredentialType,
                            null,
                            createRetrievalOptions(minimumTtlInMillis, forceTokenRefresh),
                            null
                    ).get(FETCH_TOKEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            String bearerTokenValue = result.getString("value_key");
            BearerToken fetchedToken;
            // A success bundle without "value_key" is reported as MISSING_TOKEN rather than as an
            // error.
            if (bearerTokenValue != null) {
                fetchedToken = new BearerToken(tokenKey, bearerTokenValue, expiresAtInMs);
            } else {
                DLog.errorf("BearerTokenFetcher-Profile: retrieval failed with no explanation");
                fetchedToken = new BearerToken(tokenKey, ReasonCodes.MISSING_TOKEN, null);
            }
            return fetchedToken;
        } catch (MAPCallbackErrorException mape) {
            DLog.exceptionf(mape, "BearerTokenFetcher-Profile: retrieval failed with MAP error");
            // The MAP error code and any recovery context are passed on to the caller in the
            // returned token.
            Bundle errorBundle = mape.getErrorBundle();
            String errorReason = errorCodeFromBundle(errorBundle);
            Bundle recoveryContextBundle = recoveryContextFromBundle(errorBundle);
            return new BearerToken(tokenKey, errorReason, recoveryContextBundle);
        } catch (ExecutionException ee) {
            DLog.exceptionf(ee, "BearerTokenFetcher-Profile: retrieval failed with generic error");
            return new BearerToken(tokenKey, ee.getClass().getSimpleName(), null);
        } catch (InterruptedException ie) {
            DLog.exceptionf(ie, "BearerTokenFetcher-Profile: retrieval failed with generic error");
            return new BearerToken(tokenKey, ie.getClass().getSimpleName(), null);
        } catch (TimeoutException te) {
            DLog.exceptionf(te, "BearerTokenFetcher-Profile: retrieval failed with generic error");
            return new BearerToken(tokenKey, te.getClass().getSimpleName(), null);
        } finally {
            // The trace is closed on every return and exception path inside the try.
            Profiler.endTrace(trace);
        }
    }

    /**
     * This is effectively a synchronous wrap of MAP's process for fetching a token. Use with care, it can be slow.
     *
     * @see #getNewTokenFromMap(TokenKey, long, boolean)
     */
    @Nonnull
    private BearerToken getAccountTokenFromMap(final @Nonnull TokenKey tokenKey, final long minimumTtlInMillis, final boolean forceTokenRefresh) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");
        String accountId = tokenKey.getAccountDirectedId();
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:getAccountTokenFromMap", this.getClass().getSimpleName());

        if (forceTokenRefresh) {
            DLog.logf("BearerTokenFetcher-Account: Force refreshing oauth token.");
        }
        final String credentialType = TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName());
        BearerToken newToken = null;
        try {
            // Computed before the QA check and the call, so the TTL is counted from the request.
            long expiresAtInMs = SystemClock.elapsedRealtime() + minimumTtlInMillis;
            // QA-only simulated failure
            if (mSimulatedFailureMode != QASimulatedFailureMode.OFF) {
                Bundle possibleRecoveryContext;
                final String simulatedErrorMessage = "QASimulatedFailure";
                if (mSimulatedFailureMode == QASimulatedFailureMode.RECOVERY) {
                    possibleRecoveryContext = new Bundle();
                    possibleRecoveryContext.putString("com.amazon.dcp.sso.property.account.acctId", accountId);
                } else {
                    possibleRecoveryContext = null;
                }
                return new BearerToken(tokenKey, simulatedErrorMessage, possibleRecoveryContext);
            }
            // This blocks for up to FETCH_TOKEN_TIMEOUT_MS.
            String bearerTokenValue = mTokenManagement.get().getValue(
                    accountId, credentialType, createRetrievalOptions(minimumTtlInMillis, forceTokenRefresh),
                    FETCH_TOKEN_TIMEOUT_MS);
            if (bearerTokenValue != null) {
                newToken = new BearerToken(tokenKey, bearerTokenValue, expiresAtInMs);
            } else {
                DLog.errorf("BearerTokenFetcher-Account: retrieval failed with no explanation");
                newToken = new BearerToken(tokenKey, ReasonCodes.MISSING_TOKEN, null);
            }
            return newToken;
        } catch (MAPCallbackErrorException mape) {
            DLog.exceptionf(mape, "BearerTokenFetcher-Account: retrieval failed with MAP error");
            Bundle errorBundle = mape.getErrorBundle();
            String errorReason = errorCodeFromBundle(errorBundle);
            Bundle recoveryContextBundle = recoveryContextFromBundle(errorBundle);
            return new BearerToken(tokenKey, errorReason, recoveryContextBundle);
        } catch (ExecutionException ee) {
            DLog.exceptionf(ee, "BearerTokenFetcher-Account: retrieval failed with generic error");
            return new BearerToken(tokenKey, ee.getClass().getSimpleName(), null);
        } catch (InterruptedException ie) {
            DLog.exceptionf(ie, "BearerTokenFetcher-Account: retrieval failed with generic error");
            return new BearerToken(tokenKey, ie.getClass().getSimpleName(), null);
        } catch (TimeoutException te) {
            DLog.exceptionf(te, "BearerTokenFetcher-Account: retrieval failed with generic error");
            return new BearerToken(tokenKey, te.getClass().getSimpleName(), null);
        } finally {
            Profiler.endTrace(trace);
        }
    }

    /**
     * Builds the MAP options for the minimum TTL and force refresh.
     */
    @Nonnull
    private Bundle createRetrievalOptions(final long minimumTtlInMillis, final boolean forceTokenRefresh) {
        // MAP reads the minimum TTL and the force-refresh flag from these option keys.
        Bundle options = new Bundle();
        options.putLong("com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec", minimumTtlInMillis);
        options.putBoolean("com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", forceTokenRefresh);
        return options;
    }

    /**
     * Extracts a (ish) static message identifying the generic error.
     *
     * @param extraDetails May be null.
     */
    @Nonnull
    private String errorCodeFromBundle(@Nullable final Bundle extraDetails) {
        if (extraDetails == null) {
            // Without an error bundle there is no code or recovery context to report.
            return String.format("%s-%s", ReasonCodes.MAP_ERROR, ReasonCodes.MISSING_DETAILS);
        }
        int errorCodeInt = extraDetails.getInt("com.amazon.dcp.sso.ErrorCode");
        final MAPAccountManager.RegistrationError errorCode = MAPAccountManager.RegistrationError.fromValue(errorCodeInt, null);
        final Bundle recoveryContextBundle = recoveryContextFromBundle(extraDetails);
        // The suffix follows the same rule as recoveryContextFromBundle. A recovery bundle present
        // gives Recoverable, absent gives NonRecoverable.
        return String.format("%s-%s-%s", ReasonCodes.MAP_ERROR, errorCode, (recoveryContextBundle == null ? ReasonCodes.NON_RECOVERABLE : ReasonCodes.RECOVERABLE));
    }

    /**
     * Retrieves the account recovery context from the error details, if any.
     */
    @Nullable
    private Bundle recoveryContextFromBundle(final @Nullable Bundle extraDetails) {
        // Returns null when either the details or the recovery entry is absent.
        return extraDetails == null ? null : extraDetails.getBundle(KEY_ACCOUNT_RECOVER_CONTEXT_BUNDLE);
    }

    /**
     * OFF fetches normally. FAIL simulates an error with no recovery context. RECOVERY simulates
     * one with a recovery context.
     */
    public enum QASimulatedFailureMode {
        OFF, FAIL, RECOVERY
    }
}
