/*
 * Holds an optional set of device-capability overrides and turns JSON objects into it, from either
 * a Jackson tree node or a streaming parser. Each parse path starts a fresh Builder, reads field
 * names one at a time and hands each known value to its own enum, enum-list or integer sub-parser,
 * then calls build(), which wraps every Builder field in a Guava Optional. A JSON null, or a field
 * that never appears, leaves the Builder field null, so it reads as absent. A
 * JsonContractException from one field is reported through ServiceTypesProxy and parsing goes on
 * with the next field. Equality, hashing and toString all cover the same twelve Optional fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.BitrateAdaptation;
import com.amazon.atvplaybackdevice.types.Codec;
import com.amazon.atvplaybackdevice.types.Drm;
import com.amazon.atvplaybackdevice.types.FragmentRepresentation;
import com.amazon.atvplaybackdevice.types.FrameRate;
import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.Protocol;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.StreamingTechnology;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

/**
 * Encapsulates the settings that override the device capabilities.
 */
public class DeviceCapabilitiesOverrides {

    /** The protocol value of the device's perspective. */
    public final com.google.common.base.Optional<Protocol> protocolOverride;

    /** The bitrateAdaptation value of the device's perspective. */
    public final com.google.common.base.Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptationsOverride;

    /** The streamingTechnology value of the device's perspective. */
    public final com.google.common.base.Optional<StreamingTechnology> streamingTechnologyOverride;

    /** The hdr value of the device's perspective. */
    public final com.google.common.base.Optional<ImmutableList<HdrFormat>> hdrFormatsOverride;

    /** The fragmentRepresentation value of the device's perspective. */
    public final com.google.common.base.Optional<FragmentRepresentation> fragmentRepresentation;

    /** The resources value of the device's perspective. */
    public final com.google.common.base.Optional<ImmutableList<Resource>> protocolOverrideResources;

    /** The pdcsVersion value of the device's perspective. */
    public final com.google.common.base.Optional<Integer> pdcsVersion;

    /** The videoQuality value of the device's perspective. */
    public final com.google.common.base.Optional<VideoQuality> videoQualityOverride;

    /** The audioQuality value of the device's perspective. */
    public final Optional<AudioQuality> audioQualityOverride;

    /** The framerate value of the device's perspective. */
    public final com.google.common.base.Optional<FrameRate> frameRateOverride;

    /** The videoCodec, Ex: h.264 value of the device's perspective. */
    public final com.google.common.base.Optional<ImmutableList<Codec>> videoCodecOverride;
    
    /** The drm value of the device's perspective. */
    public final com.google.common.base.Optional<Drm> drmOverride;

    /**
     * Each Builder field is read once here, so changing the Builder after build() leaves this
     * object as it was. fromNullable turns an unset (null) Builder field into Optional.absent()
     * and a set one into Optional.of(value). That is why none of the public fields is ever null
     * itself.
     */
    private DeviceCapabilitiesOverrides(@Nonnull final Builder builder) {
        this.protocolOverride = com.google.common.base.Optional.fromNullable(builder.protocolOverride);
        this.bitrateAdaptationsOverride = com.google.common.base.Optional.fromNullable(builder.bitrateAdaptationsOverride);
        this.streamingTechnologyOverride = com.google.common.base.Optional.fromNullable(builder.streamingTechnologyOverride);
        this.hdrFormatsOverride = com.google.common.base.Optional.fromNullable(builder.hdrFormatsOverride);
        this.fragmentRepresentation = com.google.common.base.Optional.fromNullable(builder.fragmentRepresentation);
        this.protocolOverrideResources = com.google.common.base.Optional.fromNullable(builder.protocolOverrideResources);
        this.pdcsVersion = com.google.common.base.Optional.fromNullable(builder.pdcsVersion);
        this.videoQualityOverride = com.google.common.base.Optional.fromNullable(builder.videoQualityOverride);
        this.audioQualityOverride = com.google.common.base.Optional.fromNullable(builder.audioQualityOverride);
        this.frameRateOverride = com.google.common.base.Optional.fromNullable(builder.frameRateOverride);
        // Optional here is the imported Guava type, the same type the lines above spell out in
        // full.
        this.videoCodecOverride = Optional.fromNullable(builder.videoCodecOverride);
        this.drmOverride = Optional.fromNullable(builder.drmOverride);

    }

    /**
     * @return Whether this object equals the provided object.
     * @param o Object to the compared to 'this'.
     */
    @Override
    public boolean equals(final Object o) {
        //First the trivial case
        if (o == this) {
            // Same reference, so every field matches without comparing any of them.
            return true;
        }
        // instanceof is false for null, so equals(null) returns false and never reaches the field
        // checks below.
        if (!(o instanceof DeviceCapabilitiesOverrides)) {
            return false;
        }
        // The cast is safe because of the instanceof check just above.
        final DeviceCapabilitiesOverrides other = (DeviceCapabilitiesOverrides) o;
        // Guava Optional equality compares the wrapped values, and two absents are equal. List
        // fields compare in order, so an HDR list of [A, B] does not equal [B, A].
        return  Objects.equal(this.protocolOverride, other.protocolOverride)
                && Objects.equal(this.bitrateAdaptationsOverride, other.bitrateAdaptationsOverride)
                && Objects.equal(this.streamingTechnologyOverride ,other.streamingTechnologyOverride)
                && Objects.equal(this.hdrFormatsOverride, other.hdrFormatsOverride)
                && Objects.equal(this.fragmentRepresentation, other.fragmentRepresentation)
                && Objects.equal(this.protocolOverrideResources, other.protocolOverrideResources)
                && Objects.equal(this.pdcsVersion, other.pdcsVersion)
                && Objects.equal(this.videoQualityOverride ,other.videoQualityOverride)
                && Objects.equal(this.audioQualityOverride ,other.audioQualityOverride)
                && Objects.equal(this.frameRateOverride ,other.frameRateOverride)
                && Objects.equal(this.videoCodecOverride, other.videoCodecOverride)
                && Objects.equal(this.drmOverride, other.drmOverride);
        

    }

    /**
     * @return A hash ID for this object.
     */
    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal objects hash alike. The
        // order of arguments affects the result, so keep it fixed if fields are added.
        return Objects.hashCode(
                protocolOverride,
                bitrateAdaptationsOverride,
                streamingTechnologyOverride,
                hdrFormatsOverride,
                fragmentRepresentation,
                protocolOverrideResources,
                pdcsVersion,
                videoQualityOverride,
                audioQualityOverride,
                frameRateOverride,
                videoCodecOverride,
                drmOverride);
    }

    /**
     * @return String representation of the object.
     */
    @Override
    public String toString() {
        // Each value prints in Guava Optional form, for example Optional.absent() for an unset
        // override, which shows which overrides were present.
        return MoreObjects.toStringHelper(this)
                .add("protocolOverride", protocolOverride)
                .add("bitrateAdaptationsOverride", bitrateAdaptationsOverride)
                .add("streamingTechnologyOverride", streamingTechnologyOverride)
                .add("hdrFormatsOverride", hdrFormatsOverride)
                .add("fragmentRepresentation", fragmentRepresentation)
                .add("protocolOverrideResources", protocolOverrideResources)
                .add("pdcsVersion", pdcsVersion)
                .add("videoQualityOverride", videoQualityOverride)
                .add("audioQualityOverride", audioQualityOverride)
                .add("frameRateOverride", frameRateOverride)
                .add("videoCodecOverride", videoCodecOverride)
                .add("drmOverride", drmOverride)
                .toString();
    }

    /**
     * Builder class for DeviceCapabilitiesOverrides.
     */
    public static class Builder {
        /**
         * Every Builder field starts as null, meaning "not overridden"; the parsers assign only
         * the fields whose names appear with a non-null JSON value.
         */
        public Protocol protocolOverride;
        /**
         * Assigned straight from the list sub-parser result.
         */
        public ImmutableList<BitrateAdaptation> bitrateAdaptationsOverride;
        public StreamingTechnology streamingTechnologyOverride;
        public ImmutableList<HdrFormat> hdrFormatsOverride;
        public FragmentRepresentation fragmentRepresentation;
        public ImmutableList<Resource> protocolOverrideResources;
        /**
         * Boxed Integer rather than int so that a missing or JSON-null pdcsVersion can stay null
         * and become absent, instead of defaulting to 0.
         */
        public Integer pdcsVersion;
        public VideoQuality videoQualityOverride;
        public AudioQuality audioQualityOverride;
        public FrameRate frameRateOverride;
        public ImmutableList<Codec> videoCodecOverride;
        /**
         * The last of the twelve fields that the constructor, equals, hashCode, toString and both
         * parse paths must all cover.
         */
        public Drm drmOverride;

        /**
         * Can be called more than once; each call makes a separate object from the Builder's
         * values at that moment.
         */
        public DeviceCapabilitiesOverrides build() {
            return new DeviceCapabilitiesOverrides(this);
        }
    }

    /**
     * Parser for the DeviceCapabilitiesOverrides object.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceCapabilitiesOverrides> {
        /**
         * The mapper goes to the base class; the sub-parsers below are instance fields, set up
         * after super(mapper) returns.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * The sub-parsers are built once per Parser and reused by both parse paths for every
         * object this Parser reads.
         */
        private final EnumParser<FragmentRepresentation> mfragmentRepresentationParser = EnumParser.newParser(FragmentRepresentation.class);
        private final EnumParser<Protocol> mprotocolParser = EnumParser.newParser(Protocol.class);
        private final EnumParser<FrameRate> mframeRateParser = EnumParser.newParser(FrameRate.class);
        /**
         * A list parser wrapping an enum parser, so each element of the JSON value goes through
         * the BitrateAdaptation enum parser.
         */
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsOverrideParser = ListParser.newParser(EnumParser.newParser(BitrateAdaptation.class));
        private final ListParser<HdrFormat> mHdrFormatsOverrideParser = ListParser.newParser(EnumParser.newParser(HdrFormat.class));
        /**
         * Feeds protocolOverrideResources in both parse paths; each element is read as a Resource
         * enum value.
         */
        private final ListParser<Resource> mDesiredResourcesListParser = ListParser.newParser(EnumParser.newParser(Resource.class));
        private final ListParser<Codec> mVideoCodecOverrideParser = ListParser.newParser(EnumParser.newParser(Codec.class));
        /**
         * A shared INSTANCE rather than a new parser, used for pdcsVersion.
         */
        private final SimpleParsers.IntegerParser mintegerTargetParser = SimpleParsers.IntegerParser.INSTANCE;
        /**
         * Single-value enum parser for drmOverride.
         */
        private final EnumParser<Drm> mdrmParser = EnumParser.newParser(Drm.class);
        private final EnumParser<VideoQuality> mvideoQualityParser = EnumParser.newParser(VideoQuality.class);
        private final EnumParser<StreamingTechnology> mstreamingTechnologyParser = EnumParser.newParser(StreamingTechnology.class);
        /**
         * The last sub-parser; together with the ones above it gives every known field its own
         * parser.
         */
        private final EnumParser<AudioQuality> maudioQualityParser = EnumParser.newParser(AudioQuality.class);
        
        /**
         * Tree entry point: wraps the real work in a trace named "ParseTree" so it can be told
         * apart from the streaming "Parse" trace.
         */
        @Nonnull
        @Override
        public DeviceCapabilitiesOverrides parse(@Nonnull final JsonNode topNode)
                throws IOException, JsonContractException
        {
            // Looked up per call rather than stored, the same way parseInternal gets it.
            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            // The token returned here must be handed back to endTrace to close this trace.
            final Object token = sTProxy.beginTrace("DeviceCapabilitiesOverrides:ParseTree");
            try {
                // Any exception from parseInternal still passes through the finally block before
                // it reaches the caller.
                return parseInternal(topNode);
            } finally {
                // Runs on success and on failure, so a trace opened above is always closed.
                sTProxy.endTrace(token);
            }
        }

        /**
         * Streaming entry point with the same trace wrapping; the parser must already be on the
         * object's START_OBJECT token (see parseInternal).
         */
        @Nonnull
        @Override
        public DeviceCapabilitiesOverrides parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            // Trace name differs from the tree path's "ParseTree".
            final Object token = sTProxy.beginTrace("DeviceCapabilitiesOverrides:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Closes the trace even if parsing threw.
                sTProxy.endTrace(token);
            }
        }

          /**
           * Tree form of the parse: the whole object is already in memory, so fields are read by
           * name with no token bookkeeping.
           */
          @Nonnull
          private DeviceCapabilitiesOverrides parseInternal(@Nonnull final JsonNode topNode)
                  throws IOException, JsonContractException
          {
              // Checks topNode before any field is read; the name given is the one used to label
              // the failure.
              JsonParsingUtils.throwIfNotObject(topNode, "DeviceCapabilitiesOverrides");
          
              final DeviceCapabilitiesOverrides.Builder builder =
                  new DeviceCapabilitiesOverrides.Builder();
              // Walks only the names present in the node, so absent fields are never touched and
              // stay null in the Builder.
              Iterator<String> fieldNames = topNode.fieldNames();
              final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
              while (fieldNames.hasNext()) {
                  final String fieldName = fieldNames.next();
                  // Fetched by the name just read, so this node is always present; it may still be
                  // a JSON null node.
                  final JsonNode field = topNode.get(fieldName);
                  // The try wraps one field at a time, so a bad value for one field does not stop
                  // the others from being read.
                  try {
                      switch (fieldName) {
                      case "protocolOverride":
                          // A JSON null stores null, which becomes absent. For example,
                          // {"protocolOverride": null} gives Optional.absent(), the same as
                          // leaving the key out.
                          builder.protocolOverride = field.isNull() ? null : mprotocolParser.parse(field);
                          break;
                      case "bitrateAdaptationsOverride":
                          // The whole JSON value goes to the list parser, which applies the
                          // BitrateAdaptation enum parser to its elements.
                          builder.bitrateAdaptationsOverride = field.isNull() ? null : mBitrateAdaptationsOverrideParser.parse(field);
                          break;
                      case "streamingTechnologyOverride":
                          builder.streamingTechnologyOverride = field.isNull() ? null : mstreamingTechnologyParser.parse(field);
                          break;
                      case "hdrFormatsOverride":
                          builder.hdrFormatsOverride = field.isNull() ? null : mHdrFormatsOverrideParser.parse(field);
                          break;
                      case "fragmentRepresentation":
                          builder.fragmentRepresentation = field.isNull() ? null : mfragmentRepresentationParser.parse(field);
                          break;
                      case "protocolOverrideResources":
                          builder.protocolOverrideResources = field.isNull() ? null : mDesiredResourcesListParser.parse(field);
                          break;
                      case "pdcsVersion":
                          // Null maps to a null Integer, so pdcsVersion becomes absent rather than
                          // 0.
                          builder.pdcsVersion = field.isNull() ? null : mintegerTargetParser.parse(field);
                          break;
                      case "videoQualityOverride":
                          builder.videoQualityOverride = field.isNull() ? null : mvideoQualityParser.parse(field);
                          break;
                      case "audioQualityOverride":
                          builder.audioQualityOverride = field.isNull() ? null : maudioQualityParser.parse(field);
                          break;
                      case "frameRateOverride":
                          builder.frameRateOverride = field.isNull() ? null : mframeRateParser.parse(field);
                          break;
                      case "videoCodecOverride":
                          // Video codecs are parsed as a list, unlike the single-value enum
                          // overrides above.
                          builder.videoCodecOverride = field.isNull() ? null : mVideoCodecOverrideParser.parse(field);
                          break;
                      case "drmOverride":
                          builder.drmOverride = field.isNull() ? null : mdrmParser.parse(field);
                          break;
                      // Unknown field names are ignored; in tree form nothing needs to be
                      // consumed, unlike the streaming path.
                      default:
                      }
                  }
                  catch (JsonContractException ex) {
                      // Only JsonContractException is caught here; an IOException or other
                      // exception still ends the parse. The failed field keeps whatever the
                      // Builder already held, which is null.
                      sTProxy.exception(ex,
                                        fieldName + " failed to parse when" +
                                            " parsing DeviceCapabilitiesOverrides so we may drop this from" +
                                            " the response (if field was required). Will" +
                                            " try to continue parsing.");
                  }
              }
              // Always builds, so an object whose every field failed still comes back, with all
              // twelve Optionals absent.
              return builder.build();
          }
        /**
         * This does the actual parsing of the DeviceCapabilitiesOverrides object. This class provides two
         * different parse() methods so that it can support being used by other parsers to parse
         * the part of a response that corresponds to this object, and ALSO used to parse
         * the DeviceCapabilitiesOverrides object as its own entity.
         *
         * @param parser The JsonParser that contains all of the information for this object. This
         *               may be the main parser for a response, or a child parser that
         *               only contains the data for this object, depending on how this method
         *               was invoked.
         * @return A fully formed object.
         * @throws JsonContractException if the JSON fails schema validation.
         * @throws JsonParseException if improperly formed JSON is encountered.
         * @throws IOException if an IOException occurs.
         */
        @Nonnull
        private DeviceCapabilitiesOverrides parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            // A new Builder per call, so nothing carries over between parses on the same Parser.
            final DeviceCapabilitiesOverrides.Builder builder = new DeviceCapabilitiesOverrides.Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT; the
            // check is made before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            final ServiceTypesProxy sTProxy = ServiceTypesProxy.getInstance();
            // Each step moves one token and the loop runs while the token is still inside this
            // object, ending at its closing token.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field names start a field; any other token at this level is passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                // Read before nextToken, because after moving to the value the current token is no
                // longer the field name.
                final String fieldName = parser.getCurrentName();
                // The sub-parsers below expect the parser to sit on the value's first token, not
                // on the name.
                parser.nextToken(); // Move forward to the value token
                // Compared against VALUE_NULL in each case so that null values never reach a
                // sub-parser.
                final JsonToken token = parser.getCurrentToken(); // Store the value token for less method calls
                // Like the tree path, the try covers one field, so a contract failure skips only
                // that field.
                try {
                    switch (fieldName) {
                    case "protocolOverride":
                        // With duplicate keys the later value overwrites the earlier one; if the
                        // later one fails, the earlier value is kept.
                        builder.protocolOverride = token == JsonToken.VALUE_NULL ? null : mprotocolParser.parse(parser);
                        break;
                    case "bitrateAdaptationsOverride":
                        // Given the parser positioned on the array value; the list sub-parser
                        // reads that value.
                        builder.bitrateAdaptationsOverride = token == JsonToken.VALUE_NULL ? null : mBitrateAdaptationsOverrideParser.parse(parser);
                        break;
                    case "streamingTechnologyOverride":
                        builder.streamingTechnologyOverride = token == JsonToken.VALUE_NULL ? null : mstreamingTechnologyParser.parse(parser);
                        break;
                    case "hdrFormatsOverride":
                        builder.hdrFormatsOverride = token == JsonToken.VALUE_NULL ? null : mHdrFormatsOverrideParser.parse(parser);
                        break;
                    case "fragmentRepresentation":
                        builder.fragmentRepresentation = token == JsonToken.VALUE_NULL ? null : mfragmentRepresentationParser.parse(parser);
                        break;
                    case "protocolOverrideResources":
                        builder.protocolOverrideResources = token == JsonToken.VALUE_NULL ? null : mDesiredResourcesListParser.parse(parser);
                        break;
                    case "pdcsVersion":
                        // A JSON null leaves pdcsVersion null, so it ends up absent rather than
                        // zero.
                        builder.pdcsVersion = token == JsonToken.VALUE_NULL ? null : mintegerTargetParser.parse(parser);
                        break;
                    case "videoQualityOverride":
                        builder.videoQualityOverride = token == JsonToken.VALUE_NULL ? null : mvideoQualityParser.parse(parser);
                        break;
                    case "audioQualityOverride":
                        builder.audioQualityOverride = token == JsonToken.VALUE_NULL ? null : maudioQualityParser.parse(parser);
                        break;
                    case "frameRateOverride":
                        builder.frameRateOverride = token == JsonToken.VALUE_NULL ? null : mframeRateParser.parse(parser);
                        break;
                    case "videoCodecOverride":
                        // Same list handling as the other list fields, with Codec elements.
                        builder.videoCodecOverride = token == JsonToken.VALUE_NULL ? null : mVideoCodecOverrideParser.parse(parser);
                        break;
                    case "drmOverride":
                        builder.drmOverride = token == JsonToken.VALUE_NULL ? null : mdrmParser.parse(parser);
                        break;
                    default:
                        // For an unknown field whose value is an object or array, skipChildren
                        // moves to its closing token so the next nextToken reaches the following
                        // field name. For a scalar value it does nothing.
                        parser.skipChildren();
                    }
                }
                catch (JsonContractException ex) {
                    // Reports the failed field by name and keeps looping; exceptions other than
                    // JsonContractException still escape the method.
                    sTProxy.exception(ex,
                                          fieldName + " failed to parse when" +
                                              " parsing DeviceCapabilitiesOverrides so we may drop this from" +
                                              " the response (if field was required). Will" +
                                              " try to continue parsing.");
                }
            }

            // Reached once the loop sees a token outside the object; unset fields become absent
            // Optionals in build().
            return builder.build();
        }
    }
}
