/*
 * Turns what a download failed with into a ContentException. The checks run in a fixed order, and
 * the first one that matches wins: an existing ContentException, then no data connection, then
 * network and timeout failures, then bad CDN answers. Anything else gets the caller's fallback
 * error. The fragment and manifest entry points differ only in that fallback.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns what a manifest or fragment download failed with into the {@link ContentException} the session reports:
 * no data connection, network and timeout failures, bad CDN answers, or (for a manifest that downloaded but did not
 * parse) a malformed manifest.
 */
public class SmoothStreamingDownloadExceptionUtils {
    @Nonnull
    public ContentException translateExceptionForFragment(@Nonnull final Exception exception,
                                                          @Nullable final String debugMessage,
                                                          @Nullable final DownloadStatistics statistics) {
        return translate(exception, debugMessage, ContentError.CDN_ERROR);
    }

    @Nonnull
    public ContentException translateExceptionForManifest(@Nonnull final Exception exception,
                                                          @Nullable final String debugMessage,
                                                          @Nullable final DownloadStatistics statistics) {
        return translate(exception, debugMessage, ContentError.MALFORMED_MANIFEST);
    }

    @Nonnull
    private static ContentException translate(@Nonnull final Exception exception, @Nullable final String debugMessage,
                                              @Nonnull final ContentError otherError) {
        // An exception that is already a ContentException is returned as is, so it keeps its
        // original error code and message.
        if (exception instanceof ContentException) {
            return (ContentException) exception;
        }
        final ContentError error;
        // This check comes before the network checks, so the exception counts as an unavailable
        // connection even if it also matches one of the later types.
        if (exception instanceof NoDataConnectionException) {
            error = ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR;
        } else if (exception instanceof NetworkIOException || exception instanceof TimeoutException
                || exception instanceof IOException) {
            // Timeouts land here as well as any IOException that the earlier check did not match.
            error = ContentError.NETWORK_ERROR;
        } else if (exception instanceof NetworkResponseException || exception instanceof InvalidCDNResponseException) {
            error = ContentError.CDN_ERROR;
        } else {
            // The fallback is CDN_ERROR for fragments and MALFORMED_MANIFEST for manifests. For
            // example, a manifest that downloaded but failed to parse ends up here.
            error = otherError;
        }
        // The two parts are joined with no separator. For example, "fragment 12: " followed by
        // "read timed out" gives "fragment 12: read timed out".
        final String message = debugMessage == null ? exception.getMessage() : debugMessage + exception.getMessage();
        return new ContentException(error, message, exception);
    }
}
