/*
 * Parses one playback URL set, made of an id, a nested Urls object and a map from failover type to
 * Failover, into an immutable PlaybackUrlSet. The constructor's Parser wires the nested parsers:
 * Urls.Parser, which in turn builds ManifestUrl.Parser, and a MapParser whose values go through
 * Failover.Parser. All of them share the ObjectMapper given here. Both parse paths fill a Builder,
 * report a field that throws JsonContractException and keep going, and wrap every builder value in
 * Optional on build.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * One set of playback URLs (one CDN, DRM and streaming technology), with its failover targets by failover type.
 */
public class PlaybackUrlSet {
    public final Optional<String> urlSetId;
    public final Optional<Urls> urls;
    /**
     * Holds an ImmutableMap keyed by the failover type string. The field is absent when the key is
     * missing, null, or fails to parse; an empty JSON object is not treated as missing by this
     * class.
     */
    public final Optional<ImmutableMap<String, Failover>> failover;

    private PlaybackUrlSet(@Nonnull final Builder builder) {
        urlSetId = Optional.fromNullable(builder.urlSetId);
        urls = Optional.fromNullable(builder.urls);
        failover = Optional.fromNullable(builder.failover);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackUrlSet)) {
            return false;
        }
        final PlaybackUrlSet other = (PlaybackUrlSet) obj;
        // Equality delegates to Urls.equals and to the map's equality, so two sets with the same
        // id, URLs and failover entries compare equal.
        return Objects.equal(urlSetId, other.urlSetId)
            && Objects.equal(urls, other.urls)
            && Objects.equal(failover, other.failover);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(urlSetId, urls, failover);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("urlSetId", urlSetId)
            .add("urls", urls)
            .add("failover", failover)
            .toString();
    }

    /**
     * JSON parser for {@link PlaybackUrlSet}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrlSet> {
        private final SimpleParsers.StringParser murlSetIdParser;
        private final Urls.Parser murlsParser;
        /**
         * Keys are read with the plain string parser and values with Failover.Parser. The
         * ObjectMapper passed to this constructor flows into both nested parsers.
         */
        private final MapParser<String, Failover> mfailoverParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
            murlsParser = new Urls.Parser(mapper);
            mfailoverParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Failover.Parser(mapper));
        }

        @Override
        @Nonnull
        public PlaybackUrlSet parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PlaybackUrlSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrlSet parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PlaybackUrlSet:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PlaybackUrlSet parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlSet");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "urlSetId":
                            builder.urlSetId = value.isNull() ? null : murlSetIdParser.parse(value);
                            break;
                        case "urls":
                            // Parses the value with the nested Urls parser. A
                            // JsonContractException thrown from a field inside Urls or ManifestUrl
                            // is handled there. Only a failure that escapes Urls.parse reaches the
                            // catch below, and it leaves urls absent.
                            builder.urls = value.isNull() ? null : murlsParser.parse(value);
                            break;
                        case "failover":
                            // A failover value that MapParser cannot accept as a whole leaves the
                            // map absent rather than partly filled; how single bad entries are
                            // treated is up to MapParser.
                            builder.failover = value.isNull() ? null : mfailoverParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The report names the failed key, for example "failover failed to parse when
                    // parsing PlaybackUrlSet…". Parsing then continues with the next key, so
                    // urlSetId and urls can still be set.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private PlaybackUrlSet parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token; the nested Urls and failover parsers rely on
                // starting on START_OBJECT, which checkEqual in Urls enforces.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "urlSetId":
                            builder.urlSetId = isNull ? null : murlSetIdParser.parse(parser);
                            break;
                        case "urls":
                            builder.urls = isNull ? null : murlsParser.parse(parser);
                            break;
                        case "failover":
                            // For a repeated key in the stream, the later map replaces the earlier
                            // one; the two maps are not merged.
                            builder.failover = isNull ? null : mfailoverParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown nested value so its inner keys, which might also be
                            // named "urls" or "failover", are not taken as keys of this set.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the failed parser is still on the value's opening token, this skips the
                    // rest of that value so the next loop pass starts at this set's next field
                    // name.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link PlaybackUrlSet}.
     */
    public static class Builder {
        /**
         * Holds the nested, already-built objects. build copies these references into Optionals
         * and does not copy the objects themselves.
         */
        public String urlSetId;
        public Urls urls;
        public ImmutableMap<String, Failover> failover;

        @Nonnull
        public PlaybackUrlSet build() {
            return new PlaybackUrlSet(this);
        }
    }
}
