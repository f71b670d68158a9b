/*
 * Holds two optional lists, per-CDN URL sets and audio track metadata, and reads them from a JSON
 * object. The nested Parser walks the object's fields and passes each known field to a list parser
 * that wraps the element type's own parser. It stores each result in a Builder, and build() hands
 * that Builder to the private constructor, which turns a null field into an absent Optional.
 * Parsing can start from a JsonNode tree or a JsonParser token stream, and both paths apply the
 * same field rules.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Audio/video URLs of a title, per CDN, with its audio tracks.
 */
public class AudioVideoUrls {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; otherwise holds the list
     * the element parser produced.
     */
    public final Optional<ImmutableList<AvCdnUrlSet>> avCdnUrlSets;
    public final Optional<ImmutableList<com.amazon.urlvending.AudioTrackMetadata>> audioTrackMetadata;

    /**
     * Reads each Builder field once. Changing the Builder after build() therefore does not change
     * this object.
     */
    private AudioVideoUrls(@Nonnull final Builder builder) {
        avCdnUrlSets = Optional.fromNullable(builder.avCdnUrlSets);
        audioTrackMetadata = Optional.fromNullable(builder.audioTrackMetadata);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AudioVideoUrls)) {
            return false;
        }
        final AudioVideoUrls other = (AudioVideoUrls) obj;
        // Compares the Optionals, so two objects that both lack a field are equal on that field.
        // hashCode uses the same two fields to stay consistent with this.
        return Objects.equal(avCdnUrlSets, other.avCdnUrlSets)
            && Objects.equal(audioTrackMetadata, other.audioTrackMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(avCdnUrlSets, audioTrackMetadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("avCdnUrlSets", avCdnUrlSets)
            .add("audioTrackMetadata", audioTrackMetadata)
            .toString();
    }

    /**
     * JSON parser for {@link AudioVideoUrls}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AudioVideoUrls> {
        private final ListParser<AvCdnUrlSet> mavCdnUrlSetsParser;
        private final ListParser<com.amazon.urlvending.AudioTrackMetadata> maudioTrackMetadataParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mavCdnUrlSetsParser = ListParser.newParser(new AvCdnUrlSet.Parser(mapper));
            maudioTrackMetadataParser = ListParser.newParser(new com.amazon.urlvending.AudioTrackMetadata.Parser(mapper));
        }

        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws. The ParseTree name tells this tree path apart from the streaming one.
            final Object trace = proxy.beginTrace("AudioVideoUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AudioVideoUrls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AudioVideoUrls");
            final Builder builder = new Builder();
            // A key missing from the JSON is never visited, so its builder field stays null.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "avCdnUrlSets":
                            // A JSON null stores null without calling the list parser, which
                            // leaves the Optional absent after build().
                            builder.avCdnUrlSets = value.isNull() ? null : mavCdnUrlSetsParser.parse(value);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = value.isNull() ? null : maudioTrackMetadataParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, and only per field. A bad field stays
                    // unset and the loop moves on to the next name, while an IOException still
                    // ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the current token must already be START_OBJECT. This method does not
            // advance the parser first, so a caller that has only read a field name must call
            // nextToken before this.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves from the field name onto its value, so every branch below starts on the
                // value's first token. Null is caught here, so no value parser ever sees
                // VALUE_NULL.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "avCdnUrlSets":
                            // If avCdnUrlSets appears twice, the later value overwrites the
                            // earlier one. If the later one fails to parse, the earlier value
                            // stays.
                            builder.avCdnUrlSets = isNull ? null : mavCdnUrlSetsParser.parse(parser);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = isNull ? null : maudioTrackMetadataParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field. On START_OBJECT or START_ARRAY, Jackson's
                            // skipChildren moves to the matching end token; on a scalar it does
                            // nothing. Either way, the next nextToken lands past the value.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren acts only while the current token is START_OBJECT or
                    // START_ARRAY. So it passes over a value whose parse failed on its first
                    // token.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AudioVideoUrls}.
     */
    public static class Builder {
        /**
         * Public and mutable, and null means absent; the same Builder can be built more than once.
         */
        public ImmutableList<AvCdnUrlSet> avCdnUrlSets;
        public ImmutableList<com.amazon.urlvending.AudioTrackMetadata> audioTrackMetadata;

        @Nonnull
        public AudioVideoUrls build() {
            return new AudioVideoUrls(this);
        }
    }
}
