package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.util.DLog;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Exception thrown during handling requests to the GetPlaybackResources endpoint.
 */

public class GetPlaybackResourcesException extends AVODRemoteException  {

    private static final String MESSAGE = "message";
    private static final String TYPE = "type";
    private static final String ERROR_CODE = "errorCode";
    private static final String UNKNOWN_ERROR_TYPE = "Unknown";
    private static final String UNKNOWN_ERROR_CODE = "Unknown";

    /**
     * Null when built from message and cause, or when the four-argument constructor gets a null
     * error.
     */
    private final JSONObject mError;

    /**
     * Create an exception with a specified message and cause.
     *
     * @param message The source or description of the error.
     * @param cause The inciting exception in the call stack.
     */
    public GetPlaybackResourcesException(final String message, final Throwable cause) {
        super(message, cause);
        mError = null;
    }

    /**
     * Create an exception based on an error reported by GetPlaybackResources.
     *
     * @param error The error object as returned by the PlaybackResources service handler.
     */
    public GetPlaybackResourcesException(final JSONObject error) {
        super(error);
        mError = error;
    }

    /**
     * Create an exception for an error in a GetPlaybackResources request.
     *
     * @param url The request URL
     * @param message The message to report
     * @param error The error object
     * @param cause The cause of the service exception
     */
    public GetPlaybackResourcesException(@Nullable final URL url,
                                         final String message,
                                         @Nullable final JSONObject error,
                                         final Throwable cause) {
        super(url, message, error, cause);
        mError = error;
    }

    @Nonnull
    @Override
    public String getErrorCode() {
        // "Unknown" is returned when there is no error object; otherwise optString supplies the
        // code.
        final String errorCode = mError != null ? mError.optString(ERROR_CODE) : null;
        return errorCode != null ? errorCode : UNKNOWN_ERROR_CODE;
    }

    /**
     * @return error message provided by the service, baseline exception message if that is not available
     */
    @Override
    public String getMessage() {
        // With an error object, its message field wins over the superclass message and is passed
        // through DLog.sanitize_avod_message.
        return mError != null ? DLog.sanitize_avod_message(mError.optString(MESSAGE)) : super.getMessage();
    }

    /**
     * @return The type of the error returned by the service, or {@link #UNKNOWN_ERROR_TYPE}
     * if there is no error object.
     */
    @Nonnull
    public String getType() {
        // "Unknown" is returned only when there is no error object; otherwise the type field is
        // read with optString.
        return mError != null ? mError.optString(TYPE) : UNKNOWN_ERROR_TYPE;
    }

}
