/*
 * Models how one asset may be played as an immutable value, and turns JSON into it either from a
 * Jackson tree (JsonNode) or from a streaming JsonParser. Both parse paths fill a mutable Builder
 * field by field, then call build(), and the private constructor copies the Builder into final
 * fields. Five fields are required: consumability, consumptionType, videoQuality,
 * assetMaterialType and videoSourceId. Every other field is wrapped in a Guava Optional. A field
 * whose value fails with JsonContractException is reported through ServiceTypesProxy and left
 * unset, so parsing goes on with the rest. Missing required fields are caught only by the checks
 * that run after the field loop.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.AssetMaterialType;
import com.amazon.atv.playbackauthority.service.ConsumptionType;
import com.amazon.atv.playbackauthority.service.ContentType;
import com.amazon.atv.playbackauthority.service.DrmType;
import com.amazon.atv.playbackauthority.service.Resolution;
import com.amazon.atv.playbackauthority.service.VideoFeature;
import com.amazon.atv.playbackauthority.service.VideoQuality;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * PlaybackConfiguration - information on how an asset can be played.
 */
public class PlaybackConfiguration {

    /**
     * Required field: the constructor rejects a null here, so a parse that never sets
     * consumability cannot produce an instance.
     */
    public final Consumability consumability;

    /**
     * Like every Optional field in this class, this is absent whenever the Builder held null at
     * build time. That covers three cases: the key was missing, the JSON value was an explicit
     * null, or the value failed to parse.
     */
    public final Optional<Resolution> playbackResolution;

    public final Optional<Date> bookmarkUpdateTime;

    public final Optional<DrmType> drmType;

    public final ConsumptionType consumptionType;

    public final Optional<String> adTreatment;

    public final Optional<Long> timecodeSec;

    /**
     * Still read by both parse paths and still counted in equals, hashCode and toString, so
     * removing it changes equality between instances.
     */
    @Deprecated
    public final Optional<String> legacyOfferAsin;

    /**
     * Required field; the same VideoQuality enum type is used for the optional assetBundleQuality.
     */
    public final VideoQuality videoQuality;

    public final Optional<Long> runtimeSec;

    public final Optional<Date> deleteAssetAfter;

    /**
     * The Optional wraps the list as a whole, so an absent value and a present list compare
     * unequal in equals even when the list is empty.
     */
    public final Optional<ImmutableList<VideoFeature>> videoFeatures;

    public final Optional<AdConfiguration> adConfiguration;

    public final Optional<PlayerControlsConfiguration> playerControlsConfig;

    public final AssetMaterialType assetMaterialType;

    public final Optional<VideoQuality> assetBundleQuality;

    public final Optional<EntitlementMetadata> consumedVia;

    public final Optional<Long> consumptionDurationSecond;

    /**
     * Plain String, not Optional, because the constructor requires it to be non-null.
     */
    public final String videoSourceId;

    /**
     * Initialised in the constructor after videoSourceId; it takes part in equals, hashCode and
     * toString like the other fields.
     */
    public final Optional<ContentType> contentType;

    /**
     * Reads the Builder once and copies its current values. Preconditions.checkNotNull throws
     * NullPointerException for each of the five required fields that is null, with the message
     * naming the field. Each nullable Builder value goes through Optional.fromNullable, so null
     * becomes Optional.absent() and anything else is wrapped. Example: a Builder with only the
     * five required fields set gives an instance with fifteen absent Optionals.
     */
    private PlaybackConfiguration(final Builder builder) {
        this.consumability = Preconditions.checkNotNull(builder.consumability, "Unexpected null field: consumability");
        this.playbackResolution = Optional.fromNullable(builder.playbackResolution);
        this.bookmarkUpdateTime = Optional.fromNullable(builder.bookmarkUpdateTime);
        this.drmType = Optional.fromNullable(builder.drmType);
        this.consumptionType = Preconditions.checkNotNull(builder.consumptionType, "Unexpected null field: consumptionType");
        this.adTreatment = Optional.fromNullable(builder.adTreatment);
        this.timecodeSec = Optional.fromNullable(builder.timecodeSec);
        this.legacyOfferAsin = Optional.fromNullable(builder.legacyOfferAsin);
        this.videoQuality = Preconditions.checkNotNull(builder.videoQuality, "Unexpected null field: videoQuality");
        this.runtimeSec = Optional.fromNullable(builder.runtimeSec);
        this.deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        this.videoFeatures = Optional.fromNullable(builder.videoFeatures);
        this.adConfiguration = Optional.fromNullable(builder.adConfiguration);
        this.playerControlsConfig = Optional.fromNullable(builder.playerControlsConfig);
        this.assetMaterialType = Preconditions.checkNotNull(builder.assetMaterialType, "Unexpected null field: assetMaterialType");
        this.assetBundleQuality = Optional.fromNullable(builder.assetBundleQuality);
        this.consumedVia = Optional.fromNullable(builder.consumedVia);
        this.consumptionDurationSecond = Optional.fromNullable(builder.consumptionDurationSecond);
        this.videoSourceId = Preconditions.checkNotNull(builder.videoSourceId, "Unexpected null field: videoSourceId");

        this.contentType = Optional.fromNullable(builder.contentType);

    }

    /**
     * Value equality over all twenty fields. Optional fields compare by their content, and two
     * absent Optionals count as equal. Any field added to the class must also be added here and in
     * hashCode, or equal objects could hash differently.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // The instanceof test rejects null and any other type, and also accepts subclasses.
        if (!(other instanceof PlaybackConfiguration)) {
            return false;
        }

        final PlaybackConfiguration otherObject = (PlaybackConfiguration) other;

        // Guava Objects.equal is null-tolerant, although the constructor leaves no field null. The
        // && chain stops at the first field that differs.
        return                 Objects.equal(this.consumability, otherObject.consumability) &&                 Objects.equal(this.playbackResolution, otherObject.playbackResolution) &&                 Objects.equal(this.bookmarkUpdateTime, otherObject.bookmarkUpdateTime) &&                 Objects.equal(this.drmType, otherObject.drmType) &&                 Objects.equal(this.consumptionType, otherObject.consumptionType) &&                 Objects.equal(this.adTreatment, otherObject.adTreatment) &&                 Objects.equal(this.timecodeSec, otherObject.timecodeSec) &&                 Objects.equal(this.legacyOfferAsin, otherObject.legacyOfferAsin) &&                 Objects.equal(this.videoQuality, otherObject.videoQuality) &&                 Objects.equal(this.runtimeSec, otherObject.runtimeSec) &&                 Objects.equal(this.deleteAssetAfter, otherObject.deleteAssetAfter) &&                 Objects.equal(this.videoFeatures, otherObject.videoFeatures) &&                 Objects.equal(this.adConfiguration, otherObject.adConfiguration) &&                 Objects.equal(this.playerControlsConfig, otherObject.playerControlsConfig) &&                 Objects.equal(this.assetMaterialType, otherObject.assetMaterialType) &&                 Objects.equal(this.assetBundleQuality, otherObject.assetBundleQuality) &&                 Objects.equal(this.consumedVia, otherObject.consumedVia) &&                 Objects.equal(this.consumptionDurationSecond, otherObject.consumptionDurationSecond) &&                 Objects.equal(this.videoSourceId, otherObject.videoSourceId) &&                 Objects.equal(this.contentType, otherObject.contentType);

    }

    /**
     * Hashes the same twenty fields that equals compares, keeping the contract that equal
     * instances have equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(consumability,
                    playbackResolution,
                    bookmarkUpdateTime,
                    drmType,
                    consumptionType,
                    adTreatment,
                    timecodeSec,
                    legacyOfferAsin,
                    videoQuality,
                    runtimeSec,
                    deleteAssetAfter,
                    videoFeatures,
                    adConfiguration,
                    playerControlsConfig,
                    assetMaterialType,
                    assetBundleQuality,
                    consumedVia,
                    consumptionDurationSecond,
                    videoSourceId,
                    contentType);
    }

    /**
     * Optional fields print in Guava's Optional form rather than as bare values, so absent and
     * present values are told apart in logs.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("consumability", consumability)
            .add("playbackResolution", playbackResolution)
            .add("bookmarkUpdateTime", bookmarkUpdateTime)
            .add("drmType", drmType)
            .add("consumptionType", consumptionType)
            .add("adTreatment", adTreatment)
            .add("timecodeSec", timecodeSec)
            .add("legacyOfferAsin", legacyOfferAsin)
            .add("videoQuality", videoQuality)
            .add("runtimeSec", runtimeSec)
            .add("deleteAssetAfter", deleteAssetAfter)
            .add("videoFeatures", videoFeatures)
            .add("adConfiguration", adConfiguration)
            .add("playerControlsConfig", playerControlsConfig)
            .add("assetMaterialType", assetMaterialType)
            .add("assetBundleQuality", assetBundleQuality)
            .add("consumedVia", consumedVia)
            .add("consumptionDurationSecond", consumptionDurationSecond)
            .add("videoSourceId", videoSourceId)
            .add("contentType", contentType)
            .toString();
    }

    /**
     * Mutable holder with public, unchecked fields. Any field may be null until build(); the
     * required ones are checked only by the PlaybackConfiguration constructor. The parsers below
     * create a fresh Builder for every parse, so no state is carried between parses.
     */
    public static class Builder {

        public Consumability consumability;

        public Resolution playbackResolution;

        public Date bookmarkUpdateTime;

        public DrmType drmType;

        public ConsumptionType consumptionType;

        public String adTreatment;

        public Long timecodeSec;

        @Deprecated
        public String legacyOfferAsin;

        public VideoQuality videoQuality;

        public Long runtimeSec;

        public Date deleteAssetAfter;

        public ImmutableList<VideoFeature> videoFeatures;

        public AdConfiguration adConfiguration;

        public PlayerControlsConfiguration playerControlsConfig;

        public AssetMaterialType assetMaterialType;

        public VideoQuality assetBundleQuality;

        public EntitlementMetadata consumedVia;

        public Long consumptionDurationSecond;

        public String videoSourceId;

        public ContentType contentType;

        /**
         * Can be called more than once; each call snapshots the Builder's values at that moment.
         * Changing the Builder afterwards does not affect earlier results.
         */
        public PlaybackConfiguration build() {
            return new PlaybackConfiguration(this);
        }
    }

    /**
     * Turns JSON into PlaybackConfiguration by two routes with the same field mapping and the same
     * error handling: one walks a JsonNode tree, the other reads tokens from a streaming
     * JsonParser. Nested objects are handed to the sub-parsers held in the fields below. Enums,
     * dates, longs and strings are handled by library parsers.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackConfiguration> {
        private final Consumability.Parser mConsumabilityParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final EntitlementMetadata.Parser mEntitlementMetadataParser;
        /**
         * Both date fields reference the same SimpleParsers.DateParser.INSTANCE, as the three Long
         * fields share LongParser.INSTANCE and the three String fields share
         * StringParser.INSTANCE. The separate fields give each JSON field its own name, not its
         * own object.
         */
        private final SimpleParsers.DateParser mbookmarkUpdateTimestampParser;
        private final SimpleParsers.DateParser mdeleteAssetAfterTimeStampParser;
        private final SimpleParsers.LongParser mtimecodeSecLongParser;
        private final SimpleParsers.LongParser mruntimeSecLongParser;
        private final SimpleParsers.LongParser mconsumptionDurationLongParser;
        private final AdConfiguration.Parser mAdConfigurationParser;
        private final PlayerControlsConfiguration.Parser mPlayerControlsConfigurationParser;
        private final EnumParser<Resolution> mResolutionParser;
        /**
         * Wraps an EnumParser, so each element of a JSON array is read as a VideoFeature.
         */
        private final ListParser<VideoFeature> mVideoFeaturesListParser;
        private final EnumParser<AssetMaterialType> mAssetMaterialTypeParser;
        /**
         * Used for both videoQuality and assetBundleQuality.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser;
        private final SimpleParsers.StringParser madTreatmentStringParser;
        private final SimpleParsers.StringParser mlegacyOfferAsinStringParser;
        private final SimpleParsers.StringParser mvideoSourceIdStringParser;
        private final EnumParser<ContentType> mContentTypeParser;
        private final EnumParser<DrmType> mDrmTypeParser;


        /**
         * Passes the same ObjectMapper to the base class and to the three nested-object parsers
         * (Consumability, EntitlementMetadata, AdConfiguration) and to
         * PlayerControlsConfiguration. Everything is built here once, so a single Parser can be
         * reused across many parse calls.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mConsumabilityParser = new Consumability.Parser(objectMapper);
            this.mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            this.mEntitlementMetadataParser = new EntitlementMetadata.Parser(objectMapper);
            this.mbookmarkUpdateTimestampParser = SimpleParsers.DateParser.INSTANCE;
            this.mdeleteAssetAfterTimeStampParser = SimpleParsers.DateParser.INSTANCE;
            this.mtimecodeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            this.mruntimeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            this.mconsumptionDurationLongParser = SimpleParsers.LongParser.INSTANCE;
            this.mAdConfigurationParser = new AdConfiguration.Parser(objectMapper);
            this.mPlayerControlsConfigurationParser = new PlayerControlsConfiguration.Parser(objectMapper);
            this.mResolutionParser = EnumParser.newParser(Resolution.class);
            this.mVideoFeaturesListParser = ListParser.newParser(EnumParser.newParser(VideoFeature.class));
            this.mAssetMaterialTypeParser = EnumParser.newParser(AssetMaterialType.class);
            this.mVideoQualityParser = EnumParser.newParser(VideoQuality.class);
            this.madTreatmentStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mlegacyOfferAsinStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mvideoSourceIdStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mContentTypeParser = EnumParser.newParser(ContentType.class);
            this.mDrmTypeParser = EnumParser.newParser(DrmType.class);
        }

        /**
         * Tree entry point. It opens a ServiceTypesProxy trace named for tree parsing and
         * delegates to the JsonNode overload of parseInternal.
         */
        @Nonnull
        @Override
        public PlaybackConfiguration parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {

            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = stProxy.beginTrace("PlaybackConfiguration:ParseTree");

            try {
                return parseInternal(rootNode);
            } finally {
                // Runs in finally so the trace is closed whether parseInternal returns or throws.
                stProxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming entry point, traced the same way under a different trace name. The parser must
         * already sit on the object's START_OBJECT token, as the streaming parseInternal checks.
         */
        @Nonnull
        @Override
        public PlaybackConfiguration parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = stProxy.beginTrace("PlaybackConfiguration:Parse");

            try {
                return parseInternal(parser);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        /**
         * Visits each field name of the object node and fills a Builder. Unknown names are
         * ignored, and a field that throws JsonContractException is reported and skipped. After
         * the loop it checks that the five required fields are set, then builds.
         */
        @Nonnull
        private PlaybackConfiguration parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Runs before the loop, so a non-object root such as an array or a string never
            // reaches the field iteration.
            JsonParsingUtils.throwIfNotObject(rootNode, "PlaybackConfiguration");

            final Builder builder = new PlaybackConfiguration.Builder();

            final Iterator<String> fieldIter = rootNode.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                // rootNode.get returns the child for this key. An explicit JSON null comes back as
                // a node whose isNull() is true, which the second switch maps to a null Builder
                // field.
                final JsonNode fieldVal = rootNode.get(fieldName);

                // Declared as final locals with literal initialisers, so they are compile-time
                // constants, which Java requires for case labels in a String switch. The literals
                // must match the JSON keys exactly, since the match is case-sensitive.
                final String FIELD_CONSUMABILITY = "consumability";
                final String FIELD_PLAYBACKRESOLUTION = "playbackResolution";
                final String FIELD_BOOKMARKUPDATETIME = "bookmarkUpdateTime";
                final String FIELD_DRMTYPE = "drmType";
                final String FIELD_CONSUMPTIONTYPE = "consumptionType";
                final String FIELD_ADTREATMENT = "adTreatment";
                final String FIELD_TIMECODESEC = "timecodeSec";
                @Deprecated final String FIELD_LEGACYOFFERASIN = "legacyOfferAsin";
                final String FIELD_VIDEOQUALITY = "videoQuality";
                final String FIELD_RUNTIMESEC = "runtimeSec";
                final String FIELD_DELETEASSETAFTER = "deleteAssetAfter";
                final String FIELD_VIDEOFEATURES = "videoFeatures";
                final String FIELD_ADCONFIGURATION = "adConfiguration";
                final String FIELD_PLAYERCONTROLSCONFIG = "playerControlsConfig";
                final String FIELD_ASSETMATERIALTYPE = "assetMaterialType";
                final String FIELD_ASSETBUNDLEQUALITY = "assetBundleQuality";
                final String FIELD_CONSUMEDVIA = "consumedVia";
                final String FIELD_CONSUMPTIONDURATIONSECOND = "consumptionDurationSecond";
                final String FIELD_VIDEOSOURCEID = "videoSourceId";
                final String FIELD_CONTENTTYPE = "contentType";

                // Stays -1 when no case matches. -1 then falls to the ignoring default of the
                // second switch. Example: key "drmType" sets 3, and case 3 below parses it with
                // mDrmTypeParser.
                int fieldValue = -1;
                switch (fieldName) {
                    case FIELD_CONSUMABILITY:
                        fieldValue = 0;
                        break;
                    case FIELD_PLAYBACKRESOLUTION:
                        fieldValue = 1;
                        break;
                    case FIELD_BOOKMARKUPDATETIME:
                        fieldValue = 2;
                        break;
                    case FIELD_DRMTYPE:
                        fieldValue = 3;
                        break;
                    case FIELD_CONSUMPTIONTYPE:
                        fieldValue = 4;
                        break;
                    case FIELD_ADTREATMENT:
                        fieldValue = 5;
                        break;
                    case FIELD_TIMECODESEC:
                        fieldValue = 6;
                        break;
                    case FIELD_LEGACYOFFERASIN:
                        fieldValue = 7;
                        break;
                    case FIELD_VIDEOQUALITY:
                        fieldValue = 8;
                        break;
                    case FIELD_RUNTIMESEC:
                        fieldValue = 9;
                        break;
                    case FIELD_DELETEASSETAFTER:
                        fieldValue = 10;
                        break;
                    case FIELD_VIDEOFEATURES:
                        fieldValue = 11;
                        break;
                    case FIELD_ADCONFIGURATION:
                        fieldValue = 12;
                        break;
                    case FIELD_PLAYERCONTROLSCONFIG:
                        fieldValue = 13;
                        break;
                    case FIELD_ASSETMATERIALTYPE:
                        fieldValue = 14;
                        break;
                    case FIELD_ASSETBUNDLEQUALITY:
                        fieldValue = 15;
                        break;
                    case FIELD_CONSUMEDVIA:
                        fieldValue = 16;
                        break;
                    case FIELD_CONSUMPTIONDURATIONSECOND:
                        fieldValue = 17;
                        break;
                    case FIELD_VIDEOSOURCEID:
                        fieldValue = 18;
                        break;
                    case FIELD_CONTENTTYPE:
                        fieldValue = 19;
                        break;
                    default:
                        // Unknown field
                }

                // The try wraps one field only, so a JsonContractException from one field's parser
                // leaves that Builder field as it was and the loop moves on to the next name.
                // Other exceptions, such as IOException, are not caught and end the parse.
                try {
                    switch (fieldValue) {
                        case 0:
                            // Every case checks for JSON null first and stores null without
                            // calling the sub-parser. An explicit null therefore overwrites
                            // anything set earlier and ends as absent, or as a failed required
                            // check.
                            builder.consumability = fieldVal.isNull() ? null : this.mConsumabilityParser.parse(fieldVal);
                            break;
                        case 1:
                            builder.playbackResolution = fieldVal.isNull() ? null : this.mResolutionParser.parse(fieldVal);
                            break;
                        case 2:
                            builder.bookmarkUpdateTime = fieldVal.isNull() ? null : this.mbookmarkUpdateTimestampParser.parse(fieldVal);
                            break;
                        case 3:
                            builder.drmType = fieldVal.isNull() ? null : this.mDrmTypeParser.parse(fieldVal);
                            break;
                        case 4:
                            builder.consumptionType = fieldVal.isNull() ? null : this.mConsumptionTypeParser.parse(fieldVal);
                            break;
                        case 5:
                            builder.adTreatment = fieldVal.isNull() ? null : this.madTreatmentStringParser.parse(fieldVal);
                            break;
                        case 6:
                            builder.timecodeSec = fieldVal.isNull() ? null : this.mtimecodeSecLongParser.parse(fieldVal);
                            break;
                        case 7:
                            builder.legacyOfferAsin = fieldVal.isNull() ? null : this.mlegacyOfferAsinStringParser.parse(fieldVal);
                            break;
                        case 8:
                            builder.videoQuality = fieldVal.isNull() ? null : this.mVideoQualityParser.parse(fieldVal);
                            break;
                        case 9:
                            builder.runtimeSec = fieldVal.isNull() ? null : this.mruntimeSecLongParser.parse(fieldVal);
                            break;
                        case 10:
                            builder.deleteAssetAfter = fieldVal.isNull() ? null : this.mdeleteAssetAfterTimeStampParser.parse(fieldVal);
                            break;
                        case 11:
                            builder.videoFeatures = fieldVal.isNull() ? null : this.mVideoFeaturesListParser.parse(fieldVal);
                            break;
                        case 12:
                            builder.adConfiguration = fieldVal.isNull() ? null : this.mAdConfigurationParser.parse(fieldVal);
                            break;
                        case 13:
                            builder.playerControlsConfig = fieldVal.isNull() ? null : this.mPlayerControlsConfigurationParser.parse(fieldVal);
                            break;
                        case 14:
                            builder.assetMaterialType = fieldVal.isNull() ? null : this.mAssetMaterialTypeParser.parse(fieldVal);
                            break;
                        case 15:
                            // Reads the same enum type as videoQuality and reuses
                            // mVideoQualityParser.
                            builder.assetBundleQuality = fieldVal.isNull() ? null : this.mVideoQualityParser.parse(fieldVal);
                            break;
                        case 16:
                            builder.consumedVia = fieldVal.isNull() ? null : this.mEntitlementMetadataParser.parse(fieldVal);
                            break;
                        case 17:
                            builder.consumptionDurationSecond = fieldVal.isNull() ? null : this.mconsumptionDurationLongParser.parse(fieldVal);
                            break;
                        case 18:
                            builder.videoSourceId = fieldVal.isNull() ? null : this.mvideoSourceIdStringParser.parse(fieldVal);
                            break;
                        case 19:
                            builder.contentType = fieldVal.isNull() ? null : this.mContentTypeParser.parse(fieldVal);
                            break;
                        // For a tree, ignoring an unknown field takes no work, because its child
                        // node is simply never read.
                        default:
                            // ignore extra field
                    }
                } catch (final JsonContractException ex) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.getInstance().exception(ex,
                            fieldName
                            + " failed to parse when parsing PlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after every key has been seen, because JSON object
            // keys may come in any order. A required field that failed to parse above ends up null
            // and is caught here, before build() would throw NullPointerException from the
            // constructor's Preconditions check.
            JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
            JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");


            // Only reached once the five required checks have run; all remaining nulls become
            // absent Optionals.
            return builder.build();
        }

        /**
         * Streaming variant of the tree method. It consumes tokens from the object's START_OBJECT
         * through its END_OBJECT, filling the Builder as each field name is met, and checks the
         * required fields at the end. When a field appears twice, the later occurrence overwrites
         * the earlier one in the Builder.
         */
        @Nonnull
        private PlaybackConfiguration parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PlaybackConfiguration.Builder builder = new PlaybackConfiguration.Builder();

            // Precondition: the caller must have positioned the parser on START_OBJECT. The first
            // nextToken then moves onto the first field name, or onto END_OBJECT for an empty
            // object {}, in which case the loop body never runs.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            // Each pass handles one field: name, value, then an advance to the next token. The
            // loop is controlled only by the token JsonValidator.isInsideObject sees.
            while (JsonValidator.isInsideObject(token)) {
                // Defensive step: any token that is not a field name is stepped over without being
                // read as a field.
                if (token != JsonToken.FIELD_NAME) {
                    token = parser.nextToken();
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so fieldToken is the value's first
                // token. For example, it is START_OBJECT for consumability, VALUE_STRING for
                // drmType, or VALUE_NULL for an explicit null.
                token = parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                final String FIELD_CONSUMABILITY = "consumability";
                final String FIELD_PLAYBACKRESOLUTION = "playbackResolution";
                final String FIELD_BOOKMARKUPDATETIME = "bookmarkUpdateTime";
                final String FIELD_DRMTYPE = "drmType";
                final String FIELD_CONSUMPTIONTYPE = "consumptionType";
                final String FIELD_ADTREATMENT = "adTreatment";
                final String FIELD_TIMECODESEC = "timecodeSec";
                @Deprecated final String FIELD_LEGACYOFFERASIN = "legacyOfferAsin";
                final String FIELD_VIDEOQUALITY = "videoQuality";
                final String FIELD_RUNTIMESEC = "runtimeSec";
                final String FIELD_DELETEASSETAFTER = "deleteAssetAfter";
                final String FIELD_VIDEOFEATURES = "videoFeatures";
                final String FIELD_ADCONFIGURATION = "adConfiguration";
                final String FIELD_PLAYERCONTROLSCONFIG = "playerControlsConfig";
                final String FIELD_ASSETMATERIALTYPE = "assetMaterialType";
                final String FIELD_ASSETBUNDLEQUALITY = "assetBundleQuality";
                final String FIELD_CONSUMEDVIA = "consumedVia";
                final String FIELD_CONSUMPTIONDURATIONSECOND = "consumptionDurationSecond";
                final String FIELD_VIDEOSOURCEID = "videoSourceId";
                final String FIELD_CONTENTTYPE = "contentType";

                int fieldValue = -1;
                switch (fieldName) {
                    case FIELD_CONSUMABILITY:
                        fieldValue = 0;
                        break;
                    case FIELD_PLAYBACKRESOLUTION:
                        fieldValue = 1;
                        break;
                    case FIELD_BOOKMARKUPDATETIME:
                        fieldValue = 2;
                        break;
                    case FIELD_DRMTYPE:
                        fieldValue = 3;
                        break;
                    case FIELD_CONSUMPTIONTYPE:
                        fieldValue = 4;
                        break;
                    case FIELD_ADTREATMENT:
                        fieldValue = 5;
                        break;
                    case FIELD_TIMECODESEC:
                        fieldValue = 6;
                        break;
                    case FIELD_LEGACYOFFERASIN:
                        fieldValue = 7;
                        break;
                    case FIELD_VIDEOQUALITY:
                        fieldValue = 8;
                        break;
                    case FIELD_RUNTIMESEC:
                        fieldValue = 9;
                        break;
                    case FIELD_DELETEASSETAFTER:
                        fieldValue = 10;
                        break;
                    case FIELD_VIDEOFEATURES:
                        fieldValue = 11;
                        break;
                    case FIELD_ADCONFIGURATION:
                        fieldValue = 12;
                        break;
                    case FIELD_PLAYERCONTROLSCONFIG:
                        fieldValue = 13;
                        break;
                    case FIELD_ASSETMATERIALTYPE:
                        fieldValue = 14;
                        break;
                    case FIELD_ASSETBUNDLEQUALITY:
                        fieldValue = 15;
                        break;
                    case FIELD_CONSUMEDVIA:
                        fieldValue = 16;
                        break;
                    case FIELD_CONSUMPTIONDURATIONSECOND:
                        fieldValue = 17;
                        break;
                    case FIELD_VIDEOSOURCEID:
                        fieldValue = 18;
                        break;
                    case FIELD_CONTENTTYPE:
                        fieldValue = 19;
                        break;
                    default:
                        // Unknown field
                }

                try {
                    // Each sub-parser is called with the parser on the value's first token. After
                    // a value is handled, the nextToken call at the bottom of the loop moves to
                    // the next field name.
                    switch (fieldValue) {
                        case 0:
                            // A VALUE_NULL token is mapped to null without calling the sub-parser.
                            // The parser stays on that single token, and the bottom-of-loop
                            // nextToken steps past it.
                            builder.consumability = fieldToken == JsonToken.VALUE_NULL ? null : this.mConsumabilityParser.parse(parser);
                            break;
                        case 1:
                            builder.playbackResolution = fieldToken == JsonToken.VALUE_NULL ? null : this.mResolutionParser.parse(parser);
                            break;
                        case 2:
                            builder.bookmarkUpdateTime = fieldToken == JsonToken.VALUE_NULL ? null : this.mbookmarkUpdateTimestampParser.parse(parser);
                            break;
                        case 3:
                            builder.drmType = fieldToken == JsonToken.VALUE_NULL ? null : this.mDrmTypeParser.parse(parser);
                            break;
                        case 4:
                            builder.consumptionType = fieldToken == JsonToken.VALUE_NULL ? null : this.mConsumptionTypeParser.parse(parser);
                            break;
                        case 5:
                            builder.adTreatment = fieldToken == JsonToken.VALUE_NULL ? null : this.madTreatmentStringParser.parse(parser);
                            break;
                        case 6:
                            builder.timecodeSec = fieldToken == JsonToken.VALUE_NULL ? null : this.mtimecodeSecLongParser.parse(parser);
                            break;
                        case 7:
                            builder.legacyOfferAsin = fieldToken == JsonToken.VALUE_NULL ? null : this.mlegacyOfferAsinStringParser.parse(parser);
                            break;
                        case 8:
                            builder.videoQuality = fieldToken == JsonToken.VALUE_NULL ? null : this.mVideoQualityParser.parse(parser);
                            break;
                        case 9:
                            builder.runtimeSec = fieldToken == JsonToken.VALUE_NULL ? null : this.mruntimeSecLongParser.parse(parser);
                            break;
                        case 10:
                            builder.deleteAssetAfter = fieldToken == JsonToken.VALUE_NULL ? null : this.mdeleteAssetAfterTimeStampParser.parse(parser);
                            break;
                        case 11:
                            builder.videoFeatures = fieldToken == JsonToken.VALUE_NULL ? null : this.mVideoFeaturesListParser.parse(parser);
                            break;
                        case 12:
                            builder.adConfiguration = fieldToken == JsonToken.VALUE_NULL ? null : this.mAdConfigurationParser.parse(parser);
                            break;
                        case 13:
                            builder.playerControlsConfig = fieldToken == JsonToken.VALUE_NULL ? null : this.mPlayerControlsConfigurationParser.parse(parser);
                            break;
                        case 14:
                            builder.assetMaterialType = fieldToken == JsonToken.VALUE_NULL ? null : this.mAssetMaterialTypeParser.parse(parser);
                            break;
                        case 15:
                            // Same enum type as videoQuality, so the same EnumParser instance
                            // reads it.
                            builder.assetBundleQuality = fieldToken == JsonToken.VALUE_NULL ? null : this.mVideoQualityParser.parse(parser);
                            break;
                        case 16:
                            builder.consumedVia = fieldToken == JsonToken.VALUE_NULL ? null : this.mEntitlementMetadataParser.parse(parser);
                            break;
                        case 17:
                            builder.consumptionDurationSecond = fieldToken == JsonToken.VALUE_NULL ? null : this.mconsumptionDurationLongParser.parse(parser);
                            break;
                        case 18:
                            builder.videoSourceId = fieldToken == JsonToken.VALUE_NULL ? null : this.mvideoSourceIdStringParser.parse(parser);
                            break;
                        case 19:
                            builder.contentType = fieldToken == JsonToken.VALUE_NULL ? null : this.mContentTypeParser.parse(parser);
                            break;
                        default:
                            // Needed only in the streaming path: for an unknown field holding an
                            // object or array, skipChildren moves to its matching end token.
                            // Without it, nested names would be treated as fields of this object.
                            // Example: "extra":{"drmType":"X"} is skipped whole, so the inner
                            // drmType never sets builder.drmType. For a scalar value skipChildren
                            // does nothing.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.getInstance().exception(ex,
                            fieldName
                            + " failed to parse when parsing PlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

                // Moves past the value just handled, onto the next FIELD_NAME or onto the
                // END_OBJECT that ends the loop.
                token = parser.nextToken();
            }

            // Same required-field checks as the tree path, run after the whole object has been
            // read so that field order does not matter.
            JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
            JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");


            // Builds from the finished Builder; every optional field still null becomes
            // Optional.absent().
            return builder.build();
        }
    }
}
