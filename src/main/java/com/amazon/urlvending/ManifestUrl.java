/*
 * Maps one JSON object onto an immutable ManifestUrl with eleven optional fields, ten strings and
 * one Long (duration). Parser reads either a JsonNode tree or a streaming JsonParser. Both paths
 * fill a mutable Builder field by field and then call build, which wraps each builder value in
 * Optional. A JSON null, an omitted key, or a value whose parser throws JsonContractException all
 * leave the field absent. Unknown keys are ignored. Urls.Parser creates this parser for its
 * "manifest" field.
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
 * The manifest URL of a URL set, with what it serves.
 */
public class ManifestUrl {
    /**
     * A field is Optional.absent() when the key was missing, the value was JSON null, or its
     * parser threw JsonContractException. For example, {"url":"u","duration":null} gives url =
     * Optional.of("u") and duration absent.
     */
    public final Optional<String> url;
    public final Optional<String> cdn;
    public final Optional<String> drm;
    public final Optional<String> streamingTechnology;
    public final Optional<Long> duration;
    public final Optional<String> startTime;
    public final Optional<String> contiguityType;
    public final Optional<String> fragmentRepresentation;
    public final Optional<String> subtitleRepresentation;
    public final Optional<String> livePlaybackStreamId;
    public final Optional<String> origin;

    /**
     * Optional.fromNullable turns each null builder field into absent. Later changes to the
     * builder do not alter this object's already-assigned fields.
     */
    private ManifestUrl(@Nonnull final Builder builder) {
        url = Optional.fromNullable(builder.url);
        cdn = Optional.fromNullable(builder.cdn);
        drm = Optional.fromNullable(builder.drm);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        duration = Optional.fromNullable(builder.duration);
        startTime = Optional.fromNullable(builder.startTime);
        contiguityType = Optional.fromNullable(builder.contiguityType);
        fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
        subtitleRepresentation = Optional.fromNullable(builder.subtitleRepresentation);
        livePlaybackStreamId = Optional.fromNullable(builder.livePlaybackStreamId);
        origin = Optional.fromNullable(builder.origin);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ManifestUrl)) {
            return false;
        }
        final ManifestUrl other = (ManifestUrl) obj;
        // Compares all eleven Optionals in order. A field added to the class must also be added
        // here, in hashCode and toString, in the Builder and constructor, and in both parse
        // switches.
        return Objects.equal(url, other.url)
            && Objects.equal(cdn, other.cdn)
            && Objects.equal(drm, other.drm)
            && Objects.equal(streamingTechnology, other.streamingTechnology)
            && Objects.equal(duration, other.duration)
            && Objects.equal(startTime, other.startTime)
            && Objects.equal(contiguityType, other.contiguityType)
            && Objects.equal(fragmentRepresentation, other.fragmentRepresentation)
            && Objects.equal(subtitleRepresentation, other.subtitleRepresentation)
            && Objects.equal(livePlaybackStreamId, other.livePlaybackStreamId)
            && Objects.equal(origin, other.origin);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects get equal hashes.
        return Objects.hashCode(url, cdn, drm, streamingTechnology, duration, startTime, contiguityType, fragmentRepresentation, subtitleRepresentation, livePlaybackStreamId, origin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("url", url)
            .add("cdn", cdn)
            .add("drm", drm)
            .add("streamingTechnology", streamingTechnology)
            .add("duration", duration)
            .add("startTime", startTime)
            .add("contiguityType", contiguityType)
            .add("fragmentRepresentation", fragmentRepresentation)
            .add("subtitleRepresentation", subtitleRepresentation)
            .add("livePlaybackStreamId", livePlaybackStreamId)
            .add("origin", origin)
            .toString();
    }

    /**
     * JSON parser for {@link ManifestUrl}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ManifestUrl> {
        /**
         * One parser per JSON field, each assigned the shared SimpleParsers instance in the
         * constructor. The streaming and tree paths use the same parsers.
         */
        private final SimpleParsers.StringParser murlParser;
        private final SimpleParsers.StringParser mcdnParser;
        private final SimpleParsers.StringParser mdrmParser;
        private final SimpleParsers.StringParser mstreamingTechnologyParser;
        private final SimpleParsers.LongParser mdurationParser;
        private final SimpleParsers.StringParser mstartTimeParser;
        private final SimpleParsers.StringParser mcontiguityTypeParser;
        private final SimpleParsers.StringParser mfragmentRepresentationParser;
        private final SimpleParsers.StringParser msubtitleRepresentationParser;
        private final SimpleParsers.StringParser mlivePlaybackStreamIdParser;
        private final SimpleParsers.StringParser moriginParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            murlParser = SimpleParsers.StringParser.INSTANCE;
            mcdnParser = SimpleParsers.StringParser.INSTANCE;
            mdrmParser = SimpleParsers.StringParser.INSTANCE;
            mstreamingTechnologyParser = SimpleParsers.StringParser.INSTANCE;
            mdurationParser = SimpleParsers.LongParser.INSTANCE;
            mstartTimeParser = SimpleParsers.StringParser.INSTANCE;
            mcontiguityTypeParser = SimpleParsers.StringParser.INSTANCE;
            mfragmentRepresentationParser = SimpleParsers.StringParser.INSTANCE;
            msubtitleRepresentationParser = SimpleParsers.StringParser.INSTANCE;
            mlivePlaybackStreamIdParser = SimpleParsers.StringParser.INSTANCE;
            moriginParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public ManifestUrl parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path is traced as "ManifestUrl:ParseTree" and the streaming path as
            // "ManifestUrl:Parse". The finally block closes the trace even when parsing throws.
            final Object trace = proxy.beginTrace("ManifestUrl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ManifestUrl parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ManifestUrl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ManifestUrl parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The object check runs before the builder is created. A non-object node fails the
            // whole ManifestUrl, not a single field.
            JsonParsingUtils.throwIfNotObject(node, "ManifestUrl");
            final Builder builder = new Builder();
            // Visits keys in the node's own order. Each recognised key assigns its builder field,
            // and keys the switch doesn't list fall to the default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "url":
                            // A JSON null is stored as null rather than passed to the parser, so
                            // it ends up as Optional.absent() and not as a parse failure.
                            builder.url = value.isNull() ? null : murlParser.parse(value);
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
                        case "duration":
                            builder.duration = value.isNull() ? null : mdurationParser.parse(value);
                            break;
                        case "startTime":
                            builder.startTime = value.isNull() ? null : mstartTimeParser.parse(value);
                            break;
                        case "contiguityType":
                            builder.contiguityType = value.isNull() ? null : mcontiguityTypeParser.parse(value);
                            break;
                        case "fragmentRepresentation":
                            builder.fragmentRepresentation = value.isNull() ? null : mfragmentRepresentationParser.parse(value);
                            break;
                        case "subtitleRepresentation":
                            builder.subtitleRepresentation = value.isNull() ? null : msubtitleRepresentationParser.parse(value);
                            break;
                        case "livePlaybackStreamId":
                            builder.livePlaybackStreamId = value.isNull() ? null : mlivePlaybackStreamIdParser.parse(value);
                            break;
                        case "origin":
                            builder.origin = value.isNull() ? null : moriginParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here, so an IOException still aborts
                    // the whole parse. After reporting, the loop moves to the next key and the
                    // failed field keeps whatever the builder already held, null unless set
                    // earlier.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private ManifestUrl parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on the object's START_OBJECT token; the loop below
            // begins by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Each pass reads one token. The loop runs while JsonValidator.isInsideObject accepts
            // that token, and the last token read is left as the parser's current token for the
            // caller.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a field. Any other token reached at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances from the field name to its value, so each value parser starts on the
                // value's first token and the null test reads that token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "url":
                            // For a repeated key in the stream, the later value overwrites the
                            // earlier one in the builder.
                            builder.url = isNull ? null : murlParser.parse(parser);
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
                        case "duration":
                            builder.duration = isNull ? null : mdurationParser.parse(parser);
                            break;
                        case "startTime":
                            builder.startTime = isNull ? null : mstartTimeParser.parse(parser);
                            break;
                        case "contiguityType":
                            builder.contiguityType = isNull ? null : mcontiguityTypeParser.parse(parser);
                            break;
                        case "fragmentRepresentation":
                            builder.fragmentRepresentation = isNull ? null : mfragmentRepresentationParser.parse(parser);
                            break;
                        case "subtitleRepresentation":
                            builder.subtitleRepresentation = isNull ? null : msubtitleRepresentationParser.parse(parser);
                            break;
                        case "livePlaybackStreamId":
                            builder.livePlaybackStreamId = isNull ? null : mlivePlaybackStreamIdParser.parse(parser);
                            break;
                        case "origin":
                            builder.origin = isNull ? null : moriginParser.parse(parser);
                            break;
                        default:
                            // An unknown object or array value is skipped to its closing token, so
                            // its inner field names are not read as fields of this ManifestUrl.
                            // For a scalar value this does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the failed parser is still on a container's opening token, for example
                    // an object where a string was expected, this skips that container so the loop
                    // resumes at this object's next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builds even when some or all fields failed, so a failed field costs only that field
            // and not the whole manifest.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ManifestUrl}.
     */
    public static class Builder {
        /**
         * Public mutable holders that the parsers fill directly. Any of them may stay null, which
         * build turns into an absent Optional.
         */
        public String url;
        public String cdn;
        public String drm;
        public String streamingTechnology;
        public Long duration;
        public String startTime;
        public String contiguityType;
        public String fragmentRepresentation;
        public String subtitleRepresentation;
        public String livePlaybackStreamId;
        public String origin;

        @Nonnull
        public ManifestUrl build() {
            return new ManifestUrl(this);
        }
    }
}
