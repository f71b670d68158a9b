/*
 * Parses the "urls" object of a playback URL set into an immutable Urls holding an optional
 * ManifestUrl and an optional ads tracking endpoint string. PlaybackUrlSet.Parser creates this
 * parser, and it creates ManifestUrl.Parser for the "manifest" value. Both parse paths read keys
 * into a Builder, turn JSON null into absent, ignore unknown keys, and report a
 * JsonContractException before moving to the next key. build then wraps each value in Optional.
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
 * The URLs of a URL set.
 */
public class Urls {
    /**
     * Absent when "manifest" is missing or null, or when ManifestUrl's parser throws
     * JsonContractException as a whole. A manifest whose own fields partly failed is still
     * present, with those fields absent.
     */
    public final Optional<ManifestUrl> manifest;
    public final Optional<String> adsTrackingEndpoint;

    private Urls(@Nonnull final Builder builder) {
        manifest = Optional.fromNullable(builder.manifest);
        adsTrackingEndpoint = Optional.fromNullable(builder.adsTrackingEndpoint);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Urls)) {
            return false;
        }
        final Urls other = (Urls) obj;
        // Compares the nested ManifestUrl by its own equals, which covers all eleven of its
        // fields.
        return Objects.equal(manifest, other.manifest)
            && Objects.equal(adsTrackingEndpoint, other.adsTrackingEndpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(manifest, adsTrackingEndpoint);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("manifest", manifest)
            .add("adsTrackingEndpoint", adsTrackingEndpoint)
            .toString();
    }

    /**
     * JSON parser for {@link Urls}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Urls> {
        private final ManifestUrl.Parser mmanifestParser;
        private final SimpleParsers.StringParser madsTrackingEndpointParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Created once per Urls.Parser and reused for every manifest value, and it shares this
            // parser's ObjectMapper.
            mmanifestParser = new ManifestUrl.Parser(mapper);
            madsTrackingEndpointParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Urls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Urls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Urls parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Urls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Urls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Urls");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "manifest":
                            // The nested parser runs its own object check first. If that check
                            // raises JsonContractException, the catch below reports it and
                            // manifest stays null.
                            builder.manifest = value.isNull() ? null : mmanifestParser.parse(value);
                            break;
                        case "adsTrackingEndpoint":
                            builder.adsTrackingEndpoint = value.isNull() ? null : madsTrackingEndpointParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only this key is dropped. For example, with
                    // {"manifest":5,"adsTrackingEndpoint":"e"} the endpoint is still set if the
                    // manifest parser rejects 5 with JsonContractException.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Urls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Urls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value so ManifestUrl's parser sees its START_OBJECT as the
                // current token, as its checkEqual requires.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "manifest":
                            builder.manifest = isNull ? null : mmanifestParser.parse(parser);
                            break;
                        case "adsTrackingEndpoint":
                            builder.adsTrackingEndpoint = isNull ? null : madsTrackingEndpointParser.parse(parser);
                            break;
                        default:
                            // Skips a whole unknown object or array, so an inner key such as
                            // "manifest" inside it cannot overwrite this object's fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failed parser is still on the value's opening token, this skips the
                    // rest of that value. Without it, the loop would read the value's inner field
                    // names as keys of Urls.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Urls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Urls}.
     */
    public static class Builder {
        /**
         * Holds an already-built ManifestUrl. Left null, it becomes Optional.absent() in the built
         * Urls.
         */
        public ManifestUrl manifest;
        public String adsTrackingEndpoint;

        @Nonnull
        public Urls build() {
            return new Urls(this);
        }
    }
}
