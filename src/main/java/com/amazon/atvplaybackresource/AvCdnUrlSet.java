/*
 * Describes one set of audio/video URLs through four optional strings and an optional list of
 * AvUrlInfo entries, and reads it from a JSON object. The nested Parser maps each of the five
 * known keys to a value parser and stores the result in a Builder. The keys urlSetId, cdn, drm and
 * streamingTechnology use the shared string parser, and avUrlInfoList uses a list parser wrapping
 * AvUrlInfo.Parser. build() passes the Builder to the private constructor, which turns each null
 * field into an absent Optional. AudioVideoUrls reads lists of these objects through
 * ListParser.newParser(new AvCdnUrlSet.Parser(mapper)).
 */
package com.amazon.atvplaybackresource;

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
 * The audio/video URLs of one CDN.
 */
public class AvCdnUrlSet {
    /**
     * Each of the five fields is absent when its key was missing, was null, or failed to parse. A
     * failure in one field does not affect the others.
     */
    public final Optional<String> urlSetId;
    public final Optional<String> cdn;
    public final Optional<String> drm;
    public final Optional<String> streamingTechnology;
    public final Optional<ImmutableList<AvUrlInfo>> avUrlInfoList;

    /**
     * Reads each builder field once. Because Strings and ImmutableList cannot change, later
     * builder edits do not reach this object.
     */
    private AvCdnUrlSet(@Nonnull final Builder builder) {
        urlSetId = Optional.fromNullable(builder.urlSetId);
        cdn = Optional.fromNullable(builder.cdn);
        drm = Optional.fromNullable(builder.drm);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        avUrlInfoList = Optional.fromNullable(builder.avUrlInfoList);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AvCdnUrlSet)) {
            return false;
        }
        final AvCdnUrlSet other = (AvCdnUrlSet) obj;
        // All five fields take part, so two sets with equal URL lists but different cdn or drm
        // strings are not equal.
        return Objects.equal(urlSetId, other.urlSetId)
            && Objects.equal(cdn, other.cdn)
            && Objects.equal(drm, other.drm)
            && Objects.equal(streamingTechnology, other.streamingTechnology)
            && Objects.equal(avUrlInfoList, other.avUrlInfoList);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hash codes.
        return Objects.hashCode(urlSetId, cdn, drm, streamingTechnology, avUrlInfoList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("urlSetId", urlSetId)
            .add("cdn", cdn)
            .add("drm", drm)
            .add("streamingTechnology", streamingTechnology)
            .add("avUrlInfoList", avUrlInfoList)
            .toString();
    }

    /**
     * JSON parser for {@link AvCdnUrlSet}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AvCdnUrlSet> {
        private final SimpleParsers.StringParser murlSetIdParser;
        private final SimpleParsers.StringParser mcdnParser;
        private final SimpleParsers.StringParser mdrmParser;
        private final SimpleParsers.StringParser mstreamingTechnologyParser;
        private final ListParser<AvUrlInfo> mavUrlInfoListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
            mcdnParser = SimpleParsers.StringParser.INSTANCE;
            mdrmParser = SimpleParsers.StringParser.INSTANCE;
            mstreamingTechnologyParser = SimpleParsers.StringParser.INSTANCE;
            // The four string parsers share one singleton. This list parser is built for each
            // Parser instance and passes the mapper on to AvUrlInfo.Parser.
            mavUrlInfoListParser = ListParser.newParser(new AvUrlInfo.Parser(mapper));
        }

        @Override
        @Nonnull
        public AvCdnUrlSet parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so a JsonContractException or IOException from
            // parseInternal does not leave it open.
            final Object trace = proxy.beginTrace("AvCdnUrlSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AvCdnUrlSet parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AvCdnUrlSet:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AvCdnUrlSet parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before the loop. This is the only check here that fails
            // the whole AvCdnUrlSet instead of a single field.
            JsonParsingUtils.throwIfNotObject(node, "AvCdnUrlSet");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    // For {"cdn": "c1", "drm": null, "avUrlInfoList": null}, cdn becomes "c1" and
                    // drm and avUrlInfoList become absent. urlSetId and streamingTechnology are
                    // never visited, so they are absent as well.
                    switch (currentName) {
                        case "urlSetId":
                            builder.urlSetId = value.isNull() ? null : murlSetIdParser.parse(value);
                            break;
                        case "cdn":
                            builder.cdn = value.isNull() ? null : mcdnParser.parse(value);
                            break;
                        case "drm":
                            builder.drm = value.isNull() ? null : mdrmParser.parse(value);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = value.isNull() ? null : mstreamingTechnologyParser.parse(value);
                            break;
                        case "avUrlInfoList":
                            builder.avUrlInfoList = value.isNull() ? null : mavUrlInfoListParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If avUrlInfoList fails to parse, the object is still built with whatever
                    // strings were read, and avUrlInfoList stays absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AvCdnUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AvCdnUrlSet parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the current token is START_OBJECT. When called for each list element,
            // that token is the element's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Loops while JsonValidator.isInsideObject accepts the token. After each value is
            // handled, the next nextToken moves on to the following key.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value and records whether it is JSON null, so the branches below
                // never pass VALUE_NULL to a parser.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "urlSetId":
                            builder.urlSetId = isNull ? null : murlSetIdParser.parse(parser);
                            break;
                        case "cdn":
                            builder.cdn = isNull ? null : mcdnParser.parse(parser);
                            break;
                        case "drm":
                            builder.drm = isNull ? null : mdrmParser.parse(parser);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = isNull ? null : mstreamingTechnologyParser.parse(parser);
                            break;
                        case "avUrlInfoList":
                            // A repeated avUrlInfoList key overwrites the earlier list. If the
                            // repeat fails to parse, the earlier list is kept.
                            builder.avUrlInfoList = isNull ? null : mavUrlInfoListParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped whole. An object or array value is passed
                            // over to its matching end token, and a scalar needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips the rest of a failed value only when the parser still sits on its
                    // START_OBJECT or START_ARRAY token.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AvCdnUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AvCdnUrlSet}.
     */
    public static class Builder {
        /**
         * Public fields that the parser sets directly; any field left null becomes an absent
         * Optional in build().
         */
        public String urlSetId;
        public String cdn;
        public String drm;
        public String streamingTechnology;
        public ImmutableList<AvUrlInfo> avUrlInfoList;

        @Nonnull
        public AvCdnUrlSet build() {
            // Each call creates a new AvCdnUrlSet from the builder's current fields.
            return new AvCdnUrlSet(this);
        }
    }
}
