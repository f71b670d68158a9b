/*
 * Carries the failed operation's content exception together with the optional content URL,
 * fragment URI and raw response headers, on top of the content and session type of its base. The
 * exception is required; the other three may be null when the failure did not involve them.
 * Subclasses decide isRetriable, and getErrorCode reads the code straight from the stored
 * exception rather than keeping its own copy.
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
 * An error a content session ran into, with the URL, fragment and response headers involved when known.
 */
public abstract class ContentEventErrorBase extends ContentEventBase {
    @Nonnull private final ContentException mException;
    @Nullable private final ContentUrl mUrl;
    @Nullable private final SmoothStreamingURI mSmoothStreamingUri;
    /**
     * Maps each header name to every value received for it; stored as passed in, not copied, and
     * may be null.
     */
    @Nullable private final Map<String, List<String>> mUnformattedHeaders;

    public ContentEventErrorBase(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType, @Nonnull final ContentException exception, @Nullable final ContentUrl url, @Nullable final SmoothStreamingURI smoothStreamingUri, @Nullable final Map<String, List<String>> unformattedHeaders) {
        super(content, sessionType);
        mException = Preconditions.checkNotNull(exception, "exception");
        mUrl = url;
        mSmoothStreamingUri = smoothStreamingUri;
        mUnformattedHeaders = unformattedHeaders;
    }

    @Nonnull
    public ContentException getException() {
        return mException;
    }

    @Nullable
    public ContentUrl getUrl() {
        return mUrl;
    }

    @Nullable
    public SmoothStreamingURI getSmoothStreamingUri() {
        return mSmoothStreamingUri;
    }

    @Nullable
    public Map<String, List<String>> getUnformattedHeaders() {
        return mUnformattedHeaders;
    }

    @Nonnull
    public ContentException.ContentError getErrorCode() {
        return mException.getErrorCode();
    }

    /**
     * Each subclass answers this for its whole type rather than per instance.
     */
    public abstract boolean isRetriable();
}
