/*
 * Represents a reply carrying playback settings and decodes it from JSON, from either a Jackson
 * tree or a streaming parser. The parser builds one Caching.Parser and one Callback.Parser in its
 * constructor with the same ObjectMapper and hands nested objects to them, while settingsId and
 * playbackSettings go to shared simple parsers. Every field is optional: parseInternal fills a
 * fresh Builder and build wraps each field in a Guava Optional, so an empty object {} yields a
 * response with all four absent. A nested value that fails with a JsonContractException is
 * reported and left absent, and parsing goes on with the remaining fields.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Playback settings for a title: their id, caching and callback, and the settings document itself (JSON, as a blob).
 */
public class SettingsResponse {
    public final Optional<String> settingsId;
    public final Optional<Caching> caching;
    public final Optional<Callback> callback;
    /**
     * Holds the bytes produced by BlobParser; nothing here decodes the settings document inside
     * them.
     */
    public final Optional<ByteBuffer> playbackSettings;

    private SettingsResponse(@Nonnull final Builder builder) {
        settingsId = Optional.fromNullable(builder.settingsId);
        caching = Optional.fromNullable(builder.caching);
        callback = Optional.fromNullable(builder.callback);
        // Each Optional is absent when its field was missing, explicitly null, or failed to parse,
        // so the three cases cannot be told apart afterwards.
        playbackSettings = Optional.fromNullable(builder.playbackSettings);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SettingsResponse)) {
            return false;
        }
        final SettingsResponse other = (SettingsResponse) obj;
        // ByteBuffer equality and hash cover only the bytes between position and limit, so reading
        // playbackSettings and advancing its position changes how this response compares and
        // hashes.
        return Objects.equal(settingsId, other.settingsId)
            && Objects.equal(caching, other.caching)
            && Objects.equal(callback, other.callback)
            && Objects.equal(playbackSettings, other.playbackSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(settingsId, caching, callback, playbackSettings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("settingsId", settingsId)
            .add("caching", caching)
            .add("callback", callback)
            .add("playbackSettings", playbackSettings)
            .toString();
    }

    /**
     * JSON parser for {@link SettingsResponse}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SettingsResponse> {
        private final SimpleParsers.StringParser msettingsIdParser;
        private final Caching.Parser mcachingParser;
        private final Callback.Parser mcallbackParser;
        private final SimpleParsers.BlobParser mplaybackSettingsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            msettingsIdParser = SimpleParsers.StringParser.INSTANCE;
            // The nested parsers are created once per Parser and reused for every parse, so a
            // response parse never builds new parsers for its caching or callback objects.
            mcachingParser = new Caching.Parser(mapper);
            mcallbackParser = new Callback.Parser(mapper);
            mplaybackSettingsParser = SimpleParsers.BlobParser.INSTANCE;
        }

        @Override
        @Nonnull
        public SettingsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SettingsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SettingsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SettingsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SettingsResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SettingsResponse");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "settingsId":
                            builder.settingsId = value.isNull() ? null : msettingsIdParser.parse(value);
                            break;
                        case "caching":
                            // A nested Caching lacking timeToLiveMillis fails inside
                            // mcachingParser; if that failure is a JsonContractException it is
                            // caught below and caching simply stays absent.
                            builder.caching = value.isNull() ? null : mcachingParser.parse(value);
                            break;
                        case "callback":
                            builder.callback = value.isNull() ? null : mcallbackParser.parse(value);
                            break;
                        case "playbackSettings":
                            // The blob parser yields a ByteBuffer; a value it rejects with
                            // JsonContractException leaves playbackSettings absent without
                            // affecting the other three fields.
                            builder.playbackSettings = value.isNull() ? null : mplaybackSettingsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The catch covers failures thrown from the nested Caching and Callback
                    // parsers as well, so one bad sub-object costs only its own field.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SettingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // With no required fields there is no check before build: even an object whose every
            // field failed builds successfully, with everything absent.
            return builder.build();
        }

        @Nonnull
        private SettingsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token, so the nested parsers below receive the parser
                // positioned on their own opening brace.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "settingsId":
                            builder.settingsId = isNull ? null : msettingsIdParser.parse(parser);
                            break;
                        case "caching":
                            // The nested parser is given this same stream positioned on the
                            // value's opening brace, which is the position Caching.Parser
                            // requires, and it opens its own trace nested inside this one.
                            builder.caching = isNull ? null : mcachingParser.parse(parser);
                            break;
                        case "callback":
                            builder.callback = isNull ? null : mcallbackParser.parse(parser);
                            break;
                        case "playbackSettings":
                            builder.playbackSettings = isNull ? null : mplaybackSettingsParser.parse(parser);
                            break;
                        default:
                            // Unknown objects or arrays are skipped whole so their inner names are
                            // not taken for top-level fields of SettingsResponse.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips to the matching close only when the parser still sits on an opening
                    // brace or bracket; otherwise the position stays where the failing parser left
                    // it and the loop continues from there.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SettingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link SettingsResponse}.
     */
    public static class Builder {
        public String settingsId;
        public Caching caching;
        public Callback callback;
        /**
         * build passes this buffer through Optional.fromNullable without copying it, so later
         * changes to the buffer's position or contents also show in the built response.
         */
        public ByteBuffer playbackSettings;

        @Nonnull
        public SettingsResponse build() {
            return new SettingsResponse(this);
        }
    }
}
