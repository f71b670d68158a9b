package com.amazon.avod.json;

import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Provides a generic parser for a {@link File} containing a JSON representation of an object.
 *
 * @param <T> Type of the class to which this JSON representation maps.
 */
public abstract class StreamableJsonParser<T> {
    protected final JsonFactory mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
    private final JacksonJsonStreamParser<T> mParser;

    /**
     * Initializes the parser.
     *
     * @param parser Underlying parser.
     */
    public StreamableJsonParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        // There is no null check here. A null parser surfaces as a NullPointerException at the
        // first parse, not at construction.
        mParser = parser;
    }

    /**
     * Creates an streamable parser from a file containing a JSON-encoded representation of an object.
     *
     * @param jsonSource File containing a JSON-encoded representation of an object.
     * @return Instance of the JSON representation from the specified file.
     * @throws Exception In case of error.
     */
    public final T parse(@Nonnull final File jsonSource) throws Exception {
        // The file is opened here and closed by the private parse, whether or not parsing
        // succeeds.
        return parse(mJsonFactory.createParser(jsonSource));
    }

    /**
     * Creates a streamable parser from a byte array containing a JSON-encoded representation of an object.
     *
     * @param jsonSource Byte array containing the JSON-encoded representation of an object.
     * @return Instance of the JSON representation from the specified byte array.
     */
    public final T parse(@Nonnull final byte[] jsonSource) throws Exception {
        return parse(mJsonFactory.createParser(jsonSource));
    }

    private T parse(@Nonnull final JsonParser jsonParser) throws Exception {
        T parsedValue = null;
        try {
            // A new Jackson parser has no current token. Advancing once positions it at the root
            // value, such as START_OBJECT, before the underlying parser reads.
            jsonParser.nextToken();
            parsedValue = mParser.parse(jsonParser);
        } finally {
            // Closing in finally releases the file or buffer even when parsing throws. The
            // exception still propagates to the caller.
            jsonParser.close();
        }
        return parsedValue;
    }
}
