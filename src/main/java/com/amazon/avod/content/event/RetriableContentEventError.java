/*
 * Reports a failure the session will retry, adding the retry count and elapsed nanoseconds to the
 * exception, URL, fragment and headers of its base. Three constructors chain down to the full one:
 * the shortest sets URL, fragment and headers to null, and the seven-argument one sets the elapsed
 * time to zero. isRetriable always returns true.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.google.common.base.Preconditions;
import java.util.List;
import java.util.Map;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An error the content session recovers from by trying again; tells how many tries failed and how long they took.
 */
public class RetriableContentEventError extends ContentEventErrorBase {
    /**
     * Stored as given, without a range check.
     */
    private final int mRetryCount;
    private final long mElapsedNanos;

    public RetriableContentEventError(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType, @Nonnull final ContentException exception, @Nullable final ContentUrl url, @Nullable final SmoothStreamingURI smoothStreamingUri, final int retryCount, @Nullable final Map<String, List<String>> headers, final long elapsedNanos) {
        super(content, sessionType, exception, url, smoothStreamingUri, headers);
        mRetryCount = retryCount;
        mElapsedNanos = elapsedNanos;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public long getElapsedNanos() {
        return mElapsedNanos;
    }

    /**
     * For errors tied to no URL, fragment or headers: passes null for all three and, through the
     * next constructor, zero elapsed time; e.g. a retryCount of 2 gives an event whose
     * getRetryCount is 2 and getElapsedNanos is 0.
     */
    public RetriableContentEventError(final PlayableContent content, final ContentSessionType sessionType,
                                      final ContentException exception, final int retryCount) {
        this(content, sessionType, exception, null, null, retryCount, null);
    }

    public RetriableContentEventError(final PlayableContent content, final ContentSessionType sessionType,
                                      final ContentException exception, @Nullable final ContentUrl url,
                                      @Nullable final SmoothStreamingURI smoothStreamingUri, final int retryCount,
                                      @Nullable final Map<String, List<String>> headers) {
        this(content, sessionType, exception, url, smoothStreamingUri, retryCount, headers, 0L);
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}
