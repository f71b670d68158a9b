package com.amazon.avod.json;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * The one {@link JsonFactory} the app's streaming parsers and generators share; it is the factory
 * of {@link JacksonCache#OBJECT_MAPPER}, so parsers it creates can read trees too.
 */
public final class JacksonJsonFactoryCache {
    public static final JsonFactory JSON_FACTORY = JacksonCache.OBJECT_MAPPER.getFactory();

    private JacksonJsonFactoryCache() {
    }
}
