/*
 * Turns a download-action response body into a DownloadActions holding exactly one entry, keyed by
 * the title ID given at construction. parse reads the bytes through the object mapper into a wire
 * model and hands only the first listed action to DownloadActionTransformer. It then maps the
 * title ID to that result, or to absent when the list is empty. An IOException from reading is not
 * caught here and reaches the caller.
 */
package com.amazon.avod.service.downloadaction;

import com.amazon.avod.http.Parser;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponse;
import com.amazon.avod.service.downloadaction.wiremodel.DownloadActionResponseWireModel;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Parses the JSON response for the DownloadAction service using an {@link AssimilatorObjectMapper}
 */
class DownloadActionObjectMapperParser implements Parser<DownloadActions> {
    private final DownloadActionTransformer mDownloadActionTransformer;
    private final AssimilatorObjectMapper mObjectMapper;
    /**
     * The sole key of the map that parse returns, whatever asset the response body itself
     * describes.
     */
    private final String mTitleId;

    /**
     * Constructs an {@link DownloadActionObjectMapperParser}.
     *
     * @param titleId The ID of the asset to get a DownloadAction for
     *
     * @throws NullPointerException if titleId is null.
     */
    public DownloadActionObjectMapperParser(@Nonnull final String titleId) {
        // Default wiring; the package-private constructor lets other mapper and transformer
        // instances be supplied instead.
        this(new AssimilatorObjectMapper(), new DownloadActionTransformer(), titleId);
    }

    /**
     * Creates a {@link DownloadActionObjectMapperParser} with the given dependencies.
     */
    DownloadActionObjectMapperParser(@Nonnull final AssimilatorObjectMapper assimilatorObjectMapper,
                                     @Nonnull final DownloadActionTransformer downloadActionTransformer,
                                     @Nonnull final String titleId) {
        // Null dependencies fail here at construction rather than later inside parse.
        mObjectMapper = Preconditions.checkNotNull(assimilatorObjectMapper, "assimilatorObjectMapper");
        mDownloadActionTransformer = Preconditions.checkNotNull(downloadActionTransformer, "downloadActionTransformer");

        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
    }

    @Override
    public DownloadActions parse(@Nonnull final Request<DownloadActions> request,
                                 @Nonnull final Headers requestHeaders,
                                 @Nonnull final byte[] body) throws IOException {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(requestHeaders, "headers");
        Preconditions.checkNotNull(body, "body");

        final ImmutableMap.Builder<String, Optional<DownloadAction>> assetIdToDownloadActionMap = ImmutableMap.builder();

        // readValue wraps the wire model in a TransformResponse, and the action list is read from
        // its resource field.
        final TransformResponse<DownloadActionResponseWireModel> response = mObjectMapper.readValue(body, DownloadActionResponseWireModel.class);

        Optional<DownloadAction> downloadAction;
        // Entries after the first are ignored; for example, a list of two actions transforms only
        // index 0. An empty list yields absent rather than an empty map, so callers still find the
        // title ID.
        if (!response.resource.downloadAction.isEmpty()) {
            downloadAction = mDownloadActionTransformer.apply(response.resource.downloadAction.get(0));
        } else {
            downloadAction = Optional.absent();
        }
        // Because the key is always mTitleId, one parse never produces more than one entry.
        assetIdToDownloadActionMap.put(mTitleId, downloadAction);

        return new DownloadActions(assetIdToDownloadActionMap.build());
    }
}
