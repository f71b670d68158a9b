/*
 * Models a title's playback access controls as an optional list of Restriction objects and an
 * optional integer PIN length. The nested Parser fills a Builder from a JSON tree node or a
 * streaming parser, and each Restriction is decoded by Restriction.Parser through a ListParser.
 * Neither field is required, so an empty object {} parses to a value with both fields absent. A
 * field whose value breaks its contract is reported and left unset, and parsing goes on with the
 * next key.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
 * Access controls of a title's playback: its restrictions and the PIN length they ask for.
 */
public class AccessControls {
    /**
     * Absent when the key is missing or null; each element is a parsed Restriction.
     */
    public final Optional<ImmutableList<Restriction>> restrictions;
    /**
     * Boxed so that absent stays distinct from a real value such as 0.
     */
    public final Optional<Integer> pinLength;

    /**
     * Private; Builder.build is the only caller, and each null builder field becomes an absent
     * Optional.
     */
    private AccessControls(@Nonnull final Builder builder) {
        restrictions = Optional.fromNullable(builder.restrictions);
        pinLength = Optional.fromNullable(builder.pinLength);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccessControls)) {
            return false;
        }
        final AccessControls other = (AccessControls) obj;
        // Equal only when both the restriction list and the PIN length Optionals are equal, absent
        // counting as equal to absent.
        return Objects.equal(restrictions, other.restrictions)
            && Objects.equal(pinLength, other.pinLength);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(restrictions, pinLength);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("restrictions", restrictions)
            .add("pinLength", pinLength)
            .toString();
    }

    /**
     * JSON parser for {@link AccessControls}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AccessControls> {
        private final ListParser<Restriction> mrestrictionsParser;
        private final SimpleParsers.IntegerParser mpinLengthParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // List elements go through a Restriction parser that shares this parser's mapper.
            mrestrictionsParser = ListParser.newParser(new Restriction.Parser(mapper));
            mpinLengthParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AccessControls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally so that the trace always closes, even on a thrown error;
            // ParseTree names the tree path.
            final Object trace = proxy.beginTrace("AccessControls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AccessControls parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Streaming counterpart, traced under the Parse label.
            final Object trace = proxy.beginTrace("AccessControls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AccessControls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Anything but a JSON object is rejected before the fields are read.
            JsonParsingUtils.throwIfNotObject(node, "AccessControls");
            final Builder builder = new Builder();
            // Each key is handled once in iteration order; keys other than restrictions and
            // pinLength reach default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "restrictions":
                            builder.restrictions = value.isNull() ? null : mrestrictionsParser.parse(value);
                            break;
                        case "pinLength":
                            // A null pinLength is stored as null and ends up absent, never as 0.
                            builder.pinLength = value.isNull() ? null : mpinLengthParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check here, so whatever survived the loop is built as is.
            return builder.build();
        }

        @Nonnull
        private AccessControls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser has to be positioned on the opening brace of the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Reads one token per pass, until isInsideObject rejects one.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only key tokens lead into the switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value; a null value is consumed here and no field parser runs.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "restrictions":
                            // A repeated key overwrites the earlier list, and a later null clears
                            // it.
                            builder.restrictions = isNull ? null : mrestrictionsParser.parse(parser);
                            break;
                        case "pinLength":
                            builder.pinLength = isNull ? null : mpinLengthParser.parse(parser);
                            break;
                        default:
                            // skipChildren consumes a nested object or array under an unknown key
                            // so the next token read is the next key; a scalar needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built without a required check; both fields may be absent.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AccessControls}.
     */
    public static class Builder {
        /**
         * Null until filled; maps to an absent Optional.
         */
        public ImmutableList<Restriction> restrictions;
        public Integer pinLength;

        /**
         * Each call returns a new AccessControls from the current builder fields.
         */
        @Nonnull
        public AccessControls build() {
            return new AccessControls(this);
        }
    }
}
