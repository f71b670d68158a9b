/*
 * Holds immutable metadata for a video clip: two long values, duration and timecode, plus optional
 * id and title strings. Parser fills a Builder from either a JsonNode tree or a streaming
 * JsonParser, each run wrapped in a ServiceTypesProxy trace, and a field that breaks its contract
 * is reported and skipped so the other fields still parse. Builder.build passes the builder to the
 * private constructor, which wraps null strings as absent Optionals, so consumers test isPresent
 * rather than null. A duration or timecode that is missing, null or rejected leaves the builder's
 * default of 0.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Some metadata about a snippet of video. This info can be used to create a playable clip.
 */
public class ClipLink {
    /**
     * Duration of the clip
     */
    public final long duration;
    /**
     * Timecode where the video clip occurs in the movie
     */
    public final long timecode;
    /**
     * Clip ID
     */
    public final Optional<String> id;
    /**
     * Title of the movie clip
     */
    public final Optional<String> title;

    /**
     * Longs are copied as they stand; Optional.fromNullable turns a null id or title into
     * Optional.absent(), so these fields themselves are never null.
     */
    private ClipLink(@Nonnull final Builder builder) {
        duration = builder.duration;
        timecode = builder.timecode;
        id = Optional.fromNullable(builder.id);
        title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClipLink)) {
            return false;
        }
        final ClipLink rhs = (ClipLink) obj;
        // Equality covers all four fields; two absent Optionals are equal, so clips that both lack
        // an id match when the other fields agree, and hashCode below uses the same four fields.
        return Objects.equal(duration, rhs.duration) && 
                Objects.equal(timecode, rhs.timecode) && 
                Objects.equal(id, rhs.id) && 
                Objects.equal(title, rhs.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(duration, timecode, id, title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        .add("duration", duration)
        .add("timecode", timecode)
        .add("id", id)
        .add("title", title)
        .toString();
    }

    /**
     * Parser that handles parsing into a ClipLink object
     */
    public static class Parser extends JacksonJsonParserBase<ClipLink> {
        /**
         * One shared string parser instance, used by both parse paths for id and title.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public ClipLink parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parsing throws, pairing each beginTrace
            // with exactly one endTrace.
            final Object _trace = proxy.beginTrace("ClipLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public ClipLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same pairing as the tree path, under its own trace label.
            final Object _trace = proxy.beginTrace("ClipLink:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        private ClipLink parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "ClipLink");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "duration":
                            // A long can't hold null, so null becomes a contract error; the catch
                            // logs it and the builder keeps duration at 0.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field duration can't be null");
                            }
                            // If parsePrimitiveLong signals a bad value with
                            // JsonContractException, it is logged the same way and duration stays
                            // 0.
                            builder.duration = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "timecode":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field timecode can't be null");
                            }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "id":
                            // JSON null stores null here, which the constructor then turns into an
                            // absent Optional.
                            builder.id = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "title":
                            builder.title = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        // Unknown fields are ignored; the tree already holds their values, so
                        // nothing has to be skipped.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Logging instead of rethrowing keeps the parse going: {"duration": null,
                    // "timecode": 5000} yields a clip with duration 0, timecode 5000 and absent id
                    // and title.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse " + "when parsing ClipLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return builder.build();
        }

        @Nonnull
        private ClipLink parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonToken token;
            
            // The caller must already have moved the parser onto START_OBJECT; this method does
            // not read the opening brace itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each pass reads one token; the loop stops once isInsideObject rejects the token just
            // read.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so token describes it and the value parsers read from this
                // current position.
                token = parser.nextToken();

                try {
                    switch (fieldName) {
                        case "duration":
                            // A VALUE_NULL token is a single scalar, so after the catch logs the
                            // error the next nextToken moves cleanly past it.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field duration can't be null");
                            }
                            builder.duration = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "timecode":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field timecode can't be null");
                            }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "id":
                            // A null token leaves id null, later absent; any other token is handed
                            // to the string parser at the current position.
                            builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "title":
                            builder.title = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // skipChildren jumps past a nested object or array so the loop resumes
                            // at the next field name; on a scalar it does nothing and the next
                            // nextToken steps over it.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse " + "when parsing ClipLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return builder.build();
        }
    }

    /**
     * Builder for constructing a ClipLink
     */
    public static class Builder {
        /**
         * See {@link ClipLink#duration}
         */
        public long duration;
        /**
         * See {@link ClipLink#timecode}
         */
        public long timecode;
        /**
         * See {@link ClipLink#id}
         */
        public String id;
        /**
         * See {@link ClipLink#title}
         */
        public String title;

        /**
         * Builds the ClipLink object
         * 
         * @return ClipLink
         */
        public ClipLink build() {
            // Each call makes a new ClipLink from the builder's current fields, so changing the
            // builder afterwards does not alter clips already built.
            return new ClipLink(this);
        }
    }

}
