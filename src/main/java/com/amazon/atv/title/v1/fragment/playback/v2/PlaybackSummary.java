/*
 * Models a playback summary with an optional display string and an optional playable flag, and
 * parses it from JSON. The Builder collects nullable values, and the private constructor wraps
 * them as Optionals so a built summary does not change. Parser has a tree entry and a streaming
 * entry, each inside a trace, that fill the builder by field name, treat JSON null as absent,
 * ignore unknown names, and log and skip fields whose parsers throw JsonContractException. No
 * field is required, so an empty object gives a summary with both values absent.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackSummary {
    /**
     * Absent when the JSON left out displayString, gave it null, or its value failed to parse.
     */
    public final Optional<String> displayString;

    /**
     * Has three states: present true, present false, or absent when the flag was missing, null or
     * could not be parsed; absent is not the same as false.
     */
    public final Optional<Boolean> isPlayable;

    /**
     * Private, so instances come only from Builder.build; Optional.fromNullable turns each null
     * builder field into Optional.absent().
     */
    private PlaybackSummary(final Builder pBuilder) {
        displayString = Optional.fromNullable(pBuilder.displayString);

        isPlayable = Optional.fromNullable(pBuilder.isPlayable);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackSummary)) {
            return false;
        }
        final PlaybackSummary other = (PlaybackSummary) obj;
        // Compares the two Optionals by value, so summaries with the same text and flag are equal
        // whether or not they are the same object.
        return Objects.equal(this.displayString, other.displayString) && Objects.equal(this.isPlayable, other.isPlayable);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal summaries get equal hash
        // codes.
        return Objects.hashCode(displayString, isPlayable);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)

                .add("displayString", displayString)

                .add("isPlayable", isPlayable)

                .toString();
    }


    /**
     * Mutable, and build() accepts both fields null, since this type has no required field.
     */
    public static class Builder {
        @Nullable
        public String displayString;

        @Nullable
        public Boolean isPlayable;

        @Nonnull
        public PlaybackSummary build() {
            return new PlaybackSummary(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackSummary> {

        /**
         * Although it is named for nullable booleans, JSON null never reaches it, because both
         * parse paths handle null before calling it.
         */
        private final SimpleParsers.BooleanParser mNullableBooleanParser;

        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objMapper) {
            super(objMapper);
            this.mNullableBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        public PlaybackSummary parse(
                @Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The finally block ends the trace even if parseInternal throws.
            final Object token = proxy.beginTrace("PlaybackSummary:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * @param node The JsonNode containing the {@link PlaybackSummary}.
         * @return The parsed {@link PlaybackSummary}.
         * @throws IOException          If an IO error occurs.
         * @throws JsonContractException If the required fields are not populated.
         */
        @SuppressWarnings({"PMD.AvoidCatchingGenericException", "checkstyle:IllegalCatch"})
        @Nonnull
        private PlaybackSummary parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackSummary");

            final PlaybackSummary.Builder builder = new PlaybackSummary.Builder();

            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode jsonNode = node.get(fieldName);

                try {
                    switch (fieldName) {

                        case "displayString":
                            // Null values are mapped to null here so the string parser only ever
                            // sees non-null nodes.
                            builder.displayString = jsonNode.isNull()
                                    ? null : this.mbasicStringParser.parse(jsonNode);
                            break;

                        case "isPlayable":
                            builder.isPlayable = jsonNode.isNull()
                                    ? null : this.mNullableBooleanParser.parse(jsonNode);
                            break;

                        default:
                            // We don't know about this field, default behavior is to ignore it
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught: the field stays null and the other
                    // fields are still read, while any other exception ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing PlaybackSummary so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field check comes before build, so {"isPlayable":true,"foo":1} gives
            // displayString absent and isPlayable true, with foo ignored.
            return builder.build();
        }

        @Nonnull
        public PlaybackSummary parse(
                @Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The label differs from the tree entry's so traces tell the two paths apart; the
            // finally block closes the trace on any exit.
            final Object token = proxy.beginTrace("PlaybackSummary:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @SuppressWarnings({"PMD.AvoidCatchingGenericException", "checkstyle:IllegalCatch"})
        @Nonnull
        private PlaybackSummary parseInternal(
                @Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PlaybackSummary.Builder objectBuilder = new PlaybackSummary.Builder();

            // Precondition: the parser must sit on this object's START_OBJECT token when called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Read the data until either we hit the end of this object or the end of its parent
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field names are acted on; any other token reached by nextToken is passed
                // over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();

                // Advance past the field name
                parser.nextToken();

                final JsonToken subToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {

                        case "displayString":
                            objectBuilder.displayString = subToken != JsonToken.VALUE_NULL
                                    ? this.mbasicStringParser.parse(parser)
                                    : null;
                            break;

                        case "isPlayable":
                            // On VALUE_NULL nothing more is read, since the null token is the
                            // whole value; a repeated key overwrites the earlier one, so the last
                            // occurrence wins.
                            objectBuilder.isPlayable = subToken != JsonToken.VALUE_NULL
                                    ? this.mNullableBooleanParser.parse(parser)
                                    : null;
                            break;

                        // skipChildren jumps over a whole unknown object or array so its nested
                        // names are not read as this object's fields; on a scalar it does nothing,
                        // and the next nextToken moves past it.
                        default:
                            // We don't know about this field, default behavior is to ignore it
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failing field keeps whatever the builder held before this key, and the
                    // loop goes on to the next token.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing PlaybackSummary so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }

            return objectBuilder.build();
        }
    }
}
