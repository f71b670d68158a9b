package com.amazon.avod.net;

import com.amazon.avod.core.AVODRemoteException;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of the JSON envelope the video services answer with:
 * {@code {"message": {"statusCode": "SUCCESS", "body": {...}}}}. An envelope whose status code is
 * "ERROR" is thrown as an {@link AVODRemoteException} (its code is message.body.code); otherwise the
 * body is handed to {@link #parseJsonBody(JSONObject)}.
 *
 * @param <T> the model the body is parsed into
 */
public abstract class ATVJsonServiceResponseParser<T> implements ATVServiceResponseParser<T> {
    static final String MESSAGE = "message";
    static final String STATUS_CODE = "statusCode";
    static final String BODY = "body";
    static final String ERROR_STATUS = "ERROR";

    @Override
    public T parseResponse(final String serviceResponse) throws AVODRemoteException {
        try {
            final JSONObject root = new JSONObject(serviceResponse);
            checkForError(root);
            final JSONObject message = root.optJSONObject(MESSAGE);
            return parseJsonBody(message == null ? null : message.optJSONObject(BODY));
        } catch (final JSONException e) {
            throw new AVODRemoteException(String.format("Unable to parse JSON response: %s", e.getMessage()), e);
        }
    }

    /**
     * Throws when the envelope reports an error.
     */
    static void checkForError(final JSONObject root) throws AVODRemoteException {
        final JSONObject message = root.optJSONObject(MESSAGE);
        if (message != null && ERROR_STATUS.equalsIgnoreCase(message.optString(STATUS_CODE))) {
            throw new AVODRemoteException(root);
        }
    }

    /**
     * @param body the message body of a successful response, or null if it has none.
     */
    protected abstract T parseJsonBody(@Nullable JSONObject body) throws JSONException;
}
