/*
 * Carries a title and message for a user-facing notification; the shared base constructor rejects
 * null for either.
 */
package com.amazon.avod.sdk.purchasing;

import javax.annotation.Nonnull;

/**
 * Use for out-of-band notifications.
 */
public class OutOfBandNotification extends DisplayableResponse {
    public OutOfBandNotification(@Nonnull final String title, @Nonnull final String message) {
        super(title, message);
    }
}
