/*
 * Turns a JSON object, given either as a Jackson tree or as a streaming parser, into an immutable
 * PlaybackUrls. It holds a cache key, a default audio track id, a map of URL sets keyed by id, a
 * default URL set id and a list of audio track metadata. Parser reads each known member into a
 * Builder whose public fields start null, and build() wraps every value in an Optional. A field
 * that is missing, JSON null or failed to parse therefore ends up absent. A field that breaks its
 * contract is reported through ServiceTypesProxy and skipped, so one bad field does not lose the
 * rest of the object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Instances are made only through Builder.build(), and all five fields are final, so an instance
 * is fixed once built.
 */
public class PlaybackUrls {
    /**
     * Absent when the key was missing, was null or was rejected by the string parser; the same
     * rule holds for every field below.
     */
    @Nonnull
    public final Optional<String> cacheKey;
    @Nonnull
    public final Optional<String> defaultAudioTrackId;
    /**
     * Keyed by the member names of the JSON object, read as strings, with each value parsed by
     * PlaybackUrlSet.Parser.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;
    @Nonnull
    public final Optional<String> defaultUrlSetId;
    @Nonnull
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;

    /**
     * Each nullable builder field goes through Optional.fromNullable, so later assignments to the
     * builder do not reach this instance.
     */
    private PlaybackUrls(@Nonnull final Builder builder) {
        cacheKey = Optional.fromNullable(builder.cacheKey);
        defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        urlSets = Optional.fromNullable(builder.urlSets);
        defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    /**
     * Equal only to another PlaybackUrls whose five Optionals are pairwise equal; two absent
     * fields count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackUrls)) {
            return false;
        }
        final PlaybackUrls other = (PlaybackUrls) obj;
        return Objects.equal(cacheKey, other.cacheKey)
            && Objects.equal(defaultAudioTrackId, other.defaultAudioTrackId)
            && Objects.equal(urlSets, other.urlSets)
            && Objects.equal(defaultUrlSetId, other.defaultUrlSetId)
            && Objects.equal(audioTracks, other.audioTracks);
    }

    /**
     * Hashes the same five fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(cacheKey,
                                defaultAudioTrackId,
                                urlSets,
                                defaultUrlSetId,
                                audioTracks);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("cacheKey", cacheKey)
                          .add("defaultAudioTrackId", defaultAudioTrackId)
                          .add("urlSets", urlSets)
                          .add("defaultUrlSetId", defaultUrlSetId)
                          .add("audioTracks", audioTracks)
                          .toString();
    }

    /**
     * The fields are public and may be set directly; build() may be called more than once, and
     * each call takes the values current at that moment.
     */
    public static class Builder {
        public String cacheKey;
        public String defaultAudioTrackId;
        public ImmutableMap<String, PlaybackUrlSet> urlSets;
        public String defaultUrlSetId;
        public ImmutableList<AudioTrackMetadata> audioTracks;
        /**
         * Build new instance of PlaybackUrls.
         * @return new instance of PlaybackUrls.
         */
        public PlaybackUrls build() {
            return new PlaybackUrls(this);
        }
    }

    /**
     * The child parsers are created once in the constructor and reused by every parse call on this
     * instance.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrls> {
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        private final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Parser Constructor.
         * @param objectMapper objectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            // Map keys go through the shared string parser and map values through
            // PlaybackUrlSet.Parser, both built on this ObjectMapper.
            this.mPlaybackUrlSetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new PlaybackUrlSet.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PlaybackUrls parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // endTrace runs in finally, so the trace opened here is closed whether parsing returns
            // or throws.
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("PlaybackUrls:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        @Override
        public PlaybackUrls parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object id = st.beginTrace("PlaybackUrls:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(id);
            }
        }

        @Nonnull
        private PlaybackUrls parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A non-object root fails here before any field is read; after this point only
            // per-field contract failures are caught.
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackUrls");
            final PlaybackUrls.Builder builder = new PlaybackUrls.Builder();
            // Keys not listed in the switch fall to default and are ignored.
            for (final Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String name = it.next();
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                    case "cacheKey": {
                        // An explicit JSON null stores null, which build() turns into an absent
                        // Optional, the same result as a missing key.
                        builder.cacheKey = node.isNull() ? null : mStringParser.parse(node);
                        break;
                    }
                    case "defaultAudioTrackId": {
                        builder.defaultAudioTrackId = node.isNull() ? null : mStringParser.parse(node);
                        break;
                    }
                    case "urlSets": {
                        builder.urlSets = node.isNull() ? null : mPlaybackUrlSetMapParser.parse(node);
                        break;
                    }
                    case "defaultUrlSetId": {
                        builder.defaultUrlSetId = node.isNull() ? null : mStringParser.parse(node);
                        break;
                    }
                    case "audioTracks": {
                        builder.audioTracks = node.isNull() ? null : mAudioTrackMetadataListParser.parse(node);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                } catch (final JsonContractException jce) {
                    // The failed field keeps its prior builder value, null unless it was set
                    // before, and the loop moves on to the next member; IOException is not caught
                    // and aborts the parse.
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "PlaybackUrls" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Expects the parser to be on the START_OBJECT token and consumes tokens until
         * JsonValidator.isInsideObject stops the loop.
         */
        @Nonnull
        private PlaybackUrls parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final PlaybackUrls.Builder builder = new PlaybackUrls.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Advances one token per pass and continues while JsonValidator.isInsideObject accepts
            // it.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = jp.getCurrentName();
                // Moves from the field name onto its value, so currentToken is the first token of
                // that value, such as VALUE_NULL, VALUE_STRING or START_OBJECT.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (name) {
                    case "cacheKey": {
                        // If a key repeats, a later value that parses overwrites the earlier one;
                        // a later value that fails leaves the earlier one in place.
                        builder.cacheKey = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    }
                    case "defaultAudioTrackId": {
                        builder.defaultAudioTrackId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    }
                    case "urlSets": {
                        builder.urlSets = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackUrlSetMapParser.parse(jp);
                        break;
                    }
                    case "defaultUrlSetId": {
                        builder.defaultUrlSetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    }
                    case "audioTracks": {
                        builder.audioTracks = currentToken == JsonToken.VALUE_NULL ? null : mAudioTrackMetadataListParser.parse(jp);
                        break;
                    }
                    default: {
                        // For an unknown key whose value is an object or array, jumps to the
                        // matching end token. This keeps nested names, such as the "a" in "extra":
                        // {"a": 1}, from being read as members of this object. A scalar value
                        // needs no skipping.
                        jp.skipChildren();
                    }
                    }
                } catch (final JsonContractException jce) {
                    // Moves past the rest of the failed value when the parser still sits on its
                    // start token, so the loop resumes at the next member.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(jce, name + " failed to parse when parsing " + "PlaybackUrls" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object {} yields an instance with all five fields absent.
            return builder.build();
        }
    }
}
