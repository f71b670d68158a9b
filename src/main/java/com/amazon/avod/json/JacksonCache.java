package com.amazon.avod.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one {@link ObjectMapper} the app shares (Jackson mappers are thread safe once configured and
 * costly to create).
 */
public final class JacksonCache {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonCache() {
    }
}
