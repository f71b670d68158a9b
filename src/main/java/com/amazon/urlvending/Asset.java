/*
 * Builds an Asset value, whose sixteen fields are each an Optional, from a JSON object. The JSON
 * can come either as a Jackson tree node or as a streaming JsonParser. Both Parser paths fill a
 * fresh Builder key by key, handing each known key to an enum, string or string-list parser, and
 * then call build. build wraps every builder field with Optional.fromNullable. A JSON null, a
 * missing key and a value whose parser throws JsonContractException all leave the builder field
 * null, so the field comes out absent. equals, hashCode and toString cover the same sixteen
 * fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AssetIdType;
import com.amazon.urlvending.types.AssetQuality;
import com.amazon.urlvending.types.AssetType;
import com.amazon.urlvending.types.LanguageFeature;
import com.amazon.urlvending.types.Resolution;
import com.amazon.urlvending.types.SubtitleFormat;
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
 * Every field is final and assigned only in the private constructor, so instances are made only
 * through Builder.build and do not change after that.
 */
public class Asset {
    /**
     * Deprecated, but both parse paths still fill it and equals, hashCode and toString still
     * include it, as with assetType below.
     */
    @Deprecated
    public final Optional<AssetQuality> assetQuality;
    public final Optional<AssetIdType> assetIdType;
    public final Optional<SubtitleFormat> subtitleFormat;
    public final Optional<String> policyId;
    /**
     * Kept as the raw string from the JSON, as assetMaxBitrate is; nothing in this class converts
     * it to a number or compares the two bounds.
     */
    public final Optional<String> assetMinBitrate;
    public final Optional<Resolution> assetResolution;
    public final Optional<String> assetTag;
    /**
     * Stored exactly as parsed; this class does not check the duration format.
     */
    public final Optional<String> iso8601DurationMaximum;
    public final Optional<LanguageFeature> languageFeature;
    public final Optional<String> assetMaxBitrate;
    public final Optional<String> assetId;
    public final Optional<String> assetOfferType;
    @Deprecated
    public final Optional<AssetType> assetType;
    public final Optional<String> audioTrackId;
    public final Optional<String> pvid;
    /**
     * Absent when the key is missing, null or failed to parse; otherwise it holds the
     * ImmutableList that the list parser built from string elements.
     */
    public final Optional<ImmutableList<String>> liveManifestTypes;

    /**
     * Reads each builder field once. A null becomes Optional.absent(), so the built Asset does not
     * depend on later changes to the builder's fields.
     */
    private Asset(@Nonnull final Builder builder) {
        assetQuality = Optional.fromNullable(builder.assetQuality);
        assetIdType = Optional.fromNullable(builder.assetIdType);
        subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        policyId = Optional.fromNullable(builder.policyId);
        assetMinBitrate = Optional.fromNullable(builder.assetMinBitrate);
        assetResolution = Optional.fromNullable(builder.assetResolution);
        assetTag = Optional.fromNullable(builder.assetTag);
        iso8601DurationMaximum = Optional.fromNullable(builder.iso8601DurationMaximum);
        languageFeature = Optional.fromNullable(builder.languageFeature);
        assetMaxBitrate = Optional.fromNullable(builder.assetMaxBitrate);
        assetId = Optional.fromNullable(builder.assetId);
        assetOfferType = Optional.fromNullable(builder.assetOfferType);
        assetType = Optional.fromNullable(builder.assetType);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        pvid = Optional.fromNullable(builder.pvid);
        liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Asset)) {
            return false;
        }

        Asset other = (Asset) obj;
        // The negated chain of ORs is the same as requiring every field pair to be equal, and it
        // stops at the first mismatch. Optional equality compares the held values, so two absent
        // fields count as equal.
        return !(
            !Objects.equal(assetQuality, other.assetQuality)
            || !Objects.equal(assetIdType, other.assetIdType)
            || !Objects.equal(subtitleFormat, other.subtitleFormat)
            || !Objects.equal(policyId, other.policyId)
            || !Objects.equal(assetMinBitrate, other.assetMinBitrate)
            || !Objects.equal(assetResolution, other.assetResolution)
            || !Objects.equal(assetTag, other.assetTag)
            || !Objects.equal(iso8601DurationMaximum, other.iso8601DurationMaximum)
            || !Objects.equal(languageFeature, other.languageFeature)
            || !Objects.equal(assetMaxBitrate, other.assetMaxBitrate)
            || !Objects.equal(assetId, other.assetId)
            || !Objects.equal(assetOfferType, other.assetOfferType)
            || !Objects.equal(assetType, other.assetType)
            || !Objects.equal(audioTrackId, other.audioTrackId)
            || !Objects.equal(pvid, other.pvid)
            || !Objects.equal(liveManifestTypes, other.liveManifestTypes)
        );
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so two equal assets always produce the
        // same hash.
        return Objects.hashCode(
            assetQuality,
            assetIdType,
            subtitleFormat,
            policyId,
            assetMinBitrate,
            assetResolution,
            assetTag,
            iso8601DurationMaximum,
            languageFeature,
            assetMaxBitrate,
            assetId,
            assetOfferType,
            assetType,
            audioTrackId,
            pvid,
            liveManifestTypes
        );
    }

    @Override
    public String toString() {
        // Each entry prints the Optional itself, so unset fields show as absent rather than being
        // left out.
        return MoreObjects.toStringHelper(this)
            .add("assetQuality", assetQuality)
            .add("assetIdType", assetIdType)
            .add("subtitleFormat", subtitleFormat)
            .add("policyId", policyId)
            .add("assetMinBitrate", assetMinBitrate)
            .add("assetResolution", assetResolution)
            .add("assetTag", assetTag)
            .add("iso8601DurationMaximum", iso8601DurationMaximum)
            .add("languageFeature", languageFeature)
            .add("assetMaxBitrate", assetMaxBitrate)
            .add("assetId", assetId)
            .add("assetOfferType", assetOfferType)
            .add("assetType", assetType)
            .add("audioTrackId", audioTrackId)
            .add("pvid", pvid)
            .add("liveManifestTypes", liveManifestTypes)
            .toString();
    }

    /**
     * Holds one parser per enum type plus the shared string and list parsers, and keeps no state
     * between calls. Each parse builds its own Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Asset> {
        private final EnumParser<Resolution> mResolutionParser = EnumParser.newParser(Resolution.class);
        private final EnumParser<AssetQuality> mAssetQualityParser = EnumParser.newParser(AssetQuality.class);
        private final EnumParser<LanguageFeature> mLanguageFeatureParser = EnumParser.newParser(LanguageFeature.class);
        private final EnumParser<AssetIdType> mAssetIdTypeParser = EnumParser.newParser(AssetIdType.class);
        /**
         * Parses a JSON array by handing each element to the shared string parser.
         */
        private final ListParser<String> mLiveManifestTypeListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser = EnumParser.newParser(SubtitleFormat.class);
        private final EnumParser<AssetType> mAssetTypeParser = EnumParser.newParser(AssetType.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public Asset parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // The trace is ended in finally, so it is closed even when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Asset:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public Asset parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing pattern as the tree overload, under a separate trace name.
            final Object traceToken = proxy.beginTrace("Asset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private Asset parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // A non-object input is rejected here, before the per-field try, so this failure
            // reaches the caller instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(json, "Asset");

            final Asset.Builder builder = new Asset.Builder();

            // Keys with no matching case fall through the switch and are ignored. The tree is
            // already fully read, so there is nothing to skip.
            for (final Iterator<String> iter = json.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode value = json.get(fieldName);

                // The try wraps one field at a time, so a contract failure loses only that field
                // and the loop moves on to the next key.
                try {
                    switch (fieldName) {
                    case "assetQuality":
                        // A JSON null short-circuits to null, so the value parser never sees a
                        // null node. For example, "assetQuality": null leaves assetQuality absent,
                        // the same as omitting the key.
                        builder.assetQuality = value.isNull() ? null : 
                            mAssetQualityParser.parse(value);
                            
                        break;
                    case "assetIdType":
                        builder.assetIdType = value.isNull() ? null : 
                            mAssetIdTypeParser.parse(value);
                            
                        break;
                    case "subtitleFormat":
                        builder.subtitleFormat = value.isNull() ? null : 
                            mSubtitleFormatParser.parse(value);
                            
                        break;
                    case "policyId":
                        builder.policyId = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "assetMinBitrate":
                        builder.assetMinBitrate = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "assetResolution":
                        builder.assetResolution = value.isNull() ? null : 
                            mResolutionParser.parse(value);
                            
                        break;
                    case "assetTag":
                        builder.assetTag = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "iso8601DurationMaximum":
                        builder.iso8601DurationMaximum = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "languageFeature":
                        builder.languageFeature = value.isNull() ? null : 
                            mLanguageFeatureParser.parse(value);
                            
                        break;
                    case "assetMaxBitrate":
                        builder.assetMaxBitrate = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "assetId":
                        builder.assetId = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "assetOfferType":
                        builder.assetOfferType = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "assetType":
                        builder.assetType = value.isNull() ? null : 
                            mAssetTypeParser.parse(value);
                            
                        break;
                    case "audioTrackId":
                        builder.audioTrackId = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "pvid":
                        builder.pvid = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    case "liveManifestTypes":
                        builder.liveManifestTypes = value.isNull() ? null : 
                            mLiveManifestTypeListParser.parse(value);
                            
                        break;
                    }
                } catch (JsonContractException ex) {
                    // The exception and field name go to the proxy's exception handler and are not
                    // rethrown. The builder field stays as it was, null here, so it ends up
                    // absent. IOException is not caught and still propagates.
                    ServiceTypesProxy.getInstance().exception(ex, (fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            // Builds even when some or all fields failed, so callers get an Asset whose unparsed
            // fields are absent.
            return builder.build();
        }
        
        @Nonnull
        private Asset parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Asset.Builder builder = new Asset.Builder();

            // Precondition: the caller must already have advanced the parser onto the object's
            // START_OBJECT token. Any other current token fails this check before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                // Advances one token per iteration and stops once isInsideObject rejects the token
                // that follows the last field.
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key to its value, so every value parser below starts on the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        // If a key appears twice in the stream, the later value overwrites the
                        // earlier one in the builder.
                        switch (fieldName) {
                        case "assetQuality":
                            // VALUE_NULL is a single token, so taking the null branch leaves
                            // nothing to consume before the next key.
                            builder.assetQuality = value == JsonToken.VALUE_NULL ? null : 
                                mAssetQualityParser.parse(parser);
                                
                            break;
                        case "assetIdType":
                            builder.assetIdType = value == JsonToken.VALUE_NULL ? null : 
                                mAssetIdTypeParser.parse(parser);
                                
                            break;
                        case "subtitleFormat":
                            builder.subtitleFormat = value == JsonToken.VALUE_NULL ? null : 
                                mSubtitleFormatParser.parse(parser);
                                
                            break;
                        case "policyId":
                            builder.policyId = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "assetMinBitrate":
                            builder.assetMinBitrate = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "assetResolution":
                            builder.assetResolution = value == JsonToken.VALUE_NULL ? null : 
                                mResolutionParser.parse(parser);
                                
                            break;
                        case "assetTag":
                            builder.assetTag = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "iso8601DurationMaximum":
                            builder.iso8601DurationMaximum = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "languageFeature":
                            builder.languageFeature = value == JsonToken.VALUE_NULL ? null : 
                                mLanguageFeatureParser.parse(parser);
                                
                            break;
                        case "assetMaxBitrate":
                            builder.assetMaxBitrate = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "assetId":
                            builder.assetId = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "assetOfferType":
                            builder.assetOfferType = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "assetType":
                            builder.assetType = value == JsonToken.VALUE_NULL ? null : 
                                mAssetTypeParser.parse(parser);
                                
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "pvid":
                            builder.pvid = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        case "liveManifestTypes":
                            builder.liveManifestTypes = value == JsonToken.VALUE_NULL ? null : 
                                mLiveManifestTypeListParser.parse(parser);
                                
                            break;
                        default:
                            // Unknown keys must be consumed whole. For {"extra": {"assetId":
                            // "x"}}, skipChildren jumps past the inner object. Without it, the
                            // inner assetId would be read as this asset's field, and the inner
                            // END_OBJECT would end the loop early.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Same reporting as the tree path; the field keeps whatever value the
                        // builder held before this key.
                        ServiceTypesProxy.getInstance().exception(ex, (fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }

            return builder.build();
        }
    }
    
    /**
     * Public mutable holder; any field left unset stays null and becomes absent in the built
     * Asset.
     */
    public static class Builder {
        @Deprecated
        public AssetQuality assetQuality;
        public AssetIdType assetIdType;
        public SubtitleFormat subtitleFormat;
        public String policyId;
        public String assetMinBitrate;
        public Resolution assetResolution;
        public String assetTag;
        public String iso8601DurationMaximum;
        public LanguageFeature languageFeature;
        public String assetMaxBitrate;
        public String assetId;
        public String assetOfferType;
        @Deprecated
        public AssetType assetType;
        public String audioTrackId;
        public String pvid;
        public ImmutableList<String> liveManifestTypes;

        /**
         * May be called more than once. Each call makes a new Asset from the builder's current
         * field values.
         */
        public Asset build() {
            return new Asset(this);
        }
    }
}
