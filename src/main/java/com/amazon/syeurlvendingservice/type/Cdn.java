/*
 * Holds the five optional string fields of a CDN entry and builds them from JSON, either from a
 * parsed tree or from a streaming parser. Both parse paths fill a mutable Builder key by key and
 * then call build, which wraps each value with Optional.fromNullable, so an absent key and a JSON
 * null both end as Optional.absent(). Keys other than the five known ones are ignored. A
 * JsonContractException on one field is reported through ServiceTypesProxy and parsing moves on,
 * so that field keeps whatever the builder held. For example, {"cdnName":"a","token":null,"x":1}
 * gives cdnName "a" and the other four absent.
 */
package com.amazon.syeurlvendingservice.type;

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
 * A CDN serving a Sye live stream: its frontend URL and token, and the channel and URL set it serves.
 */
public class Cdn {
    /**
     * Never null: the constructor wraps every builder value, so callers test isPresent() rather
     * than comparing with null.
     */
    public final Optional<String> frontendUrl;
    public final Optional<String> token;
    public final Optional<String> cdnName;
    public final Optional<String> channelId;
    public final Optional<String> urlSetId;

    /**
     * Private, so Builder.build is the only way to make an instance; it reads the builder's
     * current references once, and later builder changes do not reach the built object.
     */
    private Cdn(@Nonnull final Builder builder) {
        frontendUrl = Optional.fromNullable(builder.frontendUrl);
        token = Optional.fromNullable(builder.token);
        cdnName = Optional.fromNullable(builder.cdnName);
        channelId = Optional.fromNullable(builder.channelId);
        urlSetId = Optional.fromNullable(builder.urlSetId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Cdn)) {
            return false;
        }
        final Cdn other = (Cdn) obj;
        // Guava Optional compares by contained value, so two Cdns with equal strings in all five
        // fields are equal even when built separately.
        return Objects.equal(frontendUrl, other.frontendUrl)
            && Objects.equal(token, other.token)
            && Objects.equal(cdnName, other.cdnName)
            && Objects.equal(channelId, other.channelId)
            && Objects.equal(urlSetId, other.urlSetId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(frontendUrl, token, cdnName, channelId, urlSetId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("frontendUrl", frontendUrl)
            .add("token", token)
            .add("cdnName", cdnName)
            .add("channelId", channelId)
            .add("urlSetId", urlSetId)
            .toString();
    }

    /**
     * JSON parser for {@link Cdn}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Cdn> {
        /**
         * One field per JSON key, all set to the same StringParser instance, so a single key's
         * parser can be swapped without touching the others.
         */
        private final SimpleParsers.StringParser mfrontendUrlParser;
        private final SimpleParsers.StringParser mtokenParser;
        private final SimpleParsers.StringParser mcdnNameParser;
        private final SimpleParsers.StringParser mchannelIdParser;
        private final SimpleParsers.StringParser murlSetIdParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mfrontendUrlParser = SimpleParsers.StringParser.INSTANCE;
            mtokenParser = SimpleParsers.StringParser.INSTANCE;
            mcdnNameParser = SimpleParsers.StringParser.INSTANCE;
            mchannelIdParser = SimpleParsers.StringParser.INSTANCE;
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Cdn parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it is closed even when parsing throws.
            final Object trace = proxy.beginTrace("Cdn:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Cdn parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Cdn:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Cdn parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // This check is outside the per-field try, so anything it throws ends the whole parse
            // instead of being logged and skipped.
            JsonParsingUtils.throwIfNotObject(node, "Cdn");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "frontendUrl":
                            // A JSON null is stored as null without calling the string parser, and
                            // becomes Optional.absent() at build time.
                            builder.frontendUrl = value.isNull() ? null : mfrontendUrlParser.parse(value);
                            break;
                        case "token":
                            builder.token = value.isNull() ? null : mtokenParser.parse(value);
                            break;
                        case "cdnName":
                            builder.cdnName = value.isNull() ? null : mcdnNameParser.parse(value);
                            break;
                        case "channelId":
                            builder.channelId = value.isNull() ? null : mchannelIdParser.parse(value);
                            break;
                        case "urlSetId":
                            builder.urlSetId = value.isNull() ? null : murlSetIdParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here; an IOException still propagates
                    // and aborts the object.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Cdn so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Cdn parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on START_OBJECT; this runs outside the per-field try, so
            // a mismatch ends the parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a case; other tokens between them are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves the parser onto the value token, so each value parser starts on the value
                // itself and the null test does not advance it a second time.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "frontendUrl":
                            builder.frontendUrl = isNull ? null : mfrontendUrlParser.parse(parser);
                            break;
                        case "token":
                            builder.token = isNull ? null : mtokenParser.parse(parser);
                            break;
                        case "cdnName":
                            builder.cdnName = isNull ? null : mcdnNameParser.parse(parser);
                            break;
                        case "channelId":
                            builder.channelId = isNull ? null : mchannelIdParser.parse(parser);
                            break;
                        case "urlSetId":
                            // A key seen twice is assigned twice, so the later value wins.
                            builder.urlSetId = isNull ? null : murlSetIdParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key as a whole, so
                            // its inner field names are not read as Cdn keys; for a scalar value
                            // this does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Cdn so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Cdn}.
     */
    public static class Builder {
        /**
         * Public and mutable; build may be called more than once, and each call snapshots the
         * values at that moment.
         */
        public String frontendUrl;
        public String token;
        public String cdnName;
        public String channelId;
        public String urlSetId;

        @Nonnull
        public Cdn build() {
            return new Cdn(this);
        }
    }
}
