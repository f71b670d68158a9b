package com.amazon.avod.core.remotetransform;

import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.JsonDiskRetriever;

import javax.annotation.Nonnull;

/**
 * Reads a cached remote transform answer back from disk with the parser used for the network
 * answer, so both pass the same checks.
 */
public final class RemoteTransformDiskRetriever {
    private RemoteTransformDiskRetriever() {
    }

    @Nonnull
    public static <T> DiskRetriever<T> forParser(@Nonnull final RemoteTransformResponseParser<T> parser) {
        return JsonDiskRetriever.forParser(parser);
    }
}
