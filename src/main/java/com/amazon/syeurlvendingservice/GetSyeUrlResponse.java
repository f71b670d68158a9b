/*
 * Holds a live stream's list of CDNs, start time and duration, parsed from a JSON object. The
 * Parser builds its list, string and long sub-parsers once and offers two paths: one walks the
 * field names of a parsed tree, the other walks tokens from a streaming parser. Both fill the same
 * Builder, report the fields that fail and then require duration. An absent or null list or start
 * time becomes an absent Optional when the Builder is turned into a response.
 */
package com.amazon.syeurlvendingservice;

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
 * The CDNs of a Sye live stream, with its start time (UTC, yyyy-MM-ddTHH:mm:ss) and duration in seconds.
 */
public class GetSyeUrlResponse {
    public final Optional<ImmutableList<com.amazon.syeurlvendingservice.type.Cdn>> listOfCdns;
    public final Optional<String> startTime;
    /**
     * Boxed because the Builder holds it as a Long, so an unset or null value can be detected by
     * the parser's check.
     */
    @Nonnull
    public final Long duration;

    private GetSyeUrlResponse(@Nonnull final Builder builder) {
        // fromNullable turns an unset builder field into Optional.absent(), so callers test for
        // presence instead of null.
        listOfCdns = Optional.fromNullable(builder.listOfCdns);
        startTime = Optional.fromNullable(builder.startTime);
        duration = builder.duration;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetSyeUrlResponse)) {
            return false;
        }
        final GetSyeUrlResponse other = (GetSyeUrlResponse) obj;
        // Compares the Optionals themselves, so absent equals absent and present values compare
        // their contents.
        return Objects.equal(listOfCdns, other.listOfCdns)
            && Objects.equal(startTime, other.startTime)
            && Objects.equal(duration, other.duration);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(listOfCdns, startTime, duration);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("listOfCdns", listOfCdns)
            .add("startTime", startTime)
            .add("duration", duration)
            .toString();
    }

    /**
     * JSON parser for {@link GetSyeUrlResponse}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeUrlResponse> {
        private final ListParser<com.amazon.syeurlvendingservice.type.Cdn> mlistOfCdnsParser;
        private final SimpleParsers.StringParser mstartTimeParser;
        private final SimpleParsers.LongParser mdurationParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The sub-parsers are built once per Parser and reused on every call; the list parser
            // wraps a Cdn parser that shares the same mapper.
            mlistOfCdnsParser = ListParser.newParser(new com.amazon.syeurlvendingservice.type.Cdn.Parser(mapper));
            mstartTimeParser = SimpleParsers.StringParser.INSTANCE;
            mdurationParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        @Nonnull
        public GetSyeUrlResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("GetSyeUrlResponse:ParseTree");
            try {
                // Both overloads delegate to parseInternal inside a trace closed in finally; only
                // the trace name differs.
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetSyeUrlResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("GetSyeUrlResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private GetSyeUrlResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetSyeUrlResponse");
            final Builder builder = new Builder();
            // Walks the names actually present, in the tree's order; any name outside the switch
            // falls to default and is ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "listOfCdns":
                            // An explicit null sets the field back to null instead of calling the
                            // sub-parser.
                            builder.listOfCdns = value.isNull() ? null : mlistOfCdnsParser.parse(value);
                            break;
                        case "startTime":
                            builder.startTime = value.isNull() ? null : mstartTimeParser.parse(value);
                            break;
                        case "duration":
                            builder.duration = value.isNull() ? null : mdurationParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failed field keeps whatever it held before, and the walk goes on to the
                    // next name.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing GetSyeUrlResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"startTime": "x", "duration": 120} gives an absent list, start time x and
            // duration 120; with no duration, or with "duration": null, this check fails.
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            return builder.build();
        }

        @Nonnull
        private GetSyeUrlResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must stand on the object's opening token; the loop then advances from
            // there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Stops at the first token for which isInsideObject is false; tokens that are not
            // field names are passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves the parser onto the value, so each sub-parser, skipChildren and the null
                // test all start from the value's first token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "listOfCdns":
                            builder.listOfCdns = isNull ? null : mlistOfCdnsParser.parse(parser);
                            break;
                        case "startTime":
                            builder.startTime = isNull ? null : mstartTimeParser.parse(parser);
                            break;
                        case "duration":
                            // A repeated name overwrites the earlier value: {"duration": 30,
                            // "duration": null} leaves duration null, and the check after the loop
                            // fails.
                            builder.duration = isNull ? null : mdurationParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown object or array to its matching end; a scalar value
                            // needs nothing, since it is a single token.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the parser still stands on the value's opening object or array token,
                    // this passes over the rest of that value, so the loop does not read its inner
                    // tokens as fields.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing GetSyeUrlResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link GetSyeUrlResponse}.
     */
    public static class Builder {
        /**
         * Public fields filled in by the parser; duration must be non-null for either parse path
         * to reach build.
         */
        public ImmutableList<com.amazon.syeurlvendingservice.type.Cdn> listOfCdns;
        public String startTime;
        public Long duration;

        @Nonnull
        public GetSyeUrlResponse build() {
            return new GetSyeUrlResponse(this);
        }
    }
}
