package com.amazon.avod.sdk.purchasing;

import com.amazon.avod.sdk.internal.ArgUtils;

import javax.annotation.Nonnull;

/**
 * Abstract class representing a response from which we can pull information for a user message display.
 */
abstract class DisplayableResponse {

    private final String mTitle;
    private final String mMessage;

    /**
     * Package-private, so only subclasses in this package can be built. Title and message are both
     * checked by ArgUtils.verifyNotNull before being stored.
     */
    DisplayableResponse(@Nonnull final String title, @Nonnull final String message) {
        mTitle = ArgUtils.verifyNotNull(title, "title");
        mMessage = ArgUtils.verifyNotNull(message, "message");
    }

    /** The title of the response intended for the user */
    public String getTitle() {
        return mTitle;
    }

    /** The message of the response intended for the user */
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // Uses the runtime subclass name, e.g. "OutOfBandNotification{title=T, message=M}".
        return String.format("%s{title=%s, message=%s}", getClass().getSimpleName(), mTitle, mMessage);
    }
}
