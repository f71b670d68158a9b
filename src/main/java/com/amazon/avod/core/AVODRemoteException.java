package com.amazon.avod.core;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * General exception for AmazonVideo errors that are returned from a remote call.
 *
 * These exceptions should wrap whatever lower level exception caused the issue, but provide
 * more diagnostic information to higher level components.
 */
public class AVODRemoteException extends Exception implements MetricParameterException {
    private static final long serialVersionUID = 1L;
    private static final String BODY = "body";
    private static final String ERROR_CODE = "code";
    private static final String MESSAGE = "message";
    public static final String UNKNOWN_ERROR_CODE = "Unknown";

    private final JSONObject mErrorBody;
    private final URL mUrl;

    /**
     * Primarily used for cases where we just want to throw an exception with a message
     * that originated locally from our code, but may be triggered by a local exception
     * @param message Details describing the conditions of the exception
     */
    public AVODRemoteException(final String message, final Throwable cause) {
        // Just delegate
        this(null, message, null, cause);
    }

    /**
     * @param url Url of request that caused the exception, if available
     * @param message Details describing the conditions of the exception
     */
    public AVODRemoteException(@Nullable final URL url, final String message, @Nullable final JSONObject errorBody,
                               final Throwable cause) {
        super(message, cause);
        mErrorBody = errorBody;
        mUrl = url;
    }

    /**
     * @param jsonObject JSONObject representing the underlying message and error response that
     * caused the exception
     */
    public AVODRemoteException(final JSONObject jsonObject) {
        this.mErrorBody = jsonObject;
        this.mUrl = null;
    }

    @Nonnull
    public String getErrorCode() {
        // The code is read from message.body.code. Any missing level or an empty code gives
        // UNKNOWN_ERROR_CODE. For example, {"message":{"body":{"code":"X1"}}} returns "X1".
        if (mErrorBody != null) {
            final JSONObject message = mErrorBody.optJSONObject(MESSAGE);
            if (message != null) {
                final JSONObject body = message.optJSONObject(BODY);
                if (body != null) {
                    final String code = body.optString(ERROR_CODE);
                    if (!Strings.isNullOrEmpty(code)) {
                        return code;
                    }
                }
            }
        }
        return UNKNOWN_ERROR_CODE;
    }

    @Override
    public String getMessage() {
        // Whenever a body exists, its message field replaces the constructor message. This holds
        // even if that field is absent, in which case optString yields an empty string.
        if (mErrorBody != null) {
            return DLog.sanitize_avod_message(mErrorBody.optString(MESSAGE));
        }
        return super.getMessage();
    }

    @Override
    public String toString() {
        final String message = getMessage();
        return String.format("%s : %s : %s", getClass().getName(), getErrorCode(),
                message == null ? "" : message);
    }

    /**
     * @return the Url of request that caused the failure, if available
     */
    @Nullable
    public URL getUrl() {
        return mUrl;
    }

    /**
     * @return the JSONObject body of the http response
     */
    @Nullable
    public JSONObject getErrorBody() {
        return mErrorBody;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // When there is a cause, only its simple class name is reported, never the error code.
        if (getCause() != null) {
            return getCause().getClass().getSimpleName();
        } else {
            //error code should satisfy metric parameter formatting requirements
            final String sanitizedErrorCode = getErrorCode().replaceAll("[^A-Za-z0-9.\\-]", "");
            return "ErrorCode-" + sanitizedErrorCode.substring(0, Math.min(sanitizedErrorCode.length(), 35));
        }
    }
}
