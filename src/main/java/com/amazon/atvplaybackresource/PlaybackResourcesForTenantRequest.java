/*
 * Models a tenant's request for playback resources as an immutable value and reads it from JSON:
 * the caller's IP address, a tenant ID, and optional cuepoint-playlist and playback-URL
 * sub-requests. Parser offers two paths, one over a Jackson JsonNode tree and one over a streaming
 * JsonParser. Both fill a Builder field by field, hand the two nested objects to their own
 * parsers, and finish with build(). The constructor is private, so Builder is the only way to make
 * an instance. A field that breaks its contract is reported and skipped, but ipAddress and
 * tenantId must end up non-null for build() to succeed.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class PlaybackResourcesForTenantRequest {
    /**
     * cuepointPlaylistRequest: CuepointPlaylistForTenantRequest Request to get the list of cuepoints.
     *
     */
    public final Optional<CuepointPlaylistForTenantRequest> cuepointPlaylistRequest;
    /**
     * ipAddress: String Address of the calling device.
     *
     */
    public final String ipAddress;
    /**
     * tenantId: String Tenant on whose behalf the request is made.
     *
     */
    public final String tenantId;
    /**
     * playbackUrlsRequest: PlaybackUrlsForTenantRequest Request to get the playback urls.
     *
     */
    public final Optional<PlaybackUrlsForTenantRequest> playbackUrlsRequest;

    /**
     * Optional fields are wrapped with fromNullable, so they are never null, only absent. The two
     * required strings throw NullPointerException here if the builder left them unset, so build()
     * fails at once rather than producing a half-filled request.
     */
    private PlaybackResourcesForTenantRequest(@Nonnull final Builder builder) {
        this.cuepointPlaylistRequest =  Optional.fromNullable(builder.cuepointPlaylistRequest);
        this.ipAddress = Preconditions.<String> checkNotNull(builder.ipAddress, "Unexpected null field: ipAddress");
        this.tenantId = Preconditions.<String> checkNotNull(builder.tenantId, "Unexpected null field: tenantId");
        this.playbackUrlsRequest =  Optional.fromNullable(builder.playbackUrlsRequest);
    }

    /**
     * Compares all four fields. Two Optional.absent values are equal, so two requests that both
     * omit a sub-request match on that field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackResourcesForTenantRequest)) {
            return false;
        }

        final PlaybackResourcesForTenantRequest other = (PlaybackResourcesForTenantRequest)obj;

        return Objects.equal(cuepointPlaylistRequest, other.cuepointPlaylistRequest) &&
                Objects.equal(ipAddress, other.ipAddress) &&
                Objects.equal(tenantId, other.tenantId) &&
                Objects.equal(playbackUrlsRequest, other.playbackUrlsRequest);
    }

    /**
     * Hashes the same four fields that equals compares, so equal requests always produce equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(cuepointPlaylistRequest, ipAddress, tenantId, playbackUrlsRequest);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cuepointPlaylistRequest", cuepointPlaylistRequest)
                .add("ipAddress", ipAddress)
                .add("tenantId", tenantId)
                .add("playbackUrlsRequest", playbackUrlsRequest)
                .toString();
    }

    /**
     * Builder for PlaybackResourcesForTenantRequest.
     */
    public static class Builder {
        /**
         * Builder fields are public and unchecked until build(). build() can be called more than
         * once, and each call makes a new instance from the current values.
         */
        public CuepointPlaylistForTenantRequest cuepointPlaylistRequest;
        public String ipAddress;
        public String tenantId;
        public PlaybackUrlsForTenantRequest playbackUrlsRequest;

        public PlaybackResourcesForTenantRequest build() {
            return new PlaybackResourcesForTenantRequest(this);
        }
    }

    /**
     * Parser for JSON to PlaybackResourcesForTenantRequest.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesForTenantRequest> {

        /**
         * Wraps the streaming path in a trace. endTrace sits in finally, so the trace is closed
         * even when parsing throws.
         */
        @Nonnull
        @Override
        public PlaybackResourcesForTenantRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _timer = proxy.beginTrace("PlaybackResourcesForTenantRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_timer);
            }
        }

        /**
         * Same as the streaming overload but for an already-built tree, traced under its own
         * ParseTree label.
         */
        @Nonnull
        @Override
        public PlaybackResourcesForTenantRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _timer = proxy.beginTrace("PlaybackResourcesForTenantRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_timer);
            }
        }

        /**
         * Sub-parsers are made once per Parser and reused for every call.
         */
        private final CuepointPlaylistForTenantRequest.Parser mCuepointPlaylistForTenantRequestParser;
        /**
         * Both string fields use the same shared StringParser INSTANCE.
         */
        private final SimpleParsers.StringParser mipParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        private final PlaybackUrlsForTenantRequest.Parser mPlaybackUrlsForTenantRequestParser;

        /**
         * Public Constructor for PlaybackResourcesForTenantRequest Parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mCuepointPlaylistForTenantRequestParser = new CuepointPlaylistForTenantRequest.Parser(mapper);
            this.mipParser = SimpleParsers.StringParser.INSTANCE;
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            this.mPlaybackUrlsForTenantRequestParser = new PlaybackUrlsForTenantRequest.Parser(mapper);
        }

        @Nonnull
        private PlaybackResourcesForTenantRequest parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackResourcesForTenantRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldIterator = node.fieldNames();

            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "cuepointPlaylistRequest":
                            // A JSON null sets the builder field to null, which the constructor
                            // turns into Optional.absent. For example, {"cuepointPlaylistRequest":
                            // null, ...} gives the same absent value as omitting the key.
                            builder.cuepointPlaylistRequest = (fieldNode.isNull() ? null : mCuepointPlaylistForTenantRequestParser.parse(fieldNode));
                            break;
                        case "ipAddress":
                            // A JSON null here leaves ipAddress null, and the check after the loop
                            // then applies.
                            builder.ipAddress = (fieldNode.isNull() ? null : mipParser.parse(fieldNode));
                            break;
                        case "tenantId":
                            builder.tenantId = (fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                            break;
                        case "playbackUrlsRequest":
                            builder.playbackUrlsRequest = (fieldNode.isNull() ? null : mPlaybackUrlsForTenantRequestParser.parse(fieldNode));
                            break;
                        // Unknown keys are ignored; a tree needs no skipping because each value is
                        // looked up by name.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    /**
                     * A field that fails to parse is reported and skipped; required fields
                     * are checked after the loop.
                     */
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after every field has been read, so they cover a required value
            // that was missing, JSON null, or dropped by the catch above. If a null still reached
            // build(), the constructor's checkNotNull would throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
            JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
            return builder.build();
        }

        @Nonnull
        private PlaybackResourcesForTenantRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; this method
            // does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Moves to the first FIELD_NAME, or to END_OBJECT for {}. In the {} case the loop body
            // never runs and both required fields stay null for the checks below.
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the name to its value, so token holds the value's first token and
                    // the VALUE_NULL tests below read the value rather than the name.
                    parser.nextToken();
                    token = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "cuepointPlaylistRequest":
                                builder.cuepointPlaylistRequest = (token == JsonToken.VALUE_NULL ? null : mCuepointPlaylistForTenantRequestParser.parse(parser));
                                break;
                            case "ipAddress":
                                // A repeated key overwrites the earlier value, so the last
                                // occurrence wins.
                                builder.ipAddress = (token == JsonToken.VALUE_NULL ? null : mipParser.parse(parser));
                                break;
                            case "tenantId":
                                builder.tenantId = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser));
                                break;
                            case "playbackUrlsRequest":
                                builder.playbackUrlsRequest = (token == JsonToken.VALUE_NULL ? null : mPlaybackUrlsForTenantRequestParser.parse(parser));
                                break;
                            default:
                                // An unknown field's value may be an object or array. skipChildren
                                // moves to its matching end token and does nothing for a scalar,
                                // so the nextToken at the bottom of the loop lands on the next
                                // field name rather than inside the skipped value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        /**
                         * A field that fails to parse is reported and skipped; required fields
                         * are checked after the loop.
                         */
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled. The loop expects each sub-parser to leave
                // the parser on the last token of its value, as skipChildren does for unknown
                // fields.
                token = parser.nextToken();
            }
            // Same required-field checks as the tree path, so both entry points accept and reject
            // the same inputs.
            JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
            JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
            return builder.build();
        }
    }
}
