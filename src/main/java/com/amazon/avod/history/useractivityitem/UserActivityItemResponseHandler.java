/*
 * Turns an HTTP response into an optional launcher item builder. A missing body throws
 * MissingResponseBodyException; otherwise the body bytes, request and headers go to the
 * object-mapper parser, and an IOException from parsing becomes an absent result.
 */
package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handles parsing the for_you call Resource into {@link LauncherItem}.
 */
class UserActivityItemResponseHandler implements HttpResponse.Handler<Optional<LauncherItem.Builder>> {

    private final UserActivityItemObjectMapperParser mDownloadActionObjectParser;

    /**
     * Construct with default {@link UserActivityItemObjectMapperParser}.
     */
    public UserActivityItemResponseHandler() {
        this(new UserActivityItemObjectMapperParser());
    }

    /**
     * Constructor for custom {@link UserActivityItemObjectMapperParser}.
     *
     * @param downloadActionObjectParser custom parser class.
     */
    UserActivityItemResponseHandler(@Nonnull final UserActivityItemObjectMapperParser downloadActionObjectParser) {
        // The parser is required, so a null one fails at construction rather than on the first
        // response.
        mDownloadActionObjectParser = Preconditions.checkNotNull(downloadActionObjectParser, "downloadActionObjectMapperParser");
    }

    @Override
    @Nonnull
    public Optional<LauncherItem.Builder> process(@Nonnull final HttpResponse<Optional<LauncherItem.Builder>> response)
            throws MissingResponseBodyException {
        Preconditions.checkNotNull(response, "response");

        final byte[] responseBody = response.getBody();
        // A null body is raised to the caller as an error, unlike a parse failure, which is
        // reported quietly as absent.
        if (responseBody == null) {
            throw new MissingResponseBodyException("No response body");
        }
        try {
            return mDownloadActionObjectParser.parse(response.getRequest(), response.getHeaders(), responseBody);
        } catch (final IOException e) {
            // Unreadable JSON gives absent instead of propagating, the same result the parser
            // returns for a response with no resource.
            return Optional.absent();
        }
    }
}
