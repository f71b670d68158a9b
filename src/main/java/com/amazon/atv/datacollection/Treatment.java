/*
 * Reads a weblab treatment's two optional text fields from a JSON object. The streaming parse
 * first reads the whole value into a tree, so both routes build the object from a JsonNode through
 * the constructor. Unknown fields are ignored.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The treatment a weblab is in for the caller. A field is absent when its key is missing or null.
 */
public class Treatment {
    public final Optional<String> weblabName;
    public final Optional<String> treatmentName;

    private Treatment(@Nonnull final JsonNode node) {
        weblabName = text(node, "weblabName");
        treatmentName = text(node, "treatmentName");
    }

    @Nonnull
    static Optional<String> text(@Nonnull final JsonNode node, @Nonnull final String field) {
        final JsonNode value = node.get(field);
        // A value that is not text comes back as asText renders it: the number 5 gives "5", and an
        // object or array gives "".
        return value == null || value.isNull() ? Optional.<String>absent() : Optional.of(value.asText());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("weblabName", weblabName).add("treatmentName", treatmentName).toString();
    }

    /**
     * JSON parser for {@link Treatment}.
     */
    public static class Parser extends JacksonJsonParserBase<Treatment> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        @Override
        public Treatment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object; inside an object, a missing field simply stays
            // absent.
            JsonParsingUtils.throwIfNotObject(node, "Treatment");
            return new Treatment(node);
        }

        @Nonnull
        @Override
        public Treatment parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // readTree consumes the current value from the stream, and the tree route then applies
            // the same checks.
            return parse(mObjectMapper.<JsonNode>readTree(parser));
        }
    }
}
