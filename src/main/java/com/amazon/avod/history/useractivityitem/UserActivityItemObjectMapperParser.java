package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.history.useractivityitem.wiremodel.UserActivityItemWireModel;
import com.amazon.avod.http.Parser;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponse;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Parses {@link UserActivityItemWireModel} into an {@link LauncherItem.Builder}
 */
class UserActivityItemObjectMapperParser implements Parser<Optional<LauncherItem.Builder>> {
    private final AssimilatorObjectMapper mObjectMapper;

    private final UserActivityItemTransformer mDownloadActionTransformer;

    /**
     * Construct with a default {@link AssimilatorObjectMapper} and a {@link UserActivityItemTransformer}.
     */
    public UserActivityItemObjectMapperParser() {
        this(new AssimilatorObjectMapper(), new UserActivityItemTransformer());
    }

    /**
     * Construct with a {@link AssimilatorObjectMapper} and a {@link UserActivityItemTransformer}.
     *
     * @param assimilatorObjectMapper The {@link AssimilatorObjectMapper} to be used for this parser
     * @param downloadActionTransformer The {@link UserActivityItemTransformer} to be used for this parser
     */
    public UserActivityItemObjectMapperParser(@Nonnull final AssimilatorObjectMapper assimilatorObjectMapper,
                               @Nonnull final UserActivityItemTransformer downloadActionTransformer) {
        // Both collaborators are checked at construction so that parse never meets a null field.
        mObjectMapper = Preconditions.checkNotNull(assimilatorObjectMapper, "assimilatorObjectMapper");
        mDownloadActionTransformer = Preconditions.checkNotNull(downloadActionTransformer, "downloadActionTransformer");
    }

    /**
     * Propagates IOException from readValue, so callers can tell a malformed body from an empty
     * result.
     */
    @Override
    public Optional<LauncherItem.Builder> parse(@Nonnull final Request<Optional<LauncherItem.Builder>> request,
                                                                            @Nonnull final Headers headers,
                                                                            @Nonnull final byte[] body) throws IOException {

        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(headers, "headers");
        Preconditions.checkNotNull(body, "body");

        // A response without a resource gives absent here. The transformer may also return absent
        // for its own reasons, and callers see both cases the same way.
        final TransformResponse<UserActivityItemWireModel> response = mObjectMapper.readValue(body, UserActivityItemWireModel.class);
        if (response.resource != null) {
            // only transform if resource has data
            return mDownloadActionTransformer.apply(response.resource);
        }
        else {
            return Optional.absent();
        }
    }
}
