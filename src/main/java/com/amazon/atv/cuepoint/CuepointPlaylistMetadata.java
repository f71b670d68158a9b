/*
 * Holds the one required flag of an ad cuepoint playlist's metadata and parses it from JSON,
 * either from a tree already built or from a token stream. Both routes wrap the work in a
 * ServiceTypesProxy trace and fill a Builder field by field. A value that fails to parse is
 * reported and skipped, and unknown fields are ignored. The object is rejected when the flag is
 * still null at the end. Instances are immutable and compare by the flag alone.
 */
package com.amazon.atv.cuepoint;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Extra information about an ad cuepoint playlist.
 */
public class CuepointPlaylistMetadata {
    /**
     * Both parsers check this is set before calling build.
     */
    @Nonnull
    public final Boolean showCountdownTimer;

    private CuepointPlaylistMetadata(@Nonnull final Builder builder) {
        // Boolean is immutable, so later changes to the builder's field do not affect this
        // instance.
        showCountdownTimer = builder.showCountdownTimer;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointPlaylistMetadata)) {
            return false;
        }
        final CuepointPlaylistMetadata other = (CuepointPlaylistMetadata) obj;
        // Objects.equal accepts null on either side and otherwise compares with equals.
        return Objects.equal(showCountdownTimer, other.showCountdownTimer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(showCountdownTimer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("showCountdownTimer", showCountdownTimer)
            .toString();
    }

    /**
     * JSON parser for {@link CuepointPlaylistMetadata}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistMetadata> {
        /**
         * The shared BooleanParser instance, set once in the constructor and used by both parse
         * routes.
         */
        private final SimpleParsers.BooleanParser mshowCountdownTimerParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mshowCountdownTimerParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Override
        @Nonnull
        public CuepointPlaylistMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The trace is ended in finally, so it is closed whether parsing returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CuepointPlaylistMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A trace name distinct from the tree route's, so the two routes are recorded apart.
            final Object trace = proxy.beginTrace("CuepointPlaylistMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Throws at once when the node is not a JSON object, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CuepointPlaylistMetadata");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "showCountdownTimer":
                            // An explicit JSON null leaves the field null, and it then fails the
                            // required check below just as a missing key does.
                            builder.showCountdownTimer = value.isNull() ? null : mshowCountdownTimerParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Throws when the flag is still null after the loop, whether its key was absent, null
            // or failed to parse; for example {} fails here.
            JsonParsingUtils.checkNotNull(builder.showCountdownTimer, this, "showCountdownTimer");
            return builder.build();
        }

        @Nonnull
        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already be on the object's START_OBJECT token, and the loop advances
            // until isInsideObject reports the object's end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a step; the loop reaches value tokens only when they are
                // not consumed below.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the field's value, so the value parser and skipChildren both start
                // there; a null is noted before any parsing.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "showCountdownTimer":
                            builder.showCountdownTimer = isNull ? null : mshowCountdownTimerParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field's value, along with any nested object or
                            // array, so the next token read is the next field name or the object's
                            // end.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips any nested content of the value that failed, then reports it and
                    // continues with the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.showCountdownTimer, this, "showCountdownTimer");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link CuepointPlaylistMetadata}.
     */
    public static class Builder {
        /**
         * Public and unchecked: build accepts null here, and the non-null rule is enforced by the
         * parsers.
         */
        public Boolean showCountdownTimer;

        @Nonnull
        public CuepointPlaylistMetadata build() {
            return new CuepointPlaylistMetadata(this);
        }
    }
}
