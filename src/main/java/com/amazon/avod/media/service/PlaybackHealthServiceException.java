package com.amazon.avod.media.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * A {@link PlaybackHealthServiceException} wraps the exception thrown by PlaybackHealthServiceController.
 */
public class PlaybackHealthServiceException extends AVODRemoteException {

    /**
     * Unknown error code
     */
    private static final String UNKNOWN_ERROR_CODE = "Unknown";

    /**
     * Message string
     */
    private static final String MESSAGE = "message";

    /**
     * Error code string
     */
    private static final String ERROR_CODE = "errorCode";

    /**
     * Holds a {@link JSONObject} representation of an exception,
     * with an "errorCode" and a "message" field.
     */
    private final JSONObject mError;

    /**
     * Error code and message are read later from this JSON object, through getErrorCode and
     * getMessage.
     */
    public PlaybackHealthServiceException(final JSONObject error) {
        super(error);
        this.mError = error;
    }

    /**
     * Creates a PlaybackHealthServiceException with the given message.
     */
    public PlaybackHealthServiceException(String message) {
        // Without a JSON error, getErrorCode returns "Unknown" and getMessage returns this
        // message.
        this(message, null);
    }

    public PlaybackHealthServiceException(final String message, final Throwable throwable) {
        super(message, throwable);
        this.mError = null;
    }

    @Nonnull
    @Override
    public String getErrorCode() {
        // If the JSON lacks an errorCode key, optString yields an empty string, not "Unknown".
        return (this.mError != null) ? this.mError.optString(ERROR_CODE) : UNKNOWN_ERROR_CODE;
    }

    @Override
    public String getMessage() {
        // A JSON message is passed through DLog.sanitize_avod_message. A plain message is returned
        // as the superclass holds it.
        return (this.mError != null) ? DLog.sanitize_avod_message(this.mError.optString(MESSAGE)) : super.getMessage();
    }
}
