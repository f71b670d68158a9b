/*
 * Holds one client device's reported capabilities and identifiers as an immutable value, and reads
 * them from JSON. Parser fills a mutable Builder field by field, from either a Jackson tree or a
 * token stream, and Builder.build passes the collected values to the private Device constructor,
 * which wraps each nullable one in a Guava Optional. A JSON null and a missing field both end up
 * as an absent Optional. The two boolean fields have no absent state and stay false unless a
 * non-null value was read. A field whose value fails with JsonContractException is reported
 * through ServiceTypesProxy and skipped, so parsing still returns a Device built from the
 * remaining fields, and both public parse entry points wrap the work in a ServiceTypesProxy trace
 * that is closed in a finally block.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.DRMKeyScheme;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.ProtocolType;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable value object: every field is public and final, and the only constructor is private, so
 * instances come from Builder.build, in practice driven by Parser. An absent Optional means the
 * JSON either lacked the field or held an explicit null; the two cases cannot be told apart once
 * built.
 */
public class Device
{
    /**
     * Deprecated fields are still parsed, compared in equals, hashed and printed like the others,
     * so removing one means touching the constructor, equals, hashCode, toString, Builder and both
     * parseInternal switches.
     */
    @Deprecated
    public final Optional<Drm> drmSupported;
    public final Optional<ProtocolType> protocol;
    @Deprecated
    public final Optional<BitrateAdaptation> bitrateAdaptationPrefered;
    @Deprecated
    public final Optional<ImmutableList<HdrFormat>> hdrFormats;
    @Deprecated
    public final Optional<HdrFormat> hdrFormatSupported;
    public final Optional<String> clientVersion;
    @Deprecated
    public final Optional<AudioFormat> audioFormatSupported;
    @Deprecated
    public final Optional<VideoQuality> videoQualitySupported;
    /**
     * Primitive, so it has no absent state: false both when the field is missing and when its JSON
     * value is null, because the null case throws inside the parser and that exception is caught
     * and reported, leaving the builder's default.
     */
    public final boolean legacySubtitleDevice;
    public final Optional<String> deviceTypeId;
    public final Optional<String> deviceId;
    /**
     * Maps a resource name string to the protocol to use for it. The whole map is absent rather
     * than empty when the JSON field is missing or null.
     */
    public final Optional<ImmutableMap<String, ProtocolType>> protocolByResource;
    public final Optional<String> devicePlatform;
    public final Optional<String> deviceCategory;
    @Deprecated
    public final Optional<Encode> codecPrefered;
    public final Optional<String> advertisingId;
    @Deprecated
    public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptations;
    public final Optional<String> operatingSystem;
    /**
     * Same null handling as legacySubtitleDevice: a missing or null JSON value leaves this false.
     */
    public final boolean optOutAdTracking;
    @Deprecated
    public final Optional<ImmutableList<StreamingTechnology>> streamingTechnologies;
    public final Optional<String> userAgent;
    public final Optional<DRMKeyScheme> supportedDRMKeyScheme;

    /**
     * Reads each builder field once and wraps the reference with Optional.fromNullable, so null
     * becomes absent. Reassigning a builder field after build therefore does not change this
     * Device, and the list and map types are Guava immutable collections.
     */
    private Device(final Builder builder) {
        drmSupported = Optional.fromNullable(builder.drmSupported);
        protocol = Optional.fromNullable(builder.protocol);
        bitrateAdaptationPrefered = Optional.fromNullable(builder.bitrateAdaptationPrefered);
        hdrFormats = Optional.fromNullable(builder.hdrFormats);
        hdrFormatSupported = Optional.fromNullable(builder.hdrFormatSupported);
        clientVersion = Optional.fromNullable(builder.clientVersion);
        audioFormatSupported = Optional.fromNullable(builder.audioFormatSupported);
        videoQualitySupported = Optional.fromNullable(builder.videoQualitySupported);
        legacySubtitleDevice = builder.legacySubtitleDevice;
        deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        deviceId = Optional.fromNullable(builder.deviceId);
        protocolByResource = Optional.fromNullable(builder.protocolByResource);
        devicePlatform = Optional.fromNullable(builder.devicePlatform);
        deviceCategory = Optional.fromNullable(builder.deviceCategory);
        codecPrefered = Optional.fromNullable(builder.codecPrefered);
        advertisingId = Optional.fromNullable(builder.advertisingId);
        bitrateAdaptations = Optional.fromNullable(builder.bitrateAdaptations);
        operatingSystem = Optional.fromNullable(builder.operatingSystem);
        optOutAdTracking = builder.optOutAdTracking;
        userAgent = Optional.fromNullable(builder.userAgent);
        supportedDRMKeyScheme = Optional.fromNullable(builder.supportedDRMKeyScheme);
        streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
    }

    /**
     * Value equality over every field, including the deprecated ones. Optional equality treats two
     * absents as equal and otherwise compares the wrapped values, and the two booleans are
     * autoboxed before Objects.equal. The negated OR chain returns true only when no single field
     * differs, stopping at the first mismatch.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Device)) {
            return false;
        }

        final Device other = (Device) obj;

        return !(!Objects.equal(this.drmSupported, other.drmSupported) 
                || !Objects.equal(this.protocol, other.protocol) 
                || !Objects.equal(this.bitrateAdaptationPrefered, other.bitrateAdaptationPrefered) 
                || !Objects.equal(this.hdrFormats, other.hdrFormats) 
                || !Objects.equal(this.hdrFormatSupported, other.hdrFormatSupported) 
                || !Objects.equal(this.clientVersion, other.clientVersion) 
                || !Objects.equal(this.audioFormatSupported, other.audioFormatSupported) 
                || !Objects.equal(this.videoQualitySupported, other.videoQualitySupported) 
                || !Objects.equal(this.legacySubtitleDevice, other.legacySubtitleDevice) 
                || !Objects.equal(this.deviceTypeId, other.deviceTypeId) 
                || !Objects.equal(this.deviceId, other.deviceId) 
                || !Objects.equal(this.protocolByResource, other.protocolByResource) 
                || !Objects.equal(this.devicePlatform, other.devicePlatform) 
                || !Objects.equal(this.deviceCategory, other.deviceCategory) 
                || !Objects.equal(this.codecPrefered, other.codecPrefered) 
                || !Objects.equal(this.advertisingId, other.advertisingId) 
                || !Objects.equal(this.bitrateAdaptations, other.bitrateAdaptations) 
                || !Objects.equal(this.operatingSystem, other.operatingSystem) 
                || !Objects.equal(this.optOutAdTracking, other.optOutAdTracking) 
                || !Objects.equal(this.userAgent, other.userAgent) 
                || !Objects.equal(this.supportedDRMKeyScheme, other.supportedDRMKeyScheme) 
                || !Objects.equal(this.streamingTechnologies, other.streamingTechnologies));
    }

    /**
     * Hashes the same field set that equals compares, so two equal Devices always produce the same
     * hash; a field added to one method must be added to the other to keep that contract.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(drmSupported, protocol, bitrateAdaptationPrefered, hdrFormats, hdrFormatSupported, clientVersion, audioFormatSupported, videoQualitySupported, legacySubtitleDevice, deviceTypeId, deviceId, protocolByResource, devicePlatform, deviceCategory, codecPrefered, advertisingId, bitrateAdaptations, operatingSystem, optOutAdTracking, userAgent, supportedDRMKeyScheme, streamingTechnologies);
    }

    /**
     * Prints every field through Guava's toStringHelper; absent values appear in Optional's own
     * string form rather than being omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("drmSupported", drmSupported)
                .add("protocol", protocol)
                .add("bitrateAdaptationPrefered", bitrateAdaptationPrefered)
                .add("hdrFormats", hdrFormats)
                .add("hdrFormatSupported", hdrFormatSupported)
                .add("clientVersion", clientVersion)
                .add("audioFormatSupported", audioFormatSupported)
                .add("videoQualitySupported", videoQualitySupported)
                .add("legacySubtitleDevice", legacySubtitleDevice)
                .add("deviceTypeId", deviceTypeId)
                .add("deviceId", deviceId)
                .add("protocolByResource", protocolByResource)
                .add("devicePlatform", devicePlatform)
                .add("deviceCategory", deviceCategory)
                .add("codecPrefered", codecPrefered)
                .add("advertisingId", advertisingId)
                .add("bitrateAdaptations", bitrateAdaptations)
                .add("operatingSystem", operatingSystem)
                .add("optOutAdTracking", optOutAdTracking)
                .add("userAgent", userAgent)
                .add("supportedDRMKeyScheme", supportedDRMKeyScheme)
                .add("streamingTechnologies", streamingTechnologies)
                .toString();

    }

    /**
     * Mutable staging area with public fields and no validation. Reference fields start null and
     * the booleans start false, which is what a Device reports for anything never assigned. build
     * can be called repeatedly, and each call returns a new Device from the current field values.
     */
    static public class Builder
    {
        /**
         * Deprecated builder fields mirror the deprecated Device fields and are still filled by
         * both parse paths.
         */
        @Deprecated
        public Drm drmSupported;
        public ProtocolType protocol;
        @Deprecated
        public BitrateAdaptation bitrateAdaptationPrefered;
        @Deprecated
        public ImmutableList<HdrFormat> hdrFormats;
        @Deprecated
        public HdrFormat hdrFormatSupported;
        public String clientVersion;
        @Deprecated
        public AudioFormat audioFormatSupported;
        @Deprecated
        public VideoQuality videoQualitySupported;
        /**
         * Defaults to false; Parser only overwrites it with a non-null JSON boolean.
         */
        public boolean legacySubtitleDevice;
        public String deviceTypeId;
        public String deviceId;
        public ImmutableMap<String, ProtocolType> protocolByResource;
        public String devicePlatform;
        public String deviceCategory;
        @Deprecated
        public Encode codecPrefered;
        public String advertisingId;
        @Deprecated
        public ImmutableList<BitrateAdaptation> bitrateAdaptations;
        public String operatingSystem;
        /**
         * Defaults to false, with the same parsing rule as legacySubtitleDevice.
         */
        public boolean optOutAdTracking;
        public String userAgent;
        public DRMKeyScheme supportedDRMKeyScheme;
        @Deprecated
        public ImmutableList<StreamingTechnology> streamingTechnologies;

        /**
         * Wraps the current values; the builder stays usable afterwards and does not share mutable
         * state with the result.
         */
        public Device build() {
            return new Device(this);
        }
    }

    /**
     * Turns a JSON object into a Device, either from an already-built JsonNode tree or directly
     * from a streaming JsonParser positioned on the object's opening token. Both paths share the
     * per-field value parsers below and the same rules: null becomes absent, unknown field names
     * are ignored, and a failing field is reported and skipped.
     */
    static public class Parser extends JacksonJsonParserBase<Device>
    {
        /**
         * Value parsers are created once per Parser instance and reused for every parse. Some enum
         * types get two parsers, one for a single value and one inside a ListParser, because a
         * field can hold either a single value or a list of that enum.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser =
            EnumParser.newParser(HdrFormat.class);
        private final EnumParser<Drm> mDrmSupportedParser =
            EnumParser.newParser(Drm.class);
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser =
            EnumParser.newParser(AudioFormat.class);
        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser =
            EnumParser.newParser(DRMKeyScheme.class);
        private final EnumParser<Encode> mEncodeParser =
            EnumParser.newParser(Encode.class);
        /**
         * List parsers wrap a fresh element EnumParser, so each list field produces an
         * ImmutableList of that enum.
         */
        private final ListParser<HdrFormat> mhdrFormatsParser =
            ListParser.newParser(EnumParser.newParser(HdrFormat.class));
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsParser =
            ListParser.newParser(EnumParser.newParser(BitrateAdaptation.class));
        private final ListParser<StreamingTechnology> mStreamingTechnologiesParser =
            ListParser.newParser(EnumParser.newParser(StreamingTechnology.class));
        /**
         * Parses a JSON object whose values are ProtocolType names into an ImmutableMap, using the
         * shared string parser for keys and an enum parser for values.
         */
        private final MapParser<String, ProtocolType> mProtocolByResourceParser =
            MapParser.newParser(SimpleParsers.StringParser.INSTANCE, EnumParser.newParser(ProtocolType.class));
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser =
            EnumParser.newParser(BitrateAdaptation.class);
        /**
         * The shared StringParser singleton, used for every plain string field (clientVersion,
         * deviceTypeId, deviceId, devicePlatform, deviceCategory, advertisingId, operatingSystem,
         * userAgent).
         */
        private final SimpleParsers.StringParser mStringParser =
            SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<ProtocolType> mProtocolTypeParser =
            EnumParser.newParser(ProtocolType.class);
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser =
            EnumParser.newParser(VideoQuality.class);

        /**
         * The ObjectMapper goes to JacksonJsonParserBase; the field parsers above need nothing
         * from it.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree entry point. The trace named "Device:ParseTree" is opened before parsing and closed
         * in finally, so it is ended even when parseInternal throws an IOException or a
         * JsonContractException that escapes the per-field handling.
         */
        @Nonnull
        @Override
        public Device parse(final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            final Object deviceTraceHandle = profiler.beginTrace("Device:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                profiler.endTrace(deviceTraceHandle);
            }
        }

        /**
         * Streaming entry point, traced as "Device:Parse" with the same finally-based close as the
         * tree version.
         */
        @Nonnull
        @Override
        public Device parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            final Object deviceTraceHandle = profiler.beginTrace("Device:Parse");
            try {
                return parseInternal(parser);
            } finally {
                profiler.endTrace(deviceTraceHandle);
            }
        }

        /**
         * The root-type check runs before and outside the per-field try, so whatever it throws
         * reaches the caller instead of being logged; only failures inside individual fields are
         * tolerated.
         */
        @Nonnull
        private Device parseInternal(final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "Device");

            final Device.Builder builder = new Device.Builder();

            // Walks the field names the tree node holds and looks each value up by name.
            for (final Iterator<String> fieldIter = rootNode.fieldNames(); fieldIter.hasNext();) {
                final String fieldName = fieldIter.next();
                final JsonNode fieldValue = rootNode.get(fieldName);

                // Scoped to one field: a JsonContractException from this value is reported and the
                // loop moves on, leaving that builder field at its earlier value, null or false.
                // IOException is not caught here and ends the whole parse.
                try {
                    switch (fieldName) {
                        // The null test keeps a JSON null away from the value parser. For example,
                        // {"drmSupported": null} sets the builder field to null, and the built
                        // Device has drmSupported absent, exactly as if the key were missing.
                        case "drmSupported":
                            builder.drmSupported =
                                fieldValue.isNull()
                                 ? null
                                 : mDrmSupportedParser.parse(fieldValue);
                            break;
                        case "protocol":
                            builder.protocol =
                                fieldValue.isNull()
                                 ? null
                                 : mProtocolTypeParser.parse(fieldValue);
                            break;
                        case "bitrateAdaptationPrefered":
                            builder.bitrateAdaptationPrefered =
                                fieldValue.isNull()
                                 ? null
                                 : mBitrateAdaptationParser.parse(fieldValue);
                            break;
                        // List-valued field: a JSON null gives an absent Optional, while an empty
                        // array goes to the list parser and yields whatever list it returns.
                        case "hdrFormats":
                            builder.hdrFormats =
                                fieldValue.isNull()
                                 ? null
                                 : mhdrFormatsParser.parse(fieldValue);
                            break;
                        case "hdrFormatSupported":
                            builder.hdrFormatSupported =
                                fieldValue.isNull()
                                 ? null
                                 : mHdrFormatParser.parse(fieldValue);
                            break;
                        case "clientVersion":
                            builder.clientVersion =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "audioFormatSupported":
                            builder.audioFormatSupported =
                                fieldValue.isNull()
                                 ? null
                                 : mAudioFormatSupportedParser.parse(fieldValue);
                            break;
                        case "videoQualitySupported":
                            builder.videoQualitySupported =
                                fieldValue.isNull()
                                 ? null
                                 : mVideoQualitySupportedParser.parse(fieldValue);
                            break;
                        // A primitive cannot hold null, so an explicit null is turned into a
                        // contract failure. It is caught just below, so {"legacySubtitleDevice":
                        // null} leaves the value false and only produces a reported exception.
                        case "legacySubtitleDevice":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field legacySubtitleDevice can't be null");
                            }
                            builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "deviceId":
                            builder.deviceId =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        // Map-valued field, parsed by the string-to-ProtocolType map parser; a
                        // JSON null leaves the whole map absent.
                        case "protocolByResource":
                            builder.protocolByResource =
                                fieldValue.isNull()
                                 ? null
                                 : mProtocolByResourceParser.parse(fieldValue);
                            break;
                        case "devicePlatform":
                            builder.devicePlatform =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "deviceCategory":
                            builder.deviceCategory =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "codecPrefered":
                            builder.codecPrefered =
                                fieldValue.isNull()
                                 ? null
                                 : mEncodeParser.parse(fieldValue);
                            break;
                        case "advertisingId":
                            builder.advertisingId =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "bitrateAdaptations":
                            builder.bitrateAdaptations =
                                fieldValue.isNull()
                                 ? null
                                 : mBitrateAdaptationsParser.parse(fieldValue);
                            break;
                        case "operatingSystem":
                            builder.operatingSystem =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        // Same null-to-exception rule as legacySubtitleDevice, leaving
                        // optOutAdTracking false when the value is null.
                        case "optOutAdTracking":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "userAgent":
                            builder.userAgent =
                                fieldValue.isNull()
                                 ? null
                                 : mStringParser.parse(fieldValue);
                            break;
                        case "supportedDRMKeyScheme":
                            builder.supportedDRMKeyScheme =
                                fieldValue.isNull()
                                 ? null
                                 : mDRMKeySchemeParser.parse(fieldValue);
                            break;
                        case "streamingTechnologies":
                            builder.streamingTechnologies =
                                fieldValue.isNull()
                                 ? null
                                 : mStreamingTechnologiesParser.parse(fieldValue);
                            break;
                        // Unknown field names are ignored. The tree is already fully built, so
                        // unlike the streaming path there is nothing to skip.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // The report names the failing field and parsing continues; the Device
                    // returned at the end simply lacks that field's value.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Always builds, even if some fields failed, so callers get a partial Device rather
            // than an exception for a bad field.
            return builder.build();
        }

        /**
         * Precondition: the caller has positioned the parser on the object's START_OBJECT token.
         * The checkEqual call sits outside every try block, so a mismatch propagates to the
         * caller.
         */
        @Nonnull
        private Device parseInternal(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Device.Builder builder = new Device.Builder();

            // Walk the tokens of the current object; only field names start a field to parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Loops while JsonValidator.isInsideObject accepts the token. Each iteration expects
            // the previous value to have been consumed up to its last token, so nextToken lands on
            // the next field name or on the object's end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start work; each one is followed by a value that the switch
                // must fully consume before the loop advances again.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Immediately advance to what we expect to be the value, though unparsed.
                    parser.nextToken();

                    // Captured after advancing, so it is the value's first token: VALUE_NULL for a
                    // null, START_ARRAY or START_OBJECT for lists and maps, or a scalar token.
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // A VALUE_NULL token is the entire value, so nothing needs consuming
                            // and the loop's nextToken moves straight to the next field. Any other
                            // token is handed to the value parser starting from that position.
                            case "drmSupported":
                                builder.drmSupported =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mDrmSupportedParser.parse(parser);
                                break;
                            case "protocol":
                                builder.protocol =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mProtocolTypeParser.parse(parser);
                                break;
                            case "bitrateAdaptationPrefered":
                                builder.bitrateAdaptationPrefered =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mBitrateAdaptationParser.parse(parser);
                                break;
                            // A list starts at START_ARRAY here, and the list parser reads from
                            // the parser's current position.
                            case "hdrFormats":
                                builder.hdrFormats =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mhdrFormatsParser.parse(parser);
                                break;
                            case "hdrFormatSupported":
                                builder.hdrFormatSupported =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mHdrFormatParser.parse(parser);
                                break;
                            case "clientVersion":
                                builder.clientVersion =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "audioFormatSupported":
                                builder.audioFormatSupported =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mAudioFormatSupportedParser.parse(parser);
                                break;
                            case "videoQualitySupported":
                                builder.videoQualitySupported =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mVideoQualitySupportedParser.parse(parser);
                                break;
                            // Mirrors the tree path: a null token throws, the catch reports it,
                            // and the builder keeps its earlier value, false unless the same key
                            // appeared earlier in the stream with a boolean. In a stream, a
                            // repeated key is parsed again and the later non-null value
                            // overwrites.
                            case "legacySubtitleDevice":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacySubtitleDevice can't be null");
                                }
                                builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "deviceId":
                                builder.deviceId =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            // The map parser starts from the value's START_OBJECT token.
                            case "protocolByResource":
                                builder.protocolByResource =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mProtocolByResourceParser.parse(parser);
                                break;
                            case "devicePlatform":
                                builder.devicePlatform =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "deviceCategory":
                                builder.deviceCategory =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "codecPrefered":
                                builder.codecPrefered =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mEncodeParser.parse(parser);
                                break;
                            case "advertisingId":
                                builder.advertisingId =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "bitrateAdaptations":
                                builder.bitrateAdaptations =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mBitrateAdaptationsParser.parse(parser);
                                break;
                            case "operatingSystem":
                                builder.operatingSystem =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            // Same null handling as legacySubtitleDevice.
                            case "optOutAdTracking":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field optOutAdTracking can't be null");
                                }
                                builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "userAgent":
                                builder.userAgent =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStringParser.parse(parser);
                                break;
                            case "supportedDRMKeyScheme":
                                builder.supportedDRMKeyScheme =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mDRMKeySchemeParser.parse(parser);
                                break;
                            case "streamingTechnologies":
                                builder.streamingTechnologies =
                                    currentToken == JsonToken.VALUE_NULL
                                     ? null
                                     : mStreamingTechnologiesParser.parse(parser);
                                break;
                            // For a scalar value skipChildren does not move the parser, since it
                            // only advances from START_OBJECT or START_ARRAY to the matching end
                            // token, and the loop's nextToken then steps past the scalar.
                            default:
                                // Unknown field: skip past its value and continue with the next field.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Reporting and continuing keeps one bad field from failing the whole
                        // Device; the remaining tokens of the object are still walked by the loop.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Returns whatever the builder collected, so a Device comes back even when some fields
            // were reported as failed.
            return builder.build();
        }
    }
}
