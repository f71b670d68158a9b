/*
 * Carries a failed licence acquisition's notes, error message and optional CDN URL, and prints all
 * three on one line through toString. The two strings are checked for null when the event is
 * built; the URL is not.
 */
package com.amazon.avod.drm.event;

import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a licence acquisition fails.
 */
public class LicenseAcquisitionErrorEvent {
    private final String mNotes;
    private final String mErrorMessage;
    private final URL mCdnUrl;

    /**
     * @param cdnUrl the CDN the content was streamed from, or null
     */
    public LicenseAcquisitionErrorEvent(@Nonnull final String notes, @Nonnull final String errorMessage,
            @Nullable final URL cdnUrl) {
        mNotes = Preconditions.checkNotNull(notes, "notes");
        mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
        // A null URL is kept as it is, and toString prints it as "null".
        mCdnUrl = cdnUrl;
    }

    @Override
    public String toString() {
        return String.format("LicenseAcquisitionErrorEvent[notes=%s, error=%s, cdn=%s]", mNotes, mErrorMessage, mCdnUrl);
    }
}
