/*
 * Holds a fixed set of optional request values and builds them from JSON, either from a Jackson
 * tree or from a streaming JsonParser. Both Parser paths fill a mutable Builder field by field as
 * names are met, then call build. Build's private constructor wraps each nullable Builder field in
 * a Guava Optional, so a missing or null JSON value becomes Optional.absent(). Each field is
 * parsed inside its own try, so a JsonContractException for one value is reported through
 * ServiceTypesProxy and parsing goes on with the rest, leaving that field at its Builder default.
 * equals, hashCode and toString all cover the same fields, which keeps equality and hashing
 * consistent.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.LanguageFeature;
import com.amazon.atvplaybackresource.types.LiveManifestType;
import com.amazon.atvplaybackresource.types.SubtitleFormat;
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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Instances can only be made through Builder.build, since the constructor is private. Every field
 * is final, and every field except optOutAdTracking is an Optional that is itself never null.
 */
public class ResourceSpecificParameters {
    /**
     * Holds the very ByteBuffer the Builder was given, not a copy. Moving that buffer's position
     * later changes what equals and hashCode see, because ByteBuffer equality compares only the
     * remaining bytes.
     */
    public final Optional<ByteBuffer> fairplayChallenge;
    public final Optional<String> liveScheduleConfigToken;
    public final Optional<String> userWatchSessionId;
    public final Optional<String> xrayDeviceClass;
    public final Optional<String> linearRestrictionEnd;
    public final Optional<String> playReadyKeyId;
    public final Optional<String> titleDecorationScheme;
    public final Optional<String> drmSessionId;
    public final Optional<LanguageFeature> languageFeature;
    public final Optional<SubtitleFormat> subtitleFormat;
    public final Optional<String> playbackSettingsFormatVersion;
    public final Optional<String> xrayPlaybackMode;
    public final Optional<String> advertisingId;
    /**
     * A boxed Boolean inside an Optional, so it has three states: absent, true or false, unlike
     * optOutAdTracking.
     */
    public final Optional<Boolean> includeHdcpTestKeyInLicense;
    public final Optional<String> linearRestrictionStart;
    public final Optional<String> xrayToken;
    /**
     * Present only when the JSON carried a non-null value under this name; its elements come from
     * the enum parser that the list parser wraps.
     */
    public final Optional<ImmutableList<LiveManifestType>> liveManifestTypes;
    /**
     * A plain boolean with no absent state. When the JSON omits the field, or its value fails to
     * parse, it keeps the Builder default of false.
     */
    public final boolean optOutAdTracking;
    public final Optional<String> playReadyChallenge;
    public final Optional<String> fairplayKeyId;
    public final Optional<ByteBuffer> widevine2Challenge;

    /**
     * One should use the {@link ResourceSpecificParameters.Builder} to construct this object.
     */
    private ResourceSpecificParameters(Builder builder) {
        // Optional.fromNullable maps a null Builder field to Optional.absent() and anything else
        // to Optional.of, so a field never set and one cleared to null end up the same.
        fairplayChallenge = Optional.fromNullable(builder.fairplayChallenge);
        liveScheduleConfigToken = Optional.fromNullable(builder.liveScheduleConfigToken);
        userWatchSessionId = Optional.fromNullable(builder.userWatchSessionId);
        xrayDeviceClass = Optional.fromNullable(builder.xrayDeviceClass);
        linearRestrictionEnd = Optional.fromNullable(builder.linearRestrictionEnd);
        playReadyKeyId = Optional.fromNullable(builder.playReadyKeyId);
        titleDecorationScheme = Optional.fromNullable(builder.titleDecorationScheme);
        drmSessionId = Optional.fromNullable(builder.drmSessionId);
        languageFeature = Optional.fromNullable(builder.languageFeature);
        subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        playbackSettingsFormatVersion = Optional.fromNullable(builder.playbackSettingsFormatVersion);
        xrayPlaybackMode = Optional.fromNullable(builder.xrayPlaybackMode);
        advertisingId = Optional.fromNullable(builder.advertisingId);
        includeHdcpTestKeyInLicense = Optional.fromNullable(builder.includeHdcpTestKeyInLicense);
        linearRestrictionStart = Optional.fromNullable(builder.linearRestrictionStart);
        xrayToken = Optional.fromNullable(builder.xrayToken);
        liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
        // Copied directly because the Builder field is a primitive and can't be null.
        optOutAdTracking = builder.optOutAdTracking;
        playReadyChallenge = Optional.fromNullable(builder.playReadyChallenge);
        fairplayKeyId = Optional.fromNullable(builder.fairplayKeyId);
        widevine2Challenge = Optional.fromNullable(builder.widevine2Challenge);
    }

    /**
     * Compares every field with Guava Objects.equal, which treats two absent Optionals as equal
     * and compares present ones by their contents. The same fields feed hashCode, so equal
     * instances hash alike.
     */
    @java.lang.Override
    public boolean equals(final Object obj) {
        // Identity check
        if (obj == this) {
            return true;
        }

        // instanceof check returns false for null
        if (!(obj instanceof ResourceSpecificParameters)) {
            return false;
        }

        final ResourceSpecificParameters other = (ResourceSpecificParameters) obj;

        // The negated chain of inequalities returns false as soon as one field differs, and true
        // only when all match; optOutAdTracking is autoboxed for the comparison. A new field must
        // be added here, in hashCode and in toString, or equality and hashing will ignore it.
        return !(!Objects.equal(fairplayChallenge, other.fairplayChallenge) ||
                    !Objects.equal(liveScheduleConfigToken, other.liveScheduleConfigToken) ||
                    !Objects.equal(userWatchSessionId, other.userWatchSessionId) ||
                    !Objects.equal(xrayDeviceClass, other.xrayDeviceClass) ||
                    !Objects.equal(linearRestrictionEnd, other.linearRestrictionEnd) ||
                    !Objects.equal(playReadyKeyId, other.playReadyKeyId) ||
                    !Objects.equal(titleDecorationScheme, other.titleDecorationScheme) ||
                    !Objects.equal(drmSessionId, other.drmSessionId) ||
                    !Objects.equal(languageFeature, other.languageFeature) ||
                    !Objects.equal(subtitleFormat, other.subtitleFormat) ||
                    !Objects.equal(playbackSettingsFormatVersion, other.playbackSettingsFormatVersion) ||
                    !Objects.equal(xrayPlaybackMode, other.xrayPlaybackMode) ||
                    !Objects.equal(advertisingId, other.advertisingId) ||
                    !Objects.equal(includeHdcpTestKeyInLicense, other.includeHdcpTestKeyInLicense) ||
                    !Objects.equal(linearRestrictionStart, other.linearRestrictionStart) ||
                    !Objects.equal(xrayToken, other.xrayToken) ||
                    !Objects.equal(liveManifestTypes, other.liveManifestTypes) ||
                    !Objects.equal(optOutAdTracking, other.optOutAdTracking) ||
                    !Objects.equal(playReadyChallenge, other.playReadyChallenge) ||
                    !Objects.equal(fairplayKeyId, other.fairplayKeyId) ||
                    !Objects.equal(widevine2Challenge, other.widevine2Challenge));
    }

    @java.lang.Override
    public int hashCode() {
        // Guava Objects.hashCode combines the values as Arrays.hashCode does, so the argument
        // order affects the number produced but not its agreement with equals.
        return Objects.hashCode(fairplayChallenge,
                liveScheduleConfigToken,
                userWatchSessionId,
                xrayDeviceClass,
                linearRestrictionEnd,
                playReadyKeyId,
                titleDecorationScheme,
                drmSessionId,
                languageFeature,
                subtitleFormat,
                playbackSettingsFormatVersion,
                xrayPlaybackMode,
                advertisingId,
                includeHdcpTestKeyInLicense,
                linearRestrictionStart,
                xrayToken,
                liveManifestTypes,
                optOutAdTracking,
                playReadyChallenge,
                fairplayKeyId,
                widevine2Challenge);
    }

    @java.lang.Override
    public String toString() {
        // Absent fields print as Optional.absent() and present ones as Optional.of(value), so the
        // output shows which values were supplied without unwrapping them.
        return MoreObjects.toStringHelper(this)
                .add("fairplayChallenge", fairplayChallenge)
                .add("liveScheduleConfigToken", liveScheduleConfigToken)
                .add("userWatchSessionId", userWatchSessionId)
                .add("xrayDeviceClass", xrayDeviceClass)
                .add("linearRestrictionEnd", linearRestrictionEnd)
                .add("playReadyKeyId", playReadyKeyId)
                .add("titleDecorationScheme", titleDecorationScheme)
                .add("drmSessionId", drmSessionId)
                .add("languageFeature", languageFeature)
                .add("subtitleFormat", subtitleFormat)
                .add("playbackSettingsFormatVersion", playbackSettingsFormatVersion)
                .add("xrayPlaybackMode", xrayPlaybackMode)
                .add("advertisingId", advertisingId)
                .add("includeHdcpTestKeyInLicense", includeHdcpTestKeyInLicense)
                .add("linearRestrictionStart", linearRestrictionStart)
                .add("xrayToken", xrayToken)
                .add("liveManifestTypes", liveManifestTypes)
                .add("optOutAdTracking", optOutAdTracking)
                .add("playReadyChallenge", playReadyChallenge)
                .add("fairplayKeyId", fairplayKeyId)
                .add("widevine2Challenge", widevine2Challenge)
                .toString();
    }

    /**
     * Build the POJO using the builder pattern.
     */
    public static class Builder {
        /**
         * Public mutable fields where null means not supplied. build may be called more than once;
         * each call makes a new instance from the field values at that moment, and instances built
         * from one Builder share the same object references, such as the ByteBuffers and the list.
         */
        public ByteBuffer fairplayChallenge;
        public String liveScheduleConfigToken;
        public String userWatchSessionId;
        public String xrayDeviceClass;
        public String linearRestrictionEnd;
        public String playReadyKeyId;
        public String titleDecorationScheme;
        public String drmSessionId;
        public LanguageFeature languageFeature;
        public SubtitleFormat subtitleFormat;
        public String playbackSettingsFormatVersion;
        public String xrayPlaybackMode;
        public String advertisingId;
        /**
         * Boxed so the Builder can tell an unset value (null) from an explicit false.
         */
        public Boolean includeHdcpTestKeyInLicense;
        public String linearRestrictionStart;
        public String xrayToken;
        public ImmutableList<LiveManifestType> liveManifestTypes;
        /**
         * Starts false, and every built instance reports false unless a parser or caller sets it.
         */
        public boolean optOutAdTracking;
        public String playReadyChallenge;
        public String fairplayKeyId;
        public ByteBuffer widevine2Challenge;

        /**
         * Does no validation: any mix of set and unset fields is accepted, and null fields simply
         * become absent.
         */
        public ResourceSpecificParameters build() {
            return new ResourceSpecificParameters(this);
        }
    }

    /**
     * Parser for building a ResourceSpecificParameters instance from a JSON tree or stream
     * using Jackson's JsonParser.
     */
    public static class Parser extends JacksonJsonParserBase<ResourceSpecificParameters> {

        /**
         * The simple parsers are shared singleton instances, while the enum and list parsers are
         * created per Parser in the constructor. All are final and reused on every parse call.
         */
        private final SimpleParsers.BlobParser mblobTargetParser;
        private final SimpleParsers.BooleanParser mbooleanTargetParser;
        private final EnumParser<LanguageFeature> mLanguageFeatureParser;
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser;
        /**
         * Built in the constructor by wrapping the LiveManifestType enum parser in a list parser,
         * yielding the ImmutableList type the Builder field takes.
         */
        private final ListParser<LiveManifestType> mliveManifestTypeListParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Constructs a new Parser object.
         *
         * @param mapper to use for parsing. Must not be null.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // The mapper goes to JacksonJsonParserBase. The field parsers are set up once here, so
            // each parse call reuses them instead of creating new ones.
            super(mapper);
            this.mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;
            this.mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mLanguageFeatureParser = EnumParser.newParser(LanguageFeature.class);
            this.mSubtitleFormatParser = EnumParser.newParser(SubtitleFormat.class);
            // Wraps the enum parser in a list parser, producing the
            // ImmutableList<LiveManifestType> the Builder field expects.
            this.mliveManifestTypeListParser = ListParser.newParser(EnumParser.newParser(LiveManifestType.class));
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Builds a ResourceSpecificParameters instance from a JsonNode.
         *
         * @param node which represents a ResourceSpecificParameters as a JSON tree.
         * @return The POJO as an immutable instance
         */
        @java.lang.Override
        @Nonnull
        public ResourceSpecificParameters parse(@Nonnull final JsonNode node) throws IOException,
                                                                                            JsonContractException {
            // Opens a trace for the tree path before parsing and closes it in finally, so the
            // trace ends even when parseInternal throws IOException or JsonContractException.
            final ServiceTypesProxy tracing = ServiceTypesProxy.getInstance();
            final Object trace = tracing.beginTrace("ResourceSpecificParameters:ParseTree");
            try {
                // Hands tree input to the JsonNode overload of parseInternal; Java picks the
                // overload from the static argument type.
                return parseInternal(node);
            } finally {
                tracing.endTrace(trace);
            }
        }

        /**
         * Builds a ResourceSpecificParameters instance from a JsonParser.
         *
         * @param parser which points to a ResourceSpecificParameters as a JSON stream.
         * @return The POJO as an immutable instance
         */
        @java.lang.Override
        @Nonnull
        public ResourceSpecificParameters parse(@Nonnull final JsonParser parser) throws IOException,
                                                                                            JsonParseException,
                                                                                            JsonContractException {
            // Same trace bracketing as the tree overload but under a different name, so the two
            // input paths can be told apart in tracing.
            final ServiceTypesProxy tracing = ServiceTypesProxy.getInstance();
            final Object trace = tracing.beginTrace("ResourceSpecificParameters:Parse");
            try {
                // The parser must already be positioned on the START_OBJECT token of this object,
                // because parseInternal checks the current token before reading anything.
                return parseInternal(parser);
            } finally {
                tracing.endTrace(trace);
            }
        }

        /**
         * Walks each field name of the object node once and dispatches on the exact,
         * case-sensitive name. A name that matches no case falls out of the switch and is ignored,
         * since the switch has no default branch.
         */
        @Nonnull
        private ResourceSpecificParameters parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                                                    JsonContractException {
            // Runs before the per-field try, so anything it throws is not caught below; it reaches
            // the caller and ends the whole parse.
            JsonParsingUtils.throwIfNotObject(node, "ResourceSpecificParameters");

            // Starts with every reference field null and optOutAdTracking false. Fields the JSON
            // never mentions stay that way and become absent or false in the result.
            final Builder builder = new Builder();

            // Names are visited in the node's own order; each case writes only its own Builder
            // field, and a tree node keeps one value per name, so the order does not change the
            // result.
            for (final Iterator<String> nameIter = node.fieldNames(); nameIter.hasNext();) {
                final String name = nameIter.next();
                // Never null here, because name came from this node's own field names. A JSON null
                // arrives as a NullNode, which is why each case calls isNull rather than comparing
                // with null.
                final JsonNode value = node.get(name);

                try {
                    // Example: for {"xrayToken":"abc","subtitleFormat":null,"extra":1}, the
                    // xrayToken case stores "abc". The subtitleFormat case skips its value on the
                    // null check, so that field stays absent. "extra" matches no case and is
                    // dropped.
                    switch (name) {
                        case "fairplayChallenge":
                            // A JSON null leaves the Builder field untouched rather than setting
                            // it, so it stays null and becomes absent.
                            if (!value.isNull()) {
                                builder.fairplayChallenge = mblobTargetParser.parse(value);
                            }

                            break;
                        case "liveScheduleConfigToken":
                            if (!value.isNull()) {
                                builder.liveScheduleConfigToken = mstringTargetParser.parse(value);
                            }

                            break;
                        case "userWatchSessionId":
                            if (!value.isNull()) {
                                builder.userWatchSessionId = mstringTargetParser.parse(value);
                            }

                            break;
                        case "xrayDeviceClass":
                            if (!value.isNull()) {
                                builder.xrayDeviceClass = mstringTargetParser.parse(value);
                            }

                            break;
                        case "linearRestrictionEnd":
                            if (!value.isNull()) {
                                builder.linearRestrictionEnd = mstringTargetParser.parse(value);
                            }

                            break;
                        case "playReadyKeyId":
                            if (!value.isNull()) {
                                builder.playReadyKeyId = mstringTargetParser.parse(value);
                            }

                            break;
                        case "titleDecorationScheme":
                            if (!value.isNull()) {
                                builder.titleDecorationScheme = mstringTargetParser.parse(value);
                            }

                            break;
                        case "drmSessionId":
                            if (!value.isNull()) {
                                builder.drmSessionId = mstringTargetParser.parse(value);
                            }

                            break;
                        case "languageFeature":
                            if (!value.isNull()) {
                                builder.languageFeature = mLanguageFeatureParser.parse(value);
                            }

                            break;
                        case "subtitleFormat":
                            if (!value.isNull()) {
                                builder.subtitleFormat = mSubtitleFormatParser.parse(value);
                            }

                            break;
                        case "playbackSettingsFormatVersion":
                            if (!value.isNull()) {
                                builder.playbackSettingsFormatVersion = mstringTargetParser.parse(value);
                            }

                            break;
                        case "xrayPlaybackMode":
                            if (!value.isNull()) {
                                builder.xrayPlaybackMode = mstringTargetParser.parse(value);
                            }

                            break;
                        case "advertisingId":
                            if (!value.isNull()) {
                                builder.advertisingId = mstringTargetParser.parse(value);
                            }

                            break;
                        case "includeHdcpTestKeyInLicense":
                            if (!value.isNull()) {
                                builder.includeHdcpTestKeyInLicense = mbooleanTargetParser.parse(value);
                            }

                            break;
                        case "linearRestrictionStart":
                            if (!value.isNull()) {
                                builder.linearRestrictionStart = mstringTargetParser.parse(value);
                            }

                            break;
                        case "xrayToken":
                            if (!value.isNull()) {
                                builder.xrayToken = mstringTargetParser.parse(value);
                            }

                            break;
                        case "liveManifestTypes":
                            if (!value.isNull()) {
                                builder.liveManifestTypes = mliveManifestTypeListParser.parse(value);
                            }

                            break;
                        case "optOutAdTracking":
                            // The one field that rejects null, because a primitive boolean has no
                            // absent state. The exception is caught by the catch below like any
                            // other contract failure, so parsing continues and the field keeps
                            // false. Example: {"optOutAdTracking":null,"xrayToken":"abc"} logs the
                            // error, then yields xrayToken present as "abc" and optOutAdTracking
                            // false.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }

                            // Uses the static primitive helper rather than mbooleanTargetParser,
                            // so it returns a boolean that matches the primitive Builder field.
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(value);

                            break;
                        case "playReadyChallenge":
                            if (!value.isNull()) {
                                builder.playReadyChallenge = mstringTargetParser.parse(value);
                            }

                            break;
                        case "fairplayKeyId":
                            if (!value.isNull()) {
                                builder.fairplayKeyId = mstringTargetParser.parse(value);
                            }

                            break;
                        case "widevine2Challenge":
                            if (!value.isNull()) {
                                builder.widevine2Challenge = mblobTargetParser.parse(value);
                            }

                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is caught here; an IOException from a value
                    // parser still propagates and ends the whole parse. The failing field is
                    // reported with its name and left as it was, and the loop moves on to the next
                    // name.
                    ServiceTypesProxy.getInstance().exception(ex,
                            name
                            + " failed to parse when parsing ResourceSpecificParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Builds even when some fields failed, so the result may hold fewer present values
            // than the input carried.
            return builder.build();
        }

        /**
         * Streaming counterpart of the tree parser. It starts from the current START_OBJECT token
         * and reads tokens in order for as long as JsonValidator.isInsideObject accepts the next
         * one.
         */
        @Nonnull
        private ResourceSpecificParameters parseInternal(@Nonnull final JsonParser parser) throws IOException,
                                                                                                      JsonParseException,
                                                                                                      JsonContractException {
            // A fresh Builder per call, so the Parser carries no per-parse state between calls
            // beyond its fixed field parsers.
            final ResourceSpecificParameters.Builder builder = new ResourceSpecificParameters.Builder();

            // Checks the current token without consuming any, so the caller must already have
            // advanced the parser onto START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken curToken;

            // Each iteration advances one token, and the assignment inside the condition keeps
            // curToken in step with the parser for the FIELD_NAME test below.
            while (JsonValidator.isInsideObject((curToken = parser.nextToken()))) {
                // Only FIELD_NAME tokens start any work; any other token the loop reads is passed
                // over without action.
                if (curToken == JsonToken.FIELD_NAME) {
                    // The name must be read before advancing, because after nextToken the parser
                    // sits on the value instead.
                    final String fieldName = parser.getCurrentName();
                    // Move on to the field's value
                    parser.nextToken();

                    // Re-read so that curToken now holds the value's token type, which every case
                    // tests against VALUE_NULL.
                    curToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "fairplayChallenge":
                                // Unlike the tree path, a JSON null here clears the Builder field.
                                // When a name repeats in the stream, the last occurrence wins,
                                // null included. Example: {"xrayToken":"a","xrayToken":null} first
                                // stores "a", then resets it, so xrayToken ends absent.
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.fairplayChallenge = mblobTargetParser.parse(parser);
                                } else {
                                    builder.fairplayChallenge = null;
                                }

                                break;
                            case "liveScheduleConfigToken":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.liveScheduleConfigToken = mstringTargetParser.parse(parser);
                                } else {
                                    builder.liveScheduleConfigToken = null;
                                }

                                break;
                            case "userWatchSessionId":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.userWatchSessionId = mstringTargetParser.parse(parser);
                                } else {
                                    builder.userWatchSessionId = null;
                                }

                                break;
                            case "xrayDeviceClass":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.xrayDeviceClass = mstringTargetParser.parse(parser);
                                } else {
                                    builder.xrayDeviceClass = null;
                                }

                                break;
                            case "linearRestrictionEnd":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.linearRestrictionEnd = mstringTargetParser.parse(parser);
                                } else {
                                    builder.linearRestrictionEnd = null;
                                }

                                break;
                            case "playReadyKeyId":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.playReadyKeyId = mstringTargetParser.parse(parser);
                                } else {
                                    builder.playReadyKeyId = null;
                                }

                                break;
                            case "titleDecorationScheme":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.titleDecorationScheme = mstringTargetParser.parse(parser);
                                } else {
                                    builder.titleDecorationScheme = null;
                                }

                                break;
                            case "drmSessionId":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.drmSessionId = mstringTargetParser.parse(parser);
                                } else {
                                    builder.drmSessionId = null;
                                }

                                break;
                            case "languageFeature":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.languageFeature = mLanguageFeatureParser.parse(parser);
                                } else {
                                    builder.languageFeature = null;
                                }

                                break;
                            case "subtitleFormat":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.subtitleFormat = mSubtitleFormatParser.parse(parser);
                                } else {
                                    builder.subtitleFormat = null;
                                }

                                break;
                            case "playbackSettingsFormatVersion":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.playbackSettingsFormatVersion = mstringTargetParser.parse(parser);
                                } else {
                                    builder.playbackSettingsFormatVersion = null;
                                }

                                break;
                            case "xrayPlaybackMode":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.xrayPlaybackMode = mstringTargetParser.parse(parser);
                                } else {
                                    builder.xrayPlaybackMode = null;
                                }

                                break;
                            case "advertisingId":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.advertisingId = mstringTargetParser.parse(parser);
                                } else {
                                    builder.advertisingId = null;
                                }

                                break;
                            case "includeHdcpTestKeyInLicense":
                                // Null resets the boxed value to unset, so the result is absent
                                // rather than false.
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.includeHdcpTestKeyInLicense = mbooleanTargetParser.parse(parser);
                                } else {
                                    builder.includeHdcpTestKeyInLicense = null;
                                }

                                break;
                            case "linearRestrictionStart":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.linearRestrictionStart = mstringTargetParser.parse(parser);
                                } else {
                                    builder.linearRestrictionStart = null;
                                }

                                break;
                            case "xrayToken":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.xrayToken = mstringTargetParser.parse(parser);
                                } else {
                                    builder.xrayToken = null;
                                }

                                break;
                            case "liveManifestTypes":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.liveManifestTypes = mliveManifestTypeListParser.parse(parser);
                                } else {
                                    builder.liveManifestTypes = null;
                                }

                                break;
                            case "optOutAdTracking":
                                // Same rule as the tree path: null for the primitive field throws,
                                // and the catch below logs it. The field then keeps its prior
                                // value, which is false unless an earlier occurrence of the name
                                // set it.
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field optOutAdTracking can't be null");
                                }

                                // Reads the primitive boolean from the parser's current value
                                // token, matching the primitive Builder field.
                                builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(parser);

                                break;
                            case "playReadyChallenge":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.playReadyChallenge = mstringTargetParser.parse(parser);
                                } else {
                                    builder.playReadyChallenge = null;
                                }

                                break;
                            case "fairplayKeyId":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.fairplayKeyId = mstringTargetParser.parse(parser);
                                } else {
                                    builder.fairplayKeyId = null;
                                }

                                break;
                            case "widevine2Challenge":
                                if (curToken != JsonToken.VALUE_NULL) {
                                    builder.widevine2Challenge = mblobTargetParser.parse(parser);
                                } else {
                                    builder.widevine2Challenge = null;
                                }

                                break;
                            default:
                                // The value of an unknown name must still be consumed. For an
                                // object or array value, skipChildren advances to its matching end
                                // token, so the loop's next nextToken lands after that value
                                // rather than inside it. For a scalar it does nothing, which is
                                // enough because the value token is already current.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        // As in the tree path, only contract failures are absorbed here. The field
                        // keeps its prior Builder value, and the loop goes on with the next token.
                        ServiceTypesProxy.getInstance().exception(ex,
                                fieldName
                                + " failed to parse when parsing ResourceSpecificParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Each field holds the last value successfully written for its name before the loop
            // stopped, or its Builder default if none was.
            return builder.build();
        }
    }
}
