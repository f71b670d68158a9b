package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A fragment of a stream could not be read or parsed; the cause is the media error behind it, whose content error
 * code this exception carries (CDN_ERROR for other media errors). It is a {@link ContentException} because the
 * fragment tasks that throw it, and the error events that report it, deal in content exceptions.
 */
public class CorruptDataStreamException extends ContentException {
    private static final long serialVersionUID = 1L;

    private final transient SmoothStreamingURI mUri;
    private final String mManifestUrl;

    public CorruptDataStreamException(@Nullable final String message, @Nonnull final MediaException cause,
            @Nonnull final SmoothStreamingURI uri, @Nullable final String manifestUrl) {
        super(Preconditions.checkNotNull(cause, "cause") instanceof ContentException
                ? ((ContentException) cause).getErrorCode() : ContentError.CDN_ERROR, message, cause);
        mUri = Preconditions.checkNotNull(uri, "uri");
        mManifestUrl = manifestUrl;
    }

    @Override
    @Nonnull
    public synchronized MediaException getCause() {
        return (MediaException) super.getCause();
    }

    @Nonnull
    public SmoothStreamingURI getURI() {
        return mUri;
    }

    @Nullable
    public String getManifestUrl() {
        return mManifestUrl;
    }
}
