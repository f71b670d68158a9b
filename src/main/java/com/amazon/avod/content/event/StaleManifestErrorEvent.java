/*
 * Reports that live manifest refreshes stopped advancing: it keeps the required exception, how
 * many stale manifests arrived in a row and the elapsed time in nanoseconds. It extends
 * ContentEventBase directly rather than ContentEventErrorBase, so it carries no retry flag, URL,
 * fragment or headers.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posted when live manifest refreshes keep returning a manifest that does not move on.
 */
public class StaleManifestErrorEvent extends ContentEventBase {
    private final ContentException mException;
    private final int mConsecutiveStaleManifestCount;
    private final long mElapsedTimeInNanos;

    public StaleManifestErrorEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentException exception, final int consecutiveStaleManifestCount, final long elapsedTimeInNanos) {
        super(content, sessionType);
        mException = Preconditions.checkNotNull(exception, "exception");
        // Both numbers are stored as given, with no range check.
        mConsecutiveStaleManifestCount = consecutiveStaleManifestCount;
        mElapsedTimeInNanos = elapsedTimeInNanos;
    }

    @Nonnull
    public ContentException getException() {
        return mException;
    }

    public int getConsecutiveStaleManifestCount() {
        return mConsecutiveStaleManifestCount;
    }

    public long getElapsedTimeInNanos() {
        return mElapsedTimeInNanos;
    }
}
