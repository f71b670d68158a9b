/*
 * Models the result of a tenant playback-resources call as an immutable value and reads it from
 * JSON: optional playback URLs, a cuepoint playlist, an error, and a list of debug infos. Parser
 * fills a public Builder either from a JsonNode tree or from a streaming JsonParser, hands each
 * nested value to its own parser, and then calls build(). Every field is optional, so no
 * required-field checks run, and an empty object {} yields a response with all four fields absent.
 * A contract failure on one field is reported, and that field is left unset while the others are
 * still read.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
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

public class PlaybackResourcesForTenantResponse {
    /**
     * playbackUrlsResponse: PlaybackUrlsForTenantResponse The playback URLs.
     *
     */
    public final Optional<PlaybackUrlsForTenantResponse> playbackUrlsResponse;
    /**
     * debugInfos: DebugInfo[] A list of debugInfos.
     *
     */
    public final Optional<ImmutableList<DebugInfo>> debugInfos;
    /**
     * error: PRSException The error, if any.
     *
     */
    public final Optional<PRSException> error;
    /**
     * cuepointPlaylistResponse: CuepointPlaylistForTenantResponse The list of cuepoints.
     *
     */
    public final Optional<CuepointPlaylistForTenantResponse> cuepointPlaylistResponse;

    /**
     * Each field is wrapped with fromNullable, so a response may carry URLs, cuepoints and an
     * error together, or none of them. Nothing here makes them exclusive.
     */
    private PlaybackResourcesForTenantResponse(@Nonnull final Builder builder) {
        this.playbackUrlsResponse =  Optional.fromNullable(builder.playbackUrlsResponse);
        this.debugInfos =  Optional.fromNullable(builder.debugInfos);
        this.error =  Optional.fromNullable(builder.error);
        this.cuepointPlaylistResponse =  Optional.fromNullable(builder.cuepointPlaylistResponse);
    }

    /**
     * debugInfos is compared as a list, element by element and in order. Two responses that differ
     * only in their debug entries, or in the order of those entries, are therefore unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackResourcesForTenantResponse)) {
            return false;
        }

        final PlaybackResourcesForTenantResponse other = (PlaybackResourcesForTenantResponse)obj;

        return Objects.equal(playbackUrlsResponse, other.playbackUrlsResponse) &&
                Objects.equal(debugInfos, other.debugInfos) &&
                Objects.equal(error, other.error) &&
                Objects.equal(cuepointPlaylistResponse, other.cuepointPlaylistResponse);
    }

    /**
     * Uses the same four fields as equals, keeping hash codes consistent with equality.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(playbackUrlsResponse, debugInfos, error, cuepointPlaylistResponse);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playbackUrlsResponse", playbackUrlsResponse)
                .add("debugInfos", debugInfos)
                .add("error", error)
                .add("cuepointPlaylistResponse", cuepointPlaylistResponse)
                .toString();
    }

    /**
     * Builder for PlaybackResourcesForTenantResponse.
     */
    public static class Builder {
        /**
         * Builder fields are public and unchecked. build() can be called repeatedly and makes a
         * new instance each time from the current values.
         */
        public PlaybackUrlsForTenantResponse playbackUrlsResponse;
        public ImmutableList<DebugInfo> debugInfos;
        public PRSException error;
        public CuepointPlaylistForTenantResponse cuepointPlaylistResponse;

        public PlaybackResourcesForTenantResponse build() {
            return new PlaybackResourcesForTenantResponse(this);
        }
    }

    /**
     * Parser for JSON to PlaybackResourcesForTenantResponse.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesForTenantResponse> {

        /**
         * Traces the streaming path. endTrace is in finally, so the trace closes even if parsing
         * throws.
         */
        @Nonnull
        @Override
        public PlaybackResourcesForTenantResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _timer = proxy.beginTrace("PlaybackResourcesForTenantResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_timer);
            }
        }

        /**
         * Tree variant of the same entry point, traced under a separate ParseTree label.
         */
        @Nonnull
        @Override
        public PlaybackResourcesForTenantResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _timer = proxy.beginTrace("PlaybackResourcesForTenantResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_timer);
            }
        }

        private final PlaybackUrlsForTenantResponse.Parser mPlaybackUrlsForTenantResponseParser;
        /**
         * Turns the debugInfos JSON array into the ImmutableList stored on the builder, using a
         * DebugInfo.Parser for its entries.
         */
        private final ListParser<DebugInfo> mDebugInfoListParser;
        private final CuepointPlaylistForTenantResponse.Parser mCuepointPlaylistForTenantResponseParser;
        private final PRSException.Parser mPRSExceptionParser;

        /**
         * Public Constructor for PlaybackResourcesForTenantResponse Parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mPlaybackUrlsForTenantResponseParser = new PlaybackUrlsForTenantResponse.Parser(mapper);
            this.mDebugInfoListParser = ListParser.newParser(new DebugInfo.Parser(mapper));
            this.mCuepointPlaylistForTenantResponseParser = new CuepointPlaylistForTenantResponse.Parser(mapper);
            this.mPRSExceptionParser = new PRSException.Parser(mapper);
        }

        @Nonnull
        private PlaybackResourcesForTenantResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Only a JSON object is accepted; an array or scalar at the top level is rejected
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackResourcesForTenantResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldIterator = node.fieldNames();

            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "playbackUrlsResponse":
                            // A JSON null leaves the builder field null and so absent. For
                            // example, {"error": null} gives the same result as a missing error
                            // key.
                            builder.playbackUrlsResponse = (fieldNode.isNull() ? null : mPlaybackUrlsForTenantResponseParser.parse(fieldNode));
                            break;
                        case "debugInfos":
                            builder.debugInfos = (fieldNode.isNull() ? null : mDebugInfoListParser.parse(fieldNode));
                            break;
                        case "error":
                            // error is read like any other field; its presence does not stop the
                            // remaining fields from being parsed.
                            builder.error = (fieldNode.isNull() ? null : mPRSExceptionParser.parse(fieldNode));
                            break;
                        case "cuepointPlaylistResponse":
                            builder.cuepointPlaylistResponse = (fieldNode.isNull() ? null : mCuepointPlaylistForTenantResponseParser.parse(fieldNode));
                            break;
                        // Unknown keys in the tree are ignored; no skipping is needed because
                        // values are looked up by name.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    /**
                     * A field that fails to parse is reported and skipped.
                     */
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field checks follow, so whatever survived the loop becomes the response,
            // even if that is nothing.
            return builder.build();
        }

        @Nonnull
        private PlaybackResourcesForTenantResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have positioned the parser on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Tokens other than FIELD_NAME are passed over, and the loop simply advances.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so the VALUE_NULL tests below see
                    // the value's first token.
                    parser.nextToken();
                    token = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "playbackUrlsResponse":
                                builder.playbackUrlsResponse = (token == JsonToken.VALUE_NULL ? null : mPlaybackUrlsForTenantResponseParser.parse(parser));
                                break;
                            case "debugInfos":
                                // For a JSON array, the list parser receives the parser positioned
                                // on START_ARRAY. A repeated debugInfos key replaces the earlier
                                // list rather than merging with it.
                                builder.debugInfos = (token == JsonToken.VALUE_NULL ? null : mDebugInfoListParser.parse(parser));
                                break;
                            case "error":
                                builder.error = (token == JsonToken.VALUE_NULL ? null : mPRSExceptionParser.parse(parser));
                                break;
                            case "cuepointPlaylistResponse":
                                builder.cuepointPlaylistResponse = (token == JsonToken.VALUE_NULL ? null : mCuepointPlaylistForTenantResponseParser.parse(parser));
                                break;
                            default:
                                // Skips an unknown object or array value as a whole, so the next
                                // nextToken reaches the following field name instead of a token
                                // nested inside the skipped value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        /**
                         * A field that fails to parse is reported and skipped.
                         */
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled, expecting each sub-parser to stop on its
                // value's last token.
                token = parser.nextToken();
            }
            // Unlike the request parser, this returns without any null checks, because every field
            // of the response is optional.
            return builder.build();
        }
    }
}
