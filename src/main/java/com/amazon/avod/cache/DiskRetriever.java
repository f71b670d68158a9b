package com.amazon.avod.cache;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Reads a cache's response back from the file the cache wrote it to.
 *
 * @param <Response> the parsed response
 */
public interface DiskRetriever<Response> {
    Response get(@Nonnull File cachePath) throws Exception;
}
