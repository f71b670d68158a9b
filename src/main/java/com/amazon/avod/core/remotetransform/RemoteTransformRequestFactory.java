package com.amazon.avod.core.remotetransform;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds requests for a remote transform: a script the server runs (by its path under
 * getDataByTransform/v1) whose parameters go in the query string.
 *
 * @param <T> the parsed response
 */
public class RemoteTransformRequestFactory<T> {
    private static final String URL_PATH_PREFIX = "/cdp/getDataByTransform/v1";

    private final String mUrlPath;
    private final boolean mSupportsEdgeCaching;

    /**
     * @param transformPath the transform's path, e.g. "/profile/listPrimeVideoProfiles/v1.js"
     */
    public RemoteTransformRequestFactory(@Nonnull final String transformPath) {
        this(Optional.of(transformPath), false);
    }

    /**
     * @param supportsEdgeCaching whether the answer is the same for every customer, so edge caches may serve it
     */
    public RemoteTransformRequestFactory(@Nonnull final Optional<String> transformPath, final boolean supportsEdgeCaching) {
        Preconditions.checkArgument(transformPath.isPresent(), "transformPath");
        mUrlPath = URL_PATH_PREFIX + transformPath.get();
        mSupportsEdgeCaching = supportsEdgeCaching;
    }

    @Nonnull
    public Request<T> createRequest(@Nonnull final Map<String, ?> transformParameters,
                                    @Nonnull final RequestPriority requestPriority,
                                    @Nullable final TokenKey tokenKey,
                                    @Nonnull final Parser<T> parser) throws RequestBuildException {
        final ImmutableMap.Builder<String, String> urlParams = ImmutableMap.builder();
        for (final Map.Entry<String, ?> parameter : transformParameters.entrySet()) {
            urlParams.put(parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        final ATVRequestBuilder<T> builder = ATVRequestBuilder.newBuilder()
                .setUrlPath(mUrlPath)
                .setUrlParamMap(urlParams.build())
                .setRequestPriority(requestPriority)
                .setAuthentication(tokenKey)
                .setResponseParser(parser);
        if (mSupportsEdgeCaching) {
            builder.supportsEdgeCaching();
        }
        return builder.build();
    }
}
