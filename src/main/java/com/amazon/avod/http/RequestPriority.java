package com.amazon.avod.http;

import javax.annotation.Nonnull;

/**
 * How urgent a service request is; sent to the service in the x-request-priority header.
 */
public enum RequestPriority {
    CRITICAL("Critical"),
    BACKGROUND("Background"),
    NOTIFICATION("Notification");

    private final String mPriorityString;

    RequestPriority(@Nonnull final String priorityString) {
        mPriorityString = priorityString;
    }

    @Nonnull
    public String getPriorityString() {
        return mPriorityString;
    }
}
