/*
 * Holds a catalog product identified only by its ASIN string and builds it from JSON. The Builder
 * collects fields, and build creates a Product with a final asin field that rejects null; equality
 * and hashing use the ASIN alone. Parser has two entry points, one over a Jackson tree node and
 * one over a streaming JsonParser, each wrapped in a ServiceTypesProxy trace. Both read the asin
 * field, ignore other fields, log a field that breaks its contract and keep parsing, and finally
 * require the ASIN before building.
 */
package com.amazon.atv.catalog;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Object model for product data.
 */
public class Product {
    public final String asin;

    protected Product(Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message; the parsers check
        // asin first, so this guards callers that fill the Builder directly.
        this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        // Since only asin is compared, any Product subclass instance with the same ASIN also
        // counts as equal here.
        if (!(object instanceof Product)) {
            return false;
        }

        Product that = (Product) object;

        return Objects.equal(this.asin, that.asin);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal products share a hash code.
        return Objects.hashCode(this.asin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("asin", asin)
            .toString();
    }

    /**
     * A mutable holder with a public field; each build call creates a new Product from the current
     * asin value.
     */
    public static class Builder {
        public String asin;

        public Product build() {
            return new Product(this);
        }
    }

    /**
     * Parser for {@link Product}
     */
    public static class Parser extends JacksonJsonParserBase<Product> {
        private static final String JSON_OBJECT_NAME = "Product";
        private static final String ASIN_KEY = "asin";
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Product parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTraceId = serviceTypesProxy.beginTrace(JSON_OBJECT_NAME + ":ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(parseTraceId);
            }
        }

        @Nonnull
        private Product parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, JSON_OBJECT_NAME);
            Builder builder = new Builder();

            // Iterate through all attributes and delegate to the matching built-in type parser.
            for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext(); ) {
                final String attributeName = iterator.next();
                final JsonNode attributeValue = jsonNode.get(attributeName);
                try {
                    switch(attributeName) {
                        case ASIN_KEY:
                            // A JSON null sets asin to null, which fails the check after the loop
                            // rather than here.
                            builder.asin = attributeValue.isNull() ? null : mbasicStringParser.parse(attributeValue);
                            break;
                        // Unknown fields are ignored; in a tree every field is already read, so
                        // nothing needs skipping.
                        default:
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce,
                        attributeName + " failed to parse when parsing " + JSON_OBJECT_NAME +
                            " so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }

            // Runs after every field, so a missing, null or failed asin fails the whole parse even
            // though field errors were only logged.
            JsonParsingUtils.checkNotNull(builder.asin, this, ASIN_KEY);

            return builder.build();
        }

        @Override
        @Nonnull
        public Product parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTraceId = serviceTypesProxy.beginTrace(JSON_OBJECT_NAME + ":Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(parseTraceId);
            }
        }

        @Nonnull
        private Product parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            /**
             * Walk the tokens, delegating to the built-in type parser for each token (as appropriate).
             * Skip unknown array or nested object attributes.
             */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Walking {"asin":"B1","tags":[1,2]}: asin gets its string value, tags is skipped
            // through its END_ARRAY, and the closing END_OBJECT ends the loop.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String attributeName = jsonParser.getCurrentName();
                    // Moves from the field name to its value, so valueToken is the value's first
                    // token.
                    jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(attributeName) {
                            case ASIN_KEY:
                                // If asin appears twice, the later value wins, including a later
                                // null.
                                builder.asin = valueToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jsonParser);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array so its inner
                                // field names are not read as this object's fields; for a scalar
                                // value it does nothing.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        serviceTypesProxy.exception(jce,
                            attributeName + " failed to parse when parsing " + JSON_OBJECT_NAME +
                                " so we may drop this from the response (if field was required)." +
                                " Will try to continue parsing.");
                    }
                }
            }

            // Same final requirement as the tree path, so both entry points accept and reject the
            // same inputs for asin.
            JsonParsingUtils.checkNotNull(builder.asin, this, ASIN_KEY);

            return builder.build();
        }
    }
}
