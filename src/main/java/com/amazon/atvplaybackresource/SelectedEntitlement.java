/*
 * Holds the entitlement chosen for playback: its type, whether a rental clock has started, the
 * hours of rental term and an optional rights error. Parser fills a mutable Builder field by field
 * from either a JsonNode tree or a streaming JsonParser. Builder.build then wraps each value in
 * Optional, so a field that is absent, JSON null or failed to parse becomes Optional.absent().
 * Each public parse wraps its work in a named ServiceTypesProxy trace. A JsonContractException on
 * one field is reported and parsing goes on with the rest.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * The entitlement the service selected for playing the title, with the rental terms and the rights error when there is one.
 */
public class SelectedEntitlement {
    /**
     * Each field is absent when the JSON key was missing, null or could not be parsed; they are
     * never null themselves.
     */
    public final Optional<com.amazon.atvplaybackresource.types.EntitlementType> entitlementType;
    public final Optional<Boolean> isRentalClockStarted;
    public final Optional<Integer> rentalTermHoursToPlayback;
    public final Optional<PRSException> rightsException;

    /**
     * Optional.fromNullable turns each null builder value into absent. For example, a builder with
     * only rentalTermHoursToPlayback = 48 gives Optional.of(48) for that field and absent for the
     * other three.
     */
    private SelectedEntitlement(@Nonnull final Builder builder) {
        entitlementType = Optional.fromNullable(builder.entitlementType);
        isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
        rentalTermHoursToPlayback = Optional.fromNullable(builder.rentalTermHoursToPlayback);
        rightsException = Optional.fromNullable(builder.rightsException);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SelectedEntitlement)) {
            return false;
        }
        final SelectedEntitlement other = (SelectedEntitlement) obj;
        // Compares all four Optionals by value, so two objects parsed from the same JSON are
        // equal, and absent only equals absent.
        return Objects.equal(entitlementType, other.entitlementType)
            && Objects.equal(isRentalClockStarted, other.isRentalClockStarted)
            && Objects.equal(rentalTermHoursToPlayback, other.rentalTermHoursToPlayback)
            && Objects.equal(rightsException, other.rightsException);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hashCode(entitlementType, isRentalClockStarted, rentalTermHoursToPlayback, rightsException);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("entitlementType", entitlementType)
            .add("isRentalClockStarted", isRentalClockStarted)
            .add("rentalTermHoursToPlayback", rentalTermHoursToPlayback)
            .add("rightsException", rightsException)
            .toString();
    }

    /**
     * JSON parser for {@link SelectedEntitlement}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SelectedEntitlement> {
        /**
         * Per-field parsers are built once in the constructor and reused for every object this
         * Parser reads.
         */
        private final EnumParser<com.amazon.atvplaybackresource.types.EntitlementType> mentitlementTypeParser;
        private final SimpleParsers.BooleanParser misRentalClockStartedParser;
        private final SimpleParsers.IntegerParser mrentalTermHoursToPlaybackParser;
        private final PRSException.Parser mrightsExceptionParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Enum values go through EnumParser for EntitlementType, and a value it cannot map
            // fails only this field.
            mentitlementTypeParser = EnumParser.newParser(com.amazon.atvplaybackresource.types.EntitlementType.class);
            misRentalClockStartedParser = SimpleParsers.BooleanParser.INSTANCE;
            mrentalTermHoursToPlaybackParser = SimpleParsers.IntegerParser.INSTANCE;
            // The nested PRSException parser gets the same ObjectMapper, so nested objects are
            // parsed with the same configuration.
            mrightsExceptionParser = new PRSException.Parser(mapper);
        }

        @Override
        @Nonnull
        public SelectedEntitlement parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = proxy.beginTrace("SelectedEntitlement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SelectedEntitlement parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SelectedEntitlement:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SelectedEntitlement parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Must be an object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SelectedEntitlement");
            final Builder builder = new Builder();
            // Walks the object's member names in whatever order the node holds them; unknown names
            // reach the default branch and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "entitlementType":
                            // A JSON null sets the builder field to null, which the constructor
                            // turns into absent, instead of being passed to the field parser.
                            builder.entitlementType = value.isNull() ? null : mentitlementTypeParser.parse(value);
                            break;
                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = value.isNull() ? null : misRentalClockStartedParser.parse(value);
                            break;
                        case "rentalTermHoursToPlayback":
                            builder.rentalTermHoursToPlayback = value.isNull() ? null : mrentalTermHoursToPlaybackParser.parse(value);
                            break;
                        case "rightsException":
                            builder.rightsException = value.isNull() ? null : mrightsExceptionParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException on one field is reported and the loop moves to the
                    // next name, leaving that field null unless it was already set. An IOException
                    // is not caught and ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private SelectedEntitlement parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Keeps reading tokens while JsonValidator.isInsideObject accepts them. Each field
            // parser leaves the stream at the end of its value, so the next token is either a name
            // or the object's end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names are passed over, so only names start a field.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // This nextToken moves onto the value, where the field parsers expect to start. A
                // VALUE_NULL token leaves the builder field null.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "entitlementType":
                            // Duplicate keys simply reassign, so the last value in the stream
                            // wins. For example, two entitlementType keys keep the second one.
                            builder.entitlementType = isNull ? null : mentitlementTypeParser.parse(parser);
                            break;
                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = isNull ? null : misRentalClockStartedParser.parse(parser);
                            break;
                        case "rentalTermHoursToPlayback":
                            builder.rentalTermHoursToPlayback = isNull ? null : mrentalTermHoursToPlaybackParser.parse(parser);
                            break;
                        case "rightsException":
                            builder.rightsException = isNull ? null : mrightsExceptionParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped; skipChildren passes over a whole nested
                            // object or array, while a scalar value needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failing parser left the stream on a START_OBJECT or START_ARRAY,
                    // skipChildren passes over the rest of that value before the next field is
                    // read.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Fields never seen stay null here and become absent in the built object.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link SelectedEntitlement}.
     */
    public static class Builder {
        /**
         * Fields are public and mutable so the parser can assign them directly. Any left null
         * become Optional.absent() in build().
         */
        public com.amazon.atvplaybackresource.types.EntitlementType entitlementType;
        public Boolean isRentalClockStarted;
        public Integer rentalTermHoursToPlayback;
        public PRSException rightsException;

        @Nonnull
        public SelectedEntitlement build() {
            return new SelectedEntitlement(this);
        }
    }
}
