/*
 * Immutable outcome of one plugin action: a success flag and a message that is never null.
 */
package com.amazon.avod.media.download.plugin.action;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The outcome of one plugin action: success or failure, with a message saying what happened.
 */
public class ContentPluginActionResult {
    private final boolean mIsSuccess;
    private final String mMessage;

    public ContentPluginActionResult(final boolean isSuccess, @Nonnull final String message) {
        mIsSuccess = isSuccess;
        // A null message fails here at construction, so getMessage and toString never see null.
        mMessage = Preconditions.checkNotNull(message, "message");
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    @Nonnull
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // For example, a successful action with message "done" prints as
        // "ContentPluginActionResult(success=true, done)".
        return String.format("ContentPluginActionResult(success=%s, %s)", mIsSuccess, mMessage);
    }
}
