package com.amazon.avod.qos.reporter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The text of a notification shown to the user, reported with the notification's interface event.
 */
public class NotificationDescription {
    private final String mText;

    public NotificationDescription(@Nonnull final String text) {
        mText = Preconditions.checkNotNull(text, "text");
    }

    @Nonnull
    public String getText() {
        return mText;
    }
}
