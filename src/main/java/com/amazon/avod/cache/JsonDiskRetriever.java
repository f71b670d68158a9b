package com.amazon.avod.cache;

import com.amazon.avod.json.StreamableJsonParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Reads a cache file holding the response's JSON with a streaming parser.
 *
 * @param <T> the parsed response
 */
public class JsonDiskRetriever<T> extends StreamableJsonParser<T> implements DiskRetriever<T> {

    private JsonDiskRetriever(@Nonnull final JacksonJsonStreamParser<T> parser) {
        super(parser);
    }

    @Nonnull
    public static <T> JsonDiskRetriever<T> forParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        return new JsonDiskRetriever<>(parser);
    }

    @Override
    public T get(@Nonnull final File cachePath) throws Exception {
        return parse(cachePath);
    }
}
