package com.amazon.avod.service.downloadaction;

import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handler which implements parsing the JSON response from the DownloadAction service.
 */
class DownloadActionResponseHandler implements HttpResponse.Handler<DownloadActions> {
    /**
     * This parser is tied to the title ID given at construction, so a handler serves a single
     * title.
     */
    private final DownloadActionObjectMapperParser mDownloadActionObjectParser;

    /**
     * Constructs an {@link DownloadActionResponseHandler}.
     *
     * @param titleId The ID of the asset to get a DownloadAction for
     *
     * @throws NullPointerException if titleId is null.
     */
    public DownloadActionResponseHandler(@Nonnull final String titleId) {
        this(new DownloadActionObjectMapperParser(titleId));
    }

    /**
     * Creates an {@link DownloadActionResponseHandler} with the given dependencies.
     */
    DownloadActionResponseHandler(@Nonnull final DownloadActionObjectMapperParser downloadActionObjectMapperParser) {
        mDownloadActionObjectParser = Preconditions.checkNotNull(downloadActionObjectMapperParser, "downloadActionObjectMapperParser");
    }

    @Override
    @Nonnull
    public DownloadActions process(@Nonnull final HttpResponse<DownloadActions> response) throws MissingResponseBodyException {
        Preconditions.checkNotNull(response, "response");

        DownloadActions parsedResponse;

        final byte[] body = response.getBody();
        // Fail fast on a missing body instead of passing null to the parser, which rejects it.
        if (body == null) {
            throw new MissingResponseBodyException("No response body");
        }

        // A parse failure becomes an empty mapping rather than an exception. The service client
        // treats an empty mapping as a failure and throws AVODRemoteException for that title.
        try {
            parsedResponse = mDownloadActionObjectParser.parse(response.getRequest(), response.getHeaders(), body);
        } catch (IOException e) {
            parsedResponse = new DownloadActions();
        }
        return parsedResponse;
    }
}
