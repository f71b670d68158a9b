/*
 * Parses a discovery component's analytics, two optional string-to-string maps named local and
 * cascade, from JSON. Parser offers a tree path and a streaming path. Each walks the object's
 * fields, sends each known key to its own map parser, stores the result in a Builder and builds at
 * the end. A field that fails with a JsonContractException is reported through ServiceTypesProxy
 * and left unset, so the other field still parses.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Analytics of a discovery component: its own values and those it passes down to the components under it.
 */
public class Analytics {
    public final Optional<ImmutableMap<String, String>> local;
    public final Optional<ImmutableMap<String, String>> cascade;

    private Analytics(@Nonnull final Builder builder) {
        // A key that is left out of the JSON, set to null or fails to parse leaves the builder
        // field null, which becomes absent here.
        local = Optional.fromNullable(builder.local);
        cascade = Optional.fromNullable(builder.cascade);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Analytics)) {
            return false;
        }
        final Analytics other = (Analytics) obj;
        // Compares both Optionals, so an absent map and a present empty map are not equal.
        return Objects.equal(local, other.local)
            && Objects.equal(cascade, other.cascade);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(local, cascade);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("local", local)
            .add("cascade", cascade)
            .toString();
    }

    /**
     * JSON parser for {@link Analytics}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Analytics> {
        private final MapParser<String, String> mlocalParser;
        private final MapParser<String, String> mcascadeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Two separate but identical parsers, each with string keys and string values.
            mlocalParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mcascadeParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }

        @Override
        @Nonnull
        public Analytics parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Analytics:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Analytics parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Analytics:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Analytics parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Analytics");
            final Builder builder = new Builder();
            // Each key of the object is visited in turn; keys other than local and cascade fall to
            // default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "local":
                            // A JSON null clears the field rather than failing. For example,
                            // {"local":null,"cascade":{"a":"b"}} builds local absent and cascade
                            // holding a to b.
                            builder.local = value.isNull() ? null : mlocalParser.parse(value);
                            break;
                        case "cascade":
                            builder.cascade = value.isNull() ? null : mcascadeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Analytics so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Analytics parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Must start on START_OBJECT. The loop then reads tokens until isInsideObject says the
            // object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names are stepped over, so each pass of the loop works
                // from a field name.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value, so both the null test and the map parsers start at it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "local":
                            builder.local = isNull ? null : mlocalParser.parse(parser);
                            break;
                        case "cascade":
                            builder.cascade = isNull ? null : mcascadeParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped with skipChildren, which passes over a
                            // whole nested object or array and does nothing for a scalar, keeping
                            // the stream in step.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Analytics so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No field is required, so an empty object {} builds an Analytics with both maps
            // absent.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Analytics}.
     */
    public static class Builder {
        /**
         * Left null when unset; build turns null into absent.
         */
        public ImmutableMap<String, String> local;
        public ImmutableMap<String, String> cascade;

        @Nonnull
        public Analytics build() {
            return new Analytics(this);
        }
    }
}
