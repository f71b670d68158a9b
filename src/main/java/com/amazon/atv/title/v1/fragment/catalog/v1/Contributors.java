/*
 * Holds a title's starring cast as an optional immutable list of names and reads it from JSON. The
 * nested Parser fills a mutable Builder field by field, either from a Jackson tree or from a
 * streaming parser sitting on an object's opening brace. Builder.build() then hands itself to the
 * private constructor, which wraps the list in Optional. Each parse call runs inside a trace
 * opened and closed through ServiceTypesProxy, and a field that fails to parse is reported there
 * while parsing continues.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * The people who made a title.
 */
public class Contributors {
    /**
     * Absent when the key was missing, held JSON null or failed to parse; the field itself is
     * never null because the constructor always wraps the builder value with fromNullable.
     */
    public final Optional<ImmutableList<String>> starringCast;

    private Contributors(@Nonnull final Builder builder) {
        starringCast = Optional.fromNullable(builder.starringCast);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Contributors)) {
            return false;
        }
        final Contributors other = (Contributors) obj;
        // Compares the Optional wrappers, so two absent values are equal and two present lists
        // match only with the same names in the same order.
        return Objects.equal(starringCast, other.starringCast);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects hash alike.
        return Objects.hashCode(starringCast);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("starringCast", starringCast)
            .toString();
    }

    /**
     * JSON parser for {@link Contributors}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Contributors> {
        /**
         * Reads a list with each item parsed as a string; it is built once per Parser and reused
         * on every call.
         */
        private final ListParser<String> mstarringCastParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mstarringCastParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        @Override
        @Nonnull
        public Contributors parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally so the trace is closed even when parsing throws.
            final Object trace = proxy.beginTrace("Contributors:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Contributors parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Contributors:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Contributors parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any builder is made.
            JsonParsingUtils.throwIfNotObject(node, "Contributors");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "starringCast":
                            // JSON null is stored as null instead of being handed to the list
                            // parser, so {"starringCast": null} ends as Optional.absent().
                            builder.starringCast = value.isNull() ? null : mstarringCastParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No field is checked as required here, so an empty object {} yields a Contributors
            // whose starringCast is absent.
            return builder.build();
        }

        @Nonnull
        private Contributors parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on START_OBJECT; the loop below then consumes
            // tokens up to the end of that object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens that are not field names are passed over, leaving the loop condition to
                // stop at the object's end.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advancing here moves the parser onto the field's value, so the list parser or
                // skipChildren starts at the value's first token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "starringCast":
                            // A key repeated in the stream is assigned each time it appears, so
                            // the last occurrence wins, a later null included.
                            builder.starringCast = isNull ? null : mstarringCastParser.parse(parser);
                            break;
                        default:
                            // Consumes the whole value of an unknown key; without this, tokens
                            // inside a nested object or array would be read as this object's own
                            // fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Contributors}.
     */
    public static class Builder {
        public ImmutableList<String> starringCast;

        @Nonnull
        public Contributors build() {
            return new Contributors(this);
        }
    }
}
