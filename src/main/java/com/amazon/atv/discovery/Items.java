/*
 * Concrete ItemsBase whose parser reads only the version field and ignores every other key. Two
 * parse paths, one over a JsonNode tree and one over a streaming JsonParser, each wrap a private
 * parseInternal in a trace. Each fills an Items.Builder, whose build() calls the private
 * constructor. A bad version value is reported through ServiceTypesProxy and parsing goes on,
 * leaving version at the builder's default of 0. Equality and hashing defer to ItemsBase and add
 * only a class check.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Version 1 of a collection's items. The app reads none of its own fields.
 */
public class Items extends ItemsBase {
    /**
     * Private, so instances come only from Builder.build().
     */
    private Items(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Rejects any other ItemsBase subtype, so an ItemsV2 with the same version is not equal to
        // this; the version comparison itself is left to ItemsBase.
        if (!(obj instanceof Items)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in a one-element Guava hash: for version 3 the base gives 31 + 3 =
        // 34, and this returns 31 + 34 = 65.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }

    /**
     * JSON parser for {@link Items}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Items> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public Items parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Items:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Items parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Items:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Items parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before the loop. Unknown keys then fall to default and are
            // ignored, since the tree already holds them and nothing needs skipping.
            JsonParsingUtils.throwIfNotObject(node, "Items");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // A JSON null can't fill an int, so it becomes a contract exception;
                            // the catch below reports it and version keeps its default of 0.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Catching per field means a bad value costs only that field. An IOException
                    // is not caught and ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Items parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Parsing starts with the parser on the object's own START_OBJECT. The loop then walks
            // the object's tokens and acts only on field names.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value, so the null check and parsePrimitiveInt both read that
                // same token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "version":
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // If the key appears twice in the stream, the later value overwrites
                            // the earlier one.
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // Skips a nested object or array value whole; without this, the loop
                            // would read the nested field names as this object's own. For a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Items}.
     */
    public static class Builder extends ItemsBase.Builder {

        @Nonnull
        public Items build() {
            return new Items(this);
        }
    }
}
