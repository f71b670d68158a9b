/*
 * Models one playback restriction as two optional strings, type and reason. Parser fills a Builder
 * from a JSON tree node or a streaming parser, and Builder.build wraps each field in an Optional.
 * Neither field is required, so a bad or missing field never fails the object.
 * AccessControls.Parser uses this parser for each element of its restrictions list.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A playback restriction of a title: its type and reason.
 */
public class Restriction {
    /**
     * Absent when the key is missing, null, or rejected by the string parser.
     */
    public final Optional<String> type;
    /**
     * Follows the same absent rules as type.
     */
    public final Optional<String> reason;

    /**
     * Private; reached through Builder.build, mapping null builder fields to absent.
     */
    private Restriction(@Nonnull final Builder builder) {
        type = Optional.fromNullable(builder.type);
        reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Restriction)) {
            return false;
        }
        final Restriction other = (Restriction) obj;
        // Both type and reason must match, with absent equal to absent.
        return Objects.equal(type, other.type)
            && Objects.equal(reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares.
        return Objects.hashCode(type, reason);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("reason", reason)
            .toString();
    }

    /**
     * JSON parser for {@link Restriction}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Restriction> {
        /**
         * Both fields share the StringParser singleton.
         */
        private final SimpleParsers.StringParser mtypeParser;
        private final SimpleParsers.StringParser mreasonParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtypeParser = SimpleParsers.StringParser.INSTANCE;
            mreasonParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Restriction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Trace is always closed through finally; ParseTree marks the tree path.
            final Object trace = proxy.beginTrace("Restriction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Restriction parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same pairing for the streaming path under the Parse label.
            final Object trace = proxy.beginTrace("Restriction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Restriction parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "Restriction");
            final Builder builder = new Builder();
            // Iterates the object's keys; only type and reason are stored, and any other key is
            // ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "type":
                            // null skips the string parser and leaves type unset.
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "reason":
                            builder.reason = value.isNull() ? null : mreasonParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Restriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required check follows, so even {} yields a Restriction with both fields absent.
            return builder.build();
        }

        @Nonnull
        private Restriction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Advances one token per pass while isInsideObject accepts it.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than keys are skipped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves to the value before dispatch; a null token is consumed by this read alone.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "type":
                            // A repeated type key replaces the earlier value, and a later null
                            // clears it.
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "reason":
                            builder.reason = isNull ? null : mreasonParser.parse(parser);
                            break;
                        default:
                            // skipChildren steps over a nested object or array under an unknown
                            // key, keeping the next read on a key; a scalar is already fully read.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Restriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built without any required-field check.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Restriction}.
     */
    public static class Builder {
        /**
         * Both fields stay null until set and become absent Optionals when built.
         */
        public String type;
        public String reason;

        @Nonnull
        public Restriction build() {
            return new Restriction(this);
        }
    }
}
