/*
 * Holds six optional string attributes of an audio track, read from JSON by either of two parse
 * paths that follow the same field rules: a walk over the names of a JsonNode tree and a
 * token-by-token walk over a streaming JsonParser. Each path fills a mutable Builder one field at
 * a time and then turns it into this immutable object, where a field that was missing, JSON null
 * or failed to parse becomes Optional.absent(). Field names other than the six are ignored, and
 * each public parse is timed by a named trace ended in a finally block.
 */
package com.amazon.urlvending;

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
 * An audio track of a title as the URL vending service describes it.
 */
public class AudioTrackMetadata {
    /**
     * Each field is present only when the JSON carried a non-null value for it that the string
     * parser accepted; otherwise it is absent, never null.
     */
    public final Optional<String> audioTrackId;
    public final Optional<String> trackGroupId;
    public final Optional<String> displayName;
    public final Optional<String> languageCode;
    public final Optional<String> audioSubtype;
    public final Optional<String> index;

    /**
     * Optional.fromNullable turns a null builder field into absent; since strings are immutable,
     * later changes to the builder do not reach an object already built.
     */
    private AudioTrackMetadata(@Nonnull final Builder builder) {
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        displayName = Optional.fromNullable(builder.displayName);
        languageCode = Optional.fromNullable(builder.languageCode);
        audioSubtype = Optional.fromNullable(builder.audioSubtype);
        index = Optional.fromNullable(builder.index);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AudioTrackMetadata)) {
            return false;
        }
        final AudioTrackMetadata other = (AudioTrackMetadata) obj;
        // Optional compares by its contained value, so two tracks are equal when each of the six
        // fields is absent in both or holds equal strings in both.
        return Objects.equal(audioTrackId, other.audioTrackId)
            && Objects.equal(trackGroupId, other.trackGroupId)
            && Objects.equal(displayName, other.displayName)
            && Objects.equal(languageCode, other.languageCode)
            && Objects.equal(audioSubtype, other.audioSubtype)
            && Objects.equal(index, other.index);
    }

    @Override
    public int hashCode() {
        // Hashes the same six Optionals that equals compares, so equal tracks always share a hash
        // code.
        return Objects.hashCode(audioTrackId, trackGroupId, displayName, languageCode, audioSubtype, index);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("audioTrackId", audioTrackId)
            .add("trackGroupId", trackGroupId)
            .add("displayName", displayName)
            .add("languageCode", languageCode)
            .add("audioSubtype", audioSubtype)
            .add("index", index)
            .toString();
    }

    /**
     * JSON parser for {@link AudioTrackMetadata}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AudioTrackMetadata> {
        /**
         * The constructor sets all six of these to the same shared StringParser.INSTANCE, so they
         * differ only by the field they serve.
         */
        private final SimpleParsers.StringParser maudioTrackIdParser;
        private final SimpleParsers.StringParser mtrackGroupIdParser;
        private final SimpleParsers.StringParser mdisplayNameParser;
        private final SimpleParsers.StringParser mlanguageCodeParser;
        private final SimpleParsers.StringParser maudioSubtypeParser;
        private final SimpleParsers.StringParser mindexParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
            mtrackGroupIdParser = SimpleParsers.StringParser.INSTANCE;
            mdisplayNameParser = SimpleParsers.StringParser.INSTANCE;
            mlanguageCodeParser = SimpleParsers.StringParser.INSTANCE;
            maudioSubtypeParser = SimpleParsers.StringParser.INSTANCE;
            mindexParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AudioTrackMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AudioTrackMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AudioTrackMetadata");
            final Builder builder = new Builder();
            // Visits the node's field names in order; a JSON null stores null, which build turns
            // into absent.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    // For example, {"audioTrackId":"a1","index":null,"extra":[1]} gives
                    // audioTrackId present as a1 and index absent, while extra goes to the default
                    // branch and is ignored.
                    switch (currentName) {
                        case "audioTrackId":
                            builder.audioTrackId = value.isNull() ? null : maudioTrackIdParser.parse(value);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = value.isNull() ? null : mtrackGroupIdParser.parse(value);
                            break;
                        case "displayName":
                            builder.displayName = value.isNull() ? null : mdisplayNameParser.parse(value);
                            break;
                        case "languageCode":
                            builder.languageCode = value.isNull() ? null : mlanguageCodeParser.parse(value);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = value.isNull() ? null : maudioSubtypeParser.parse(value);
                            break;
                        case "index":
                            builder.index = value.isNull() ? null : mindexParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Catching per field lets the loop go on to the next name; the builder field
                    // that failed keeps the value it held before, which is null unless set
                    // earlier.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Starts on the token after START_OBJECT and runs while the token is still within this
            // object; any token that is not a field name is passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the field's value, so each field parser and the skipChildren calls
                // below start at the value token; a JSON null is recognised here and stored as
                // null without calling a parser.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        // If a field name repeats in the stream, the later value overwrites the
                        // earlier one in the builder.
                        case "audioTrackId":
                            builder.audioTrackId = isNull ? null : maudioTrackIdParser.parse(parser);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = isNull ? null : mtrackGroupIdParser.parse(parser);
                            break;
                        case "displayName":
                            builder.displayName = isNull ? null : mdisplayNameParser.parse(parser);
                            break;
                        case "languageCode":
                            builder.languageCode = isNull ? null : mlanguageCodeParser.parse(parser);
                            break;
                        case "audioSubtype":
                            builder.audioSubtype = isNull ? null : maudioSubtypeParser.parse(parser);
                            break;
                        case "index":
                            builder.index = isNull ? null : mindexParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field's value; for an object or array it jumps to
                            // the matching close token so nested fields are not read as this
                            // object's, and for a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips any nested content of the value that failed, so the next nextToken
                    // lands after it and the loop stays aligned on field names.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AudioTrackMetadata}.
     */
    public static class Builder {
        /**
         * Public and null by default; a field left null becomes absent in the built object.
         */
        public String audioTrackId;
        public String trackGroupId;
        public String displayName;
        public String languageCode;
        public String audioSubtype;
        public String index;

        @Nonnull
        public AudioTrackMetadata build() {
            return new AudioTrackMetadata(this);
        }
    }
}
