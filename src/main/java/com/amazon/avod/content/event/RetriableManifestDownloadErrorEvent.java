package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * A retriable manifest download failure (a malformed or stale manifest) that may restart the
 * session; it also carries when the last manifest download succeeded.
 */
public class RetriableManifestDownloadErrorEvent extends RetriableContentEventError {
    private final long mLastSuccessfulManifestDownloadTimeNanos;

    public RetriableManifestDownloadErrorEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentException exception, final int retryCount, final long elapsedNanos,
            final long lastSuccessfulManifestDownloadTimeNanos) {
        super(content, sessionType, exception, null, null, retryCount, null, elapsedNanos);
        mLastSuccessfulManifestDownloadTimeNanos = lastSuccessfulManifestDownloadTimeNanos;
    }

    @Override
    public String toString() {
        return String.format("%s{retryCount=%d, elapsedNanos=%d, lastSuccessfulManifestDownloadTimeNanos=%d}",
                getClass().getSimpleName(), getRetryCount(), getElapsedNanos(), mLastSuccessfulManifestDownloadTimeNanos);
    }
}
