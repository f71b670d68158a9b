/*
 * OnDeviceDownload is an immutable record of up to seven optional facts about a downloaded title,
 * with JSON reading and writing built in. Callers fill a mutable Builder with nullable values, and
 * build() wraps each value in a Guava Optional, so a null becomes absent. Parser fills a Builder
 * from a JSON object, either a JsonNode tree or a streaming JsonParser. It reports a field that
 * fails its contract and moves on to the next field. Generator writes back only the present
 * fields, and equals, hashCode and toString all cover the same seven fields.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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

public class OnDeviceDownload {
    /**
     * Each field is absent when the Builder value was null, which after parsing means the key was
     * missing, held JSON null, or failed to parse.
     */
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<DownloadState> downloadState;
    public final Optional<Boolean> watched;
    public final Optional<Long> viewingEndTime;
    public final Optional<String> titleId;
    public final Optional<Long> lastRefreshTime;
    public final Optional<TitleState> titleState;

    /**
     * Private, so build() is the only way to create an instance. The values are read from the
     * builder once, so changes to the builder after build() do not reach this object.
     */
    private OnDeviceDownload(@Nonnull final Builder builder) {
        // Simply initialize all of the fields, moving them into immutable Optionals for null-safe access
        this.ownerApplication = Optional.fromNullable(builder.ownerApplication);
        this.downloadState = Optional.fromNullable(builder.downloadState);
        this.watched = Optional.fromNullable(builder.watched);
        this.viewingEndTime = Optional.fromNullable(builder.viewingEndTime);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.lastRefreshTime = Optional.fromNullable(builder.lastRefreshTime);
        this.titleState = Optional.fromNullable(builder.titleState);
    }

    /**
     * The Builder has public mutable fields and does no validation, so any field may stay null.
     * build() can be called many times, and each call snapshots the current values into a new
     * OnDeviceDownload.
     */
    public static class Builder {
        public OwnerApplicationType ownerApplication;
        public DownloadState downloadState;
        public Boolean watched;
        public Long viewingEndTime;
        public String titleId;
        public Long lastRefreshTime;
        public TitleState titleState;

        public OnDeviceDownload build() {
            return new OnDeviceDownload(this);
        }
    }

    /**
     * The value parsers are created once per Parser. viewingEndTime and lastRefreshTime share the
     * single long parser.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownload> {
            private final EnumParser<TitleState> mtitleStateParser = EnumParser.newParser(TitleState.class);
            private final SimpleParsers.BooleanParser mboolTypeParser = SimpleParsers.BooleanParser.INSTANCE;
            private final EnumParser<OwnerApplicationType> mownerApplicationTypeParser = EnumParser.newParser(OwnerApplicationType.class);
            private final SimpleParsers.LongParser mlongTypeParser = SimpleParsers.LongParser.INSTANCE;
            private final SimpleParsers.StringParser mtitleIdentifierTypeParser = SimpleParsers.StringParser.INSTANCE;
            private final EnumParser<DownloadState> mdownloadStateParser = EnumParser.newParser(DownloadState.class);
            public Parser(@Nonnull final ObjectMapper mapper) {
                super(mapper);
            }

            @Nonnull
            @Override
            public OnDeviceDownload parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
                final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                Object parseTraceToken = proxy.beginTrace("OnDeviceDownload:ParseTree");
                try {
                    return parseInternal(node);
                } finally {
                    proxy.endTrace(parseTraceToken);
                }
            }

            @Nonnull
            @Override
            public OnDeviceDownload parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
                // This is the streaming counterpart of the tree overload, traced under its own
                // label. The parser must be positioned on the object's START_OBJECT token.
                final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                Object parseTraceToken = proxy.beginTrace("OnDeviceDownload:Parse");
                try {
                    return parseInternal(parser);
                } finally {
                    proxy.endTrace(parseTraceToken);
                }
            }

            @Nonnull
            private OnDeviceDownload parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
                JsonParsingUtils.throwIfNotObject(node, "OnDeviceDownload");
                final Builder builder = new OnDeviceDownload.Builder();

                // Fields are visited in the node's own order. A JSON null is stored as null, the
                // same as a missing key, and unknown names hit the default branch and are ignored.
                for (Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                    final String fieldName = iterator.next();
                    final JsonNode fieldValue = node.get(fieldName);
                    // This is safe in the case of this field's missing.
                    try {
                        switch (fieldName) {
                            case "ownerApplication":
                                builder.ownerApplication = fieldValue.isNull() ? null : mownerApplicationTypeParser.parse(fieldValue);
                                break;
                            case "downloadState":
                                builder.downloadState = fieldValue.isNull() ? null : mdownloadStateParser.parse(fieldValue);
                                break;
                            case "watched":
                                builder.watched = fieldValue.isNull() ? null : mboolTypeParser.parse(fieldValue);
                                break;
                            case "viewingEndTime":
                                builder.viewingEndTime = fieldValue.isNull() ? null : mlongTypeParser.parse(fieldValue);
                                break;
                            case "titleId":
                                builder.titleId = fieldValue.isNull() ? null : mtitleIdentifierTypeParser.parse(fieldValue);
                                break;
                            case "lastRefreshTime":
                                builder.lastRefreshTime = fieldValue.isNull() ? null : mlongTypeParser.parse(fieldValue);
                                break;
                            case "titleState":
                                builder.titleState = fieldValue.isNull() ? null : mtitleStateParser.parse(fieldValue);
                                break;
                            default:
                                break;
                        }
                    } catch (final JsonContractException jcEx) {
                        ServiceTypesProxy.getInstance().exception(jcEx,
                            fieldName + " failed to parse when parsing OnDeviceDownload so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return builder.build();
            }

            
            /**
             * This method walks tokens until isInsideObject reports that the object has ended.
             * Tokens other than FIELD_NAME at this level are passed over.
             */
            @Nonnull
            private OnDeviceDownload parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
                final Builder builder = new OnDeviceDownload.Builder();
                // The precondition check runs before any token is consumed. A caller that has
                // already advanced past START_OBJECT fails here.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                while (JsonValidator.isInsideObject(parser.nextToken())) {
                    final JsonToken currentToken = parser.getCurrentToken();
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        // This step moves from the name to its value, so the VALUE_NULL test and
                        // the value parser both see the value and not the name.
                        parser.nextToken();
                        final JsonToken fieldValueToken = parser.getCurrentToken();
                        // This is safe in the case of this field's missing.
                        try {
                            // The loop's next nextToken call carries on from wherever the value
                            // parser left the stream.
                            switch (fieldName) {
                                case "ownerApplication":
                                    builder.ownerApplication = fieldValueToken == JsonToken.VALUE_NULL ? null : mownerApplicationTypeParser.parse(parser);
                                    break;
                                case "downloadState":
                                    builder.downloadState = fieldValueToken == JsonToken.VALUE_NULL ? null : mdownloadStateParser.parse(parser);
                                    break;
                                case "watched":
                                    builder.watched = fieldValueToken == JsonToken.VALUE_NULL ? null : mboolTypeParser.parse(parser);
                                    break;
                                case "viewingEndTime":
                                    builder.viewingEndTime = fieldValueToken == JsonToken.VALUE_NULL ? null : mlongTypeParser.parse(parser);
                                    break;
                                case "titleId":
                                    builder.titleId = fieldValueToken == JsonToken.VALUE_NULL ? null : mtitleIdentifierTypeParser.parse(parser);
                                    break;
                                case "lastRefreshTime":
                                    builder.lastRefreshTime = fieldValueToken == JsonToken.VALUE_NULL ? null : mlongTypeParser.parse(parser);
                                    break;
                                case "titleState":
                                    builder.titleState = fieldValueToken == JsonToken.VALUE_NULL ? null : mtitleStateParser.parse(parser);
                                    break;
                                default:
                                    // For an unknown field whose value is an object or array,
                                    // skipChildren jumps to the matching end token, so nested
                                    // names are not mistaken for fields of this object. For a
                                    // scalar value it does nothing.
                                    parser.skipChildren();
                                    break;
                            }
                        }
                        catch (final JsonContractException jcEx) {
                            ServiceTypesProxy.getInstance().exception(jcEx,
                                    fieldName + " failed to parse when parsing OnDeviceDownload so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return builder.build();
            }
    };

    /**
     * Absent fields are left out entirely rather than written as JSON null. Parsing the output
     * again gives the same present and absent pattern, because missing keys parse to absent.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownload> {
        private final EnumGenerator<TitleState> mtitleStateGenerator = EnumGenerator.newGenerator(TitleState.class);
        private final SimpleGenerators.BooleanGenerator mboolTypeGenerator = SimpleGenerators.BooleanGenerator.INSTANCE;
        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator = EnumGenerator.newGenerator(OwnerApplicationType.class);
        /**
         * The one long generator serves both viewingEndTime and lastRefreshTime.
         */
        private final SimpleGenerators.LongGenerator mlongTypeGenerator = SimpleGenerators.LongGenerator.INSTANCE;
        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        private final EnumGenerator<DownloadState> mdownloadStateGenerator = EnumGenerator.newGenerator(DownloadState.class);

        @Override
        public void generate(@Nonnull final OnDeviceDownload onDeviceDownload, @Nonnull final JsonGenerator generator) throws IOException {
            // writeFields writes no braces of its own. generate supplies them here, and a caller
            // that has already opened an object can call writeFields directly.
            generator.writeStartObject();
            writeFields(onDeviceDownload, generator);
            generator.writeEndObject();
        }

        /**
         * Fields are written in a fixed order. An instance with every field absent produces an
         * empty object, {}.
         */
        public void writeFields(@Nonnull final OnDeviceDownload onDeviceDownload, @Nonnull final JsonGenerator generator) throws IOException {
            if (onDeviceDownload.ownerApplication.isPresent()) {
                generator.writeFieldName("ownerApplication");
                mownerApplicationTypeGenerator.generate(onDeviceDownload.ownerApplication.get(), generator);
            }
            if (onDeviceDownload.downloadState.isPresent()) {
                generator.writeFieldName("downloadState");
                mdownloadStateGenerator.generate(onDeviceDownload.downloadState.get(), generator);
            }
            if (onDeviceDownload.watched.isPresent()) {
                generator.writeFieldName("watched");
                mboolTypeGenerator.generate(onDeviceDownload.watched.get(), generator);
            }
            if (onDeviceDownload.viewingEndTime.isPresent()) {
                generator.writeFieldName("viewingEndTime");
                mlongTypeGenerator.generate(onDeviceDownload.viewingEndTime.get(), generator);
            }
            if (onDeviceDownload.titleId.isPresent()) {
                generator.writeFieldName("titleId");
                mtitleIdentifierTypeGenerator.generate(onDeviceDownload.titleId.get(), generator);
            }
            if (onDeviceDownload.lastRefreshTime.isPresent()) {
                generator.writeFieldName("lastRefreshTime");
                mlongTypeGenerator.generate(onDeviceDownload.lastRefreshTime.get(), generator);
            }
            if (onDeviceDownload.titleState.isPresent()) {
                generator.writeFieldName("titleState");
                mtitleStateGenerator.generate(onDeviceDownload.titleState.get(), generator);
            }
        }
    };

    /**
     * The fields are compared as Optionals, so two absent values are equal and absent never equals
     * a present value. A null argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnDeviceDownload)) {
            return false;
        }
        final OnDeviceDownload that = (OnDeviceDownload) o;
        // The comparison short-circuits at the first field that differs.
        return Objects.equal(this.ownerApplication, that.ownerApplication) && Objects.equal(this.downloadState, that.downloadState) && Objects.equal(this.watched, that.watched) && Objects.equal(this.viewingEndTime, that.viewingEndTime) && Objects.equal(this.titleId, that.titleId) && Objects.equal(this.lastRefreshTime, that.lastRefreshTime) && Objects.equal(this.titleState, that.titleState);
    }

    @Override
    public int hashCode() {
        // The hash uses the same seven fields as equals, so equal instances get equal hashes.
        return Objects.hashCode(ownerApplication, downloadState, watched, viewingEndTime, titleId, lastRefreshTime, titleState);
    }

    @Override
    public String toString() {
        // Each value is printed with its Optional wrapper, for example Optional.of(abc) or
        // Optional.absent(), so absence is visible in the output.
        return MoreObjects.toStringHelper(this)
            .add("ownerApplication", this.ownerApplication)
            .add("downloadState", this.downloadState)
            .add("watched", this.watched)
            .add("viewingEndTime", this.viewingEndTime)
            .add("titleId", this.titleId)
            .add("lastRefreshTime", this.lastRefreshTime)
            .add("titleState", this.titleState)
            .toString();
    }
}
