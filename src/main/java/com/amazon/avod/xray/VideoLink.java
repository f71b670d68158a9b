/*
 * Holds a single required gti string and builds it from JSON. Parser accepts either an already
 * parsed JsonNode tree or a streaming JsonParser. Each public parse method opens a trace,
 * delegates to the matching parseInternal and closes the trace. Each parseInternal fills a fresh
 * Builder field by field, logs and skips a field whose value fails to parse, and rejects the
 * result if gti is still null. Only then does Builder.build create the immutable VideoLink.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** A VideoLink represents a link to a video. */
public class VideoLink {

    /**
     * Never null after construction, because the constructor checks it.
     */
    public final String gti;

    /**
     * Only Builder.build calls this. Preconditions.checkNotNull throws NullPointerException with
     * the field name, which guards Builders that are filled by hand rather than by Parser.
     */
    private VideoLink(@Nonnull final Builder builder) {
        gti = Preconditions.checkNotNull(builder.gti, "Unexpected null field: gti");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof VideoLink)) {
            return false;
        }

        final VideoLink other = (VideoLink) obj;
        // Equality depends only on gti, as hashCode below does, so two links with the same gti are
        // interchangeable as map or set keys.
        return Objects.equal(gti, other.gti);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(gti);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("gti", gti)
                .toString();
    }

    /** Parses JSON into an instance of {@code VideoLink}. This class is thread-safe. */
    public static class Parser extends JacksonJsonParserBase<VideoLink> {

        /**
         * Reads the gti value in both the tree path and the streaming path.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public VideoLink parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The token from beginTrace must be handed back to endTrace, and the finally block
            // closes the trace even when parsing throws.
            final Object token = proxy.beginTrace("VideoLink:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Override
        @Nonnull
        public VideoLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("VideoLink:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Nonnull
        private VideoLink parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {

            // Fails fast on an array or scalar, so fieldNames below is only walked on an object.
            JsonParsingUtils.throwIfNotObject(tree, "VideoLink");

            // Each call creates its own Builder, so concurrent parses share no mutable state.
            final Builder builder = new Builder();

            // The switch has no default, so unknown keys are ignored. A JSON null for gti sets it
            // to null, which the check after the loop then rejects.
            for (Iterator<String> iter = tree.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode node = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "gti":
                            builder.gti = node.isNull() ? null : mStringParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    // A bad field value is reported and skipped rather than aborting the whole
                    // object. Only JsonContractException is caught, so an IOException still
                    // propagates to the caller.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing VideoLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after the loop, so a gti that is missing, null or failed to parse is rejected
            // here rather than inside the loop.
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");

            return builder.build();

        }

        @Nonnull
        private VideoLink parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token, because nothing here advances to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {

                // Only a FIELD_NAME token starts a member, so any other token reached at this
                // level is passed over.
                if (token != JsonToken.FIELD_NAME)
                    continue;

                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so fieldNameToken holds the value's token (for example
                // VALUE_NULL or VALUE_STRING) rather than the name's.
                parser.nextToken();
                final JsonToken fieldNameToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "gti":
                            // If gti appears more than once, each occurrence overwrites the
                            // earlier one, so the last value that parsed wins.
                            builder.gti = fieldNameToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown fields must be consumed. skipChildren jumps past a nested
                            // object or array so that its inner field names are not read as
                            // VideoLink fields, and it does nothing for a scalar value.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing VideoLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");

            return builder.build();

        }
    }

    /**
     * Parser sets the public field directly. Leaving gti unset makes build throw
     * NullPointerException.
     */
    public static class Builder {
        public String gti;

        @Nonnull
        public VideoLink build() {
            return new VideoLink(this);
        }
    }
}
