/*
 * Holds the per-title results of a release call, a map from a string key to a
 * DownloadReleaseStatus, and reads it from JSON. Parser accepts a tree node or a streaming parser
 * and feeds the single known key, "results", into a Builder. Builder.build wraps that key's value
 * in an Optional, so a missing, null or unparseable map ends absent. Other keys are ignored, and a
 * contract failure is reported while parsing carries on.
 */
package com.amazon.av.clientdownloadservice;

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
 * Response of a release call: the outcome per title id.
 */
public class ReleaseOutput {
    /**
     * Absent when results was missing, null or failed to parse; never null itself.
     */
    public final Optional<ImmutableMap<String, DownloadReleaseStatus>> results;

    private ReleaseOutput(@Nonnull final Builder builder) {
        results = Optional.fromNullable(builder.results);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseOutput)) {
            return false;
        }
        final ReleaseOutput other = (ReleaseOutput) obj;
        // Equal when both maps are absent or both hold equal maps.
        return Objects.equal(results, other.results);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares.
        return Objects.hashCode(results);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("results", results)
            .toString();
    }

    /**
     * JSON parser for {@link ReleaseOutput}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ReleaseOutput> {
        private final MapParser<String, DownloadReleaseStatus> mresultsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Keys go through the plain string parser and each value through a
            // DownloadReleaseStatus parser. Both are created once here and reused for every parse.
            mresultsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new DownloadReleaseStatus.Parser(mapper));
        }

        @Override
        @Nonnull
        public ReleaseOutput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally closes it on both success and exception.
            final Object trace = proxy.beginTrace("ReleaseOutput:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ReleaseOutput parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ReleaseOutput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ReleaseOutput parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before the builder is made.
            JsonParsingUtils.throwIfNotObject(node, "ReleaseOutput");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "results":
                            // JSON null stores null, so build yields absent; any other value must
                            // be an object the map parser accepts.
                            builder.results = value.isNull() ? null : mresultsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failed map is reported and the builder keeps null, so the output still
                    // builds, with results absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private ReleaseOutput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Requires the stream to be positioned on the opening brace of this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves to the value token and notes a JSON null so the map parser never receives
                // it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "results":
                            // The map parser consumes the value starting from the current token.
                            builder.results = isNull ? null : mresultsParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped: a nested object or array is jumped over in
                            // full, and a scalar needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the current token is still an opening brace or bracket, such as when
                    // the failure came before any of the map was read, skipChildren moves past the
                    // rest of the value; on other tokens it does nothing.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ReleaseOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ReleaseOutput}.
     */
    public static class Builder {
        /**
         * Stays null unless assigned; build wraps whatever it holds at that moment.
         */
        public ImmutableMap<String, DownloadReleaseStatus> results;

        @Nonnull
        public ReleaseOutput build() {
            return new ReleaseOutput(this);
        }
    }
}
