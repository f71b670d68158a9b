package com.amazon.avod.identity;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A wrapper for callbacks, to handle the translation from {@link Callback} to
 * {@link AuthenticatedCallback} or {@link UnauthenticatedCallback} and to
 * extract the arguments to our interfaces.
 */
public class IdentityCallbacks {
    /**
     * Bundle key for the metric name. The parse methods fill it in when it is absent, so a
     * result's bundle carries the same metric name as the result object.
     */
    static final String KEY_METRIC_NAME = "com.amazon.avod.identity.MetricName";

    private IdentityCallbacks() {
        // Empty
    }

    /**
     * Wrap a registration callback.
     */
    @Nullable
    static Callback wrapRegisterCallback(@Nullable final AuthenticatedCallback callback) {
        // A null callback yields a null wrapper, so callers that pass no callback get no MAP
        // Callback either.
        if (callback == null) {
            return null;
        }

        return new Callback() {
            @Override
            public void onSuccess(final Bundle bundle) {
                processSuccessCallback(bundle);
            }

            @Override
            public void onError(final Bundle bundle) {
                // When the account already exists, onError is called. It is treated as success for consistency.
                if (isCancellationResult(bundle)) {
                    // Cancellation is checked before account-already-exists. Both read the same
                    // error-code key, and a cancelled flow is reported only through onCancel,
                    // never as success or error.
                    callback.onCancel();
                } else if (isAccountAlreadyExistsResult(bundle)) {
                    // The error bundle goes down the success path and gets the
                    // "AccountAlreadyExists" metric name when it carries none. If it has no
                    // directed id, it still ends up as a "MissingDirectedId" error.
                    processSuccessCallback(bundle);
                } else {
                    callback.onError(parseBundleAsError(bundle));
                }
            }


            // Unlike parseBundleAsSuccess, a missing directed id becomes an error result here, not
            // an IllegalArgumentException thrown inside the MAP callback.
            private void processSuccessCallback(final @Nonnull Bundle bundle) {
                final AuthenticatedSuccessResult result = tryParseBundleAsSuccess(bundle);

                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(createErrorResult("MissingDirectedId"));
                }
            }
        };
    }

    /**
     * Wrap a re-enter credentials callback responsible for re-entering
     * the registered credentials (For ex. when the password expires).
     *
     * @param directedId  Directed id of the account whose credentials are being re-entered
     * @param callback    User's callback
     */
    @Nullable
    static Callback wrapReenterCredentialsCallback(@Nonnull final String directedId,
                                                   @Nullable final AuthenticatedCallback callback) {
        // This is checked before the null-callback shortcut, so a null directedId throws even when
        // no callback is given.
        Preconditions.checkNotNull(directedId, "directedId");

        if (callback == null) {
            return null;
        }

        return new Callback() {
            @Override
            public void onSuccess(final Bundle bundle) {
                // The directed id may not come back in the result. Add it if it isn't present.
                if (bundle.getString("com.amazon.dcp.sso.property.account.acctId") == null) {
                    bundle.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
                }

                // The bundle is changed in place. After the fallback above the directed id is
                // never null, so parseBundleAsSuccess cannot throw for a missing id.
                callback.onSuccess(parseBundleAsSuccess(bundle));
            }

            @Override
            public void onError(final Bundle bundle) {
                // A cancelled flow is also reported through onError
                if (isCancellationResult(bundle)) {
                    // This flow has no account-already-exists branch, so every error other than a
                    // cancel goes to onError.
                    callback.onCancel();
                } else {
                    callback.onError(parseBundleAsError(bundle));
                }
            }
        };
    }

    /**
     * Wrap a de-registration callback
     */
    @Nullable
    static Callback wrapDeregisterCallback(@Nullable final UnauthenticatedCallback callback) {
        if (null == callback) {
            return null;
        }

        return new Callback() {
            @Override
            public void onSuccess(final Bundle bundle) {
                // The bundle is ignored because deregistration passes no data to the caller.
                callback.onSuccess();
            }

            @Override
            public void onError(final Bundle bundle) {
                // UnauthenticatedCallback has no onCancel, so a cancelled deregistration also
                // arrives here as an error.
                callback.onError(parseBundleAsError(bundle));
            }
        };
    }

    /**
     * Helper method for forming an AuthenticatedSuccessResult object with the directedId and metricName.
     *
     * @param directedId Required for the directedId member variable in the AuthenticatedSuccessResult object
     * @param metricName Required for the metricName member variable in the AuthenticatedSuccessResult
     * @return the AuthenticatedSuccessResult
     */
    @Nonnull
    public static AuthenticatedSuccessResult createSuccessResult(final @Nonnull String directedId,
                                                                 final @Nonnull String metricName) {
        // The bundle is shaped like a MAP result, so getBundle() holds the same directed id and
        // metric name as the result's fields.
        final Bundle bundle = new Bundle();
        bundle.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
        bundle.putString(KEY_METRIC_NAME, metricName);
        return new AuthenticatedSuccessResult(directedId, metricName, bundle);
    }

    /**
     * Helper method for forming an ErrorResult object with the metricName.
     *
     * @param metricName Required for the metricName member variable in the ErrorResult
     */
    @Nonnull
    public static ErrorResult createErrorResult(@Nonnull final String metricName) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_METRIC_NAME, metricName);
        // No MAP error, SSL code or message is set, so getMapError() and getSslError() return
        // absent Optionals.
        return new ErrorResult(metricName, null, null, null, bundle);
    }

    /**
     * Checks if the given bundle indicates cancellation of DCP flows
     *
     * @return True if cancellation occurred; False otherwise
     */
    private static boolean isCancellationResult(@Nonnull final Bundle bundle) {
        // Cancellation needs both "errorCode" equal to 4 and the MAP code REGISTER_FAILED;
        // REGISTER_FAILED alone is an ordinary error. The containsKey guard matters because
        // Bundle.getInt returns 0 for a missing key.
        return bundle.containsKey("com.amazon.dcp.sso.ErrorCode")
                && bundle.getInt(AccountManager.KEY_ERROR_CODE) == AccountManager.ERROR_CODE_CANCELED
                && bundle.getInt("com.amazon.dcp.sso.ErrorCode")== MAPAccountManager.RegistrationError.REGISTER_FAILED.value();
    }

    /**
     * Checks if the given bundle indicates account already exists in the keychain
     *
     * @return True if account already exisits; False otherwise
     */
    private static boolean isAccountAlreadyExistsResult(@Nonnull final Bundle bundle) {
        // Without the containsKey check, a bundle with no code would be compared as 0.
        return bundle.containsKey("com.amazon.dcp.sso.ErrorCode")
                && bundle.getInt("com.amazon.dcp.sso.ErrorCode")
                == MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS.value();
    }

    /**
     * Attempts to create a success result from the given Bundle.
     *
     * @param bundle A Bundle of result data
     * @return The success result
     * @throws IllegalArgumentException If the success result cannot be created
     */
    @Nonnull
    public static AuthenticatedSuccessResult parseBundleAsSuccess(@Nonnull final Bundle bundle) {
        // Throws IllegalArgumentException when the bundle has no account id.
        final AuthenticatedSuccessResult result = tryParseBundleAsSuccess(bundle);
        Preconditions.checkArgument(result != null, "Couldn't parse bundle into success result");
        return result;
    }

    /**
     * Attempts to create a success result from the given Bundle, returning a nullable result.
     *
     * @param bundle A Bundle of result data
     * @return The success result; null if the success result was unparsable
     * @throws NullPointerException If {@code bundle} is {@code null}
     */
    @Nullable
    private static AuthenticatedSuccessResult tryParseBundleAsSuccess(@Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle");

        final String directedId = bundle.getString("com.amazon.dcp.sso.property.account.acctId");
        // Without the account id no success result can be built. Callers decide whether that
        // becomes an error result or an exception.
        if (null == directedId) {
            return null;
        }
        String metricName = bundle.getString(KEY_METRIC_NAME);
        if (null == metricName) {
            // A metric name is derived only when the bundle has none. It is written back so the
            // bundle and getMetricName() agree. Account-already-exists error bundles treated as
            // success get "AccountAlreadyExists".
            metricName = isAccountAlreadyExistsResult(bundle) ? "AccountAlreadyExists"
                                                              : "Success";
            bundle.putString(KEY_METRIC_NAME, metricName);
        }
        return new AuthenticatedSuccessResult(directedId, metricName, bundle);
    }

    /**
     * Attempts to create an error result from the given Bundle.
     * @throws NullPointerException If {@code bundle} is {@code null}
     */
    @Nonnull
    public static ErrorResult parseBundleAsError(@Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle");

        // Read as Integer, so an absent code stays null rather than 0. fromValue is given null as
        // its fallback, so a code RegistrationError doesn't list leaves mapError null but keeps
        // the raw number for the metric name.
        final Integer mapErrorCode = getIntegerOrNull(bundle, "com.amazon.dcp.sso.ErrorCode");
        final MAPAccountManager.RegistrationError mapError =
                null != mapErrorCode ? MAPAccountManager.RegistrationError.fromValue(mapErrorCode, null) : null;
        final String errorMessage = bundle.getString("com.amazon.dcp.sso.ErrorMessage");
        final Integer sslError = getIntegerOrNull(bundle, "com.amazon.identity.WebViewSSLErrorCode");
        // An existing metric name, such as one set by createErrorResult, wins. Only a missing name
        // is computed and written back.
        String metricName = bundle.getString(KEY_METRIC_NAME);
        if (null == metricName) {
            metricName = calculateErrorMetricName(mapErrorCode, mapError, sslError);
            bundle.putString(KEY_METRIC_NAME, metricName);
        }
        return new ErrorResult(metricName, mapError, sslError, errorMessage, bundle);
    }

    @Nullable
    private static Integer getIntegerOrNull(@Nonnull final Bundle bundle, @Nonnull final String key) {
        // Bundle.getInt returns 0 for a missing key; containsKey is what tells "absent" apart from
        // a real 0.
        return bundle.containsKey(key) ? bundle.getInt(key) : null;
    }

    /**
     * Calculate the correct metric name string based on the provided differentiators
     *
     * @param mapErrorCode ErrorCode returned by MAP callback for
     *                     unknown errorCodes from MAP
     * @param mapError Known registration error returned in ErrorCode
     * @param sslError Error code for the associated SSL error, for website-related errors
     */
    @Nonnull
    private static String calculateErrorMetricName(@Nullable final Integer mapErrorCode,
                                                   @Nullable final MAPAccountManager.RegistrationError mapError,
                                                   @Nullable final Integer sslError) {
        // Precedence is SSL code, then known MAP error name, then raw MAP code, then the fallback.
        // For example, sslError 3 gives "Map-SslErrorCode-3" whatever the MAP code is. A MAP code
        // RegistrationError doesn't recognise, say 999, with no SSL code gives
        // "Map-ErrorCode-999".
        if (null != sslError) { // differentiate based on the sslError
            return "Map-SslErrorCode-" + sslError.toString();
        } else if (null != mapError) { // differentiate based on known ErrorCode
            return mapError.name();
        } else if (null != mapErrorCode) { // differentiate based on errorCode for unknown MAP errors
            return "Map-ErrorCode-" + mapErrorCode.toString();
        }
        return "Map-UnknownError";
    }

    /**
     * Wraps the Code Based Linking callback into a Callback that is used by MAP SSO API. And internally calls
     * Code Based Linking callback onSuccess or onError methods appropriately.
     *
     * @param linkCodeCallback Code Based Linking callback
     * @throws NullPointerException if {@code linkCodeCallback} is null
     */
    @Nonnull
    static Callback wrapLinkCodeCallback(@Nonnull final LinkCodeCallback linkCodeCallback) {
        // Unlike the other wrappers, a null callback is rejected here instead of producing a null
        // Callback.
        Preconditions.checkNotNull(linkCodeCallback, "linkCodeCallback");

        return new Callback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Missing keys give a null link code and an expiry of 0, since Bundle.getLong
                // defaults to 0. The expiry is stored as the time-to-live in milliseconds.
                final LinkCodeResult result = new LinkCodeResult(bundle.getString(
                        "pre_authorized_link_code"), bundle.getLong("link_code_expiry"));
                linkCodeCallback.onSuccess(result);
            }

            @Override
            public void onError(Bundle bundle) {
                // A missing error code reads as 0 here; there is no containsKey guard as in
                // parseBundleAsError.
                final LinkCodeError error = new LinkCodeError(
                        bundle.getInt("com.amazon.dcp.sso.ErrorCode"), bundle.getString("com.amazon.dcp.sso.ErrorMessage"));
                linkCodeCallback.onError(error);
            }
        };
    }

    /**
     * Code Based Linking callback interface to signal success or error based on the link code API call. This interface
     * is used only for Code Based Linking
     */
    public static interface LinkCodeCallback {
        /**
         * Propagates the success link code result to the caller
         */
        void onSuccess(@Nonnull final LinkCodeResult result);


        /**
         * Propagates the error result to the caller
         */
        void onError(@Nonnull final LinkCodeError error);
    }

    /**
     * Object to represent the success result of requesting a link code
     */
    public static class LinkCodeResult {
        private final String mPreAuthorizedLinkCode;
        private final long mTimeToLiveMs;

        /**
         * Constructor for LinkCodeResult bundle
         *
         * @param preAuthorizedLinkCode pre authorized link code
         * @param timeToLiveMs time to live for the pre auth link code in milli seconds
         */
        public LinkCodeResult(final @Nullable String preAuthorizedLinkCode,
                              final long timeToLiveMs) {
            mPreAuthorizedLinkCode = preAuthorizedLinkCode;
            mTimeToLiveMs = timeToLiveMs;
        }

        @Nullable
        public String getPreAuthorizedLinkCode() {
            return mPreAuthorizedLinkCode;
        }

        public long getTimeToLiveMs() {
            return mTimeToLiveMs;
        }
    }

    /**
     * Object to represent the error result of requesting a link code
     */
    public static class LinkCodeError {
        private final int mErrorCode;
        private final String mMessage;

        /**
         * Constructor for LinkCodeError bundle
         *
         * @param errorCode MAP supplied error code
         * @param message MAP supplied error message
         */
        public LinkCodeError(final int errorCode, @Nullable final String message) {
            mErrorCode = errorCode;
            mMessage = message;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        @Nullable
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Callback interface to signal success or error based on calls like register, re-enter credentials
     */
    public static interface AuthenticatedCallback {
        /**
         * Propagates the success result to the caller
         */
        void onSuccess(@Nonnull final AuthenticatedSuccessResult successResult);

        /**
         * Propagates the error result to the caller
         */
        void onError(@Nonnull final ErrorResult errorResult);

        /**
         * Propagates the cancellation to the caller
         */
        void onCancel();
    }

    /**
     * Callback interface to signal success or error based on calls like Deregister
     */
    public static interface UnauthenticatedCallback {
        /**
         * Propagates the success result to the caller
         */
        void onSuccess();

        /**
         * Propagates the error result to the caller
         */
        void onError(@Nonnull final ErrorResult errorResult);
    }

    /**
     * Success token for DCP register, re-enter credentials operations and also when already registered
     */
    public static class AuthenticatedSuccessResult {
        private final String mDirectedId;
        private final String mMetricName;
        private final Bundle mBundle;

        /**
         * All three values are required, and a null throws NullPointerException. Instances come
         * from createSuccessResult or bundle parsing.
         */
        AuthenticatedSuccessResult(@Nonnull final String directedId, @Nonnull final String metricName, @Nonnull final Bundle bundle) {
            mDirectedId = Preconditions.checkNotNull(directedId, "directedId");
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
            mBundle = Preconditions.checkNotNull(bundle, "bundle");
        }

        @Nonnull
        public String getDirectedId() {
            return mDirectedId;
        }

        @Nonnull
        public String getMetricName() {
            return mMetricName;
        }

        @Nonnull
        public Bundle getBundle() {
            return mBundle;
        }

        @Override
        public String toString() {
            // The directed id is masked, and the bundle is left out of the string.
            return MoreObjects.toStringHelper(this.getClass())
                    .add("directedId", DLog.maskString(mDirectedId))
                    .add("metricName", mMetricName)
                    .toString();
        }
    }

    /**
     * Error Token for DCP operations
     */
    public static class ErrorResult {
        private final String mMetricName;
        private final Optional<MAPAccountManager.RegistrationError> mMapError;
        private final Optional<Integer> mSslError;
        private final Optional<String> mErrorMessage;
        private final Bundle mBundle;


        ErrorResult(@Nonnull final String metricName,
                    @Nullable final MAPAccountManager.RegistrationError mapError,
                    @Nullable final Integer sslError,
                    @Nullable final String errorMessage,
                    @Nonnull final Bundle bundle) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
            // These Optionals are never null; null inputs become Optional.absent().
            mMapError = Optional.fromNullable(mapError);
            mSslError = Optional.fromNullable(sslError);
            mErrorMessage = Optional.fromNullable(errorMessage);
            mBundle = Preconditions.checkNotNull(bundle, "bundle");
        }

        /**
         * @return The metric name for the error to report to device metrics. Never null.
         */
        @Nonnull
        public String getMetricName() {
            return mMetricName;
        }

        @Nonnull
        public Optional<MAPAccountManager.RegistrationError> getMapError() {
            return mMapError;
        }

        @Nullable
        public Optional<Integer> getSslError() {
            return mSslError;
        }

        /**
         * @return The raw bundle data for the error. Never null.
         */
        @Nonnull
        public Bundle getBundle() {
            return mBundle;
        }

        @Override
        public String toString() {
            // The bundle is not included; only the parsed fields are printed.
            return MoreObjects.toStringHelper(this.getClass())
                    .add("metricName", mMetricName)
                    .add("mapError", mMapError)
                    .add("sslError", mSslError)
                    .add("errorMessage", mErrorMessage)
                    .toString();
        }
    }
}
