/*
 * Holds one required release time as a Long count of epoch milliseconds and reads it from JSON.
 * The Parser fills a Builder from either a Jackson tree or a streaming parser, with a
 * ServiceTypesProxy trace around each call. After the field loop it checks that epochMillis was
 * set, then calls build(), which copies the builder's value into the final field. Other keys are
 * ignored, and a value that fails to parse is reported and then treated as missing.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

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
 * A release date, in milliseconds since the epoch.
 */
public class ReleaseDate {
    /**
     * Not wrapped in Optional like optional fields; the parsers' closing null check is what backs
     * this annotation, since build() copies whatever the builder holds.
     */
    @Nonnull
    public final Long epochMillis;

    private ReleaseDate(@Nonnull final Builder builder) {
        epochMillis = builder.epochMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseDate)) {
            return false;
        }
        final ReleaseDate other = (ReleaseDate) obj;
        // Compares the boxed Long values with equals, so two distinct Long objects holding 1000
        // still match.
        return Objects.equal(epochMillis, other.epochMillis);
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals uses, keeping the two consistent.
        return Objects.hashCode(epochMillis);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("epochMillis", epochMillis)
            .toString();
    }

    /**
     * JSON parser for {@link ReleaseDate}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ReleaseDate> {
        /**
         * A shared reader for whole-number values, kept in a field so both parse paths use the
         * same one.
         */
        private final SimpleParsers.LongParser mepochMillisParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mepochMillisParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        @Nonnull
        public ReleaseDate parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name tells tree parsing (ParseTree) apart from streaming parsing (Parse);
            // finally closes it on every exit.
            final Object trace = proxy.beginTrace("ReleaseDate:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ReleaseDate parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ReleaseDate:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ReleaseDate parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ReleaseDate");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "epochMillis":
                            // A JSON null leaves epochMillis null here, which the check after the
                            // loop then rejects.
                            builder.epochMillis = value.isNull() ? null : mepochMillisParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseDate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every key has been seen, so key order does not matter; it catches a
            // missing key, a null value and a value that failed to parse alike, for example both
            // {} and {"epochMillis": null} stop here.
            JsonParsingUtils.checkNotNull(builder.epochMillis, this, "epochMillis");
            return builder.build();
        }

        @Nonnull
        private ReleaseDate parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must sit on START_OBJECT when called; any other token is refused before
            // the Builder is made.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Reading the next token both steps onto the value and tells whether it is JSON
                // null, so the long parser starts on the value itself.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "epochMillis":
                            builder.epochMillis = isNull ? null : mepochMillisParser.parse(parser);
                            break;
                        default:
                            // Consumes an unknown key's nested object or array in full so its
                            // inner field names are not mistaken for this object's.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseDate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required check as in the tree path, so both entry points demand
            // epochMillis.
            JsonParsingUtils.checkNotNull(builder.epochMillis, this, "epochMillis");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ReleaseDate}.
     */
    public static class Builder {
        /**
         * Public and mutable so the parsers can fill it; it stays null until an epochMillis value
         * is read.
         */
        public Long epochMillis;

        @Nonnull
        public ReleaseDate build() {
            return new ReleaseDate(this);
        }
    }
}
