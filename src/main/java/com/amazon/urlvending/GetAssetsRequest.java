/*
 * Turns a JSON object, given either as a Jackson tree node or as a streaming token parser, into an
 * immutable GetAssetsRequest. Each public parse overload wraps a private parseInternal in a
 * begin/end trace pair. Each parseInternal walks the object's fields, hands each known field to a
 * sub-parser held by Parser, and stores the result in a mutable Builder whose build() produces the
 * request. A JSON null or a missing field leaves the builder field null, which the constructor
 * turns into Optional.absent(), while the two boolean fields stay false. A field whose value
 * breaks its contract is reported and skipped, so one bad field does not fail the whole request.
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
import com.amazon.urlvending.types.AdStitchingType;
import com.amazon.urlvending.types.ConsumptionType;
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
 * Instances come only from Builder.build(), since the constructor is private; every field is
 * final, and equals, hashCode and toString all cover the same sixteen fields.
 */
public class GetAssetsRequest {
    public final Optional<AssetProperties> assetProperties;
    @Deprecated
    public final Optional<ImmutableMap<String, String>> cdnSessionIds;
    /**
     * Plain boolean rather than Optional: a missing, null or unparsable JSON value all leave it
     * false, so false and absent cannot be told apart.
     */
    public final boolean withDebInfo;
    @Deprecated
    public final Optional<ImmutableList<AdAsset>> adAssets;
    public final Optional<ConsumptionType> consumptionType;
    public final Optional<AdStitchingType> adStitchingType;
    public final Optional<String> videoServiceProvider;
    public final Optional<String> materialType;
    public final Optional<String> marketplaceId;
    /**
     * Follows the same rule as withDebInfo: anything but a valid boolean leaves it false.
     */
    public final boolean daiDesired;
    /**
     * Each key maps to an ordered list of playlist components; for example {"pre":[c1,c2]} gives
     * key pre mapped to the two-element list [c1,c2].
     */
    public final Optional<ImmutableMap<String, ImmutableList<PlaylistComponent>>> cuepoints;
    public final Optional<Customer> customer;
    public final Optional<ImmutableMap<String, String>> adParams;
    public final Optional<Asset> asset;
    public final Optional<Device> device;
    public final Optional<String> tenantId;

    /**
     * Copies the builder's current values, wrapping each reference with Optional.fromNullable so
     * null becomes absent(). The maps and lists are stored by reference, but they are Guava
     * immutable types, so reassigning a builder field after build() affects only later builds,
     * never this instance.
     */
    private GetAssetsRequest(@Nonnull final Builder builder) {

        this.assetProperties = Optional.fromNullable(builder.assetProperties);
        this.cdnSessionIds = Optional.fromNullable(builder.cdnSessionIds);
        this.withDebInfo = builder.withDebInfo;
        this.adAssets = Optional.fromNullable(builder.adAssets);
        this.consumptionType = Optional.fromNullable(builder.consumptionType);
        this.adStitchingType = Optional.fromNullable(builder.adStitchingType);
        this.videoServiceProvider = Optional.fromNullable(builder.videoServiceProvider);
        this.materialType = Optional.fromNullable(builder.materialType);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.daiDesired = builder.daiDesired;
        this.cuepoints = Optional.fromNullable(builder.cuepoints);
        this.customer = Optional.fromNullable(builder.customer);
        this.adParams = Optional.fromNullable(builder.adParams);
        this.asset = Optional.fromNullable(builder.asset);
        this.device = Optional.fromNullable(builder.device);
        this.tenantId = Optional.fromNullable(builder.tenantId);
    }

    /**
     * Uses instanceof, so an instance of a subclass with equal fields also compares equal.
     * Objects.equal boxes the two booleans and compares them by value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAssetsRequest)) {
            return false;
        }
        final GetAssetsRequest rhs = (GetAssetsRequest) obj;

        return Objects.equal(assetProperties, rhs.assetProperties)
            && Objects.equal(cdnSessionIds, rhs.cdnSessionIds)
            && Objects.equal(withDebInfo, rhs.withDebInfo)
            && Objects.equal(adAssets, rhs.adAssets)
            && Objects.equal(consumptionType, rhs.consumptionType)
            && Objects.equal(adStitchingType, rhs.adStitchingType)
            && Objects.equal(videoServiceProvider, rhs.videoServiceProvider)
            && Objects.equal(materialType, rhs.materialType)
            && Objects.equal(marketplaceId, rhs.marketplaceId)
            && Objects.equal(daiDesired, rhs.daiDesired)
            && Objects.equal(cuepoints, rhs.cuepoints)
            && Objects.equal(customer, rhs.customer)
            && Objects.equal(adParams, rhs.adParams)
            && Objects.equal(asset, rhs.asset)
            && Objects.equal(device, rhs.device)
            && Objects.equal(tenantId, rhs.tenantId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal requests get equal hash codes. An
        // absent map and Optional.of an empty map are not equal and usually hash differently.
        return Objects.hashCode(
            assetProperties,
            cdnSessionIds,
            withDebInfo,
            adAssets,
            consumptionType,
            adStitchingType,
            videoServiceProvider,
            materialType,
            marketplaceId,
            daiDesired,
            cuepoints,
            customer,
            adParams,
            asset,
            device,
            tenantId);
    }

    @Override
    public String toString() {
        // Optional fields print through Guava's Optional.toString, as Optional.absent() or
        // Optional.of(value), so a missing field and a present one are visible in logs.
        return MoreObjects.toStringHelper(this)
            .add("assetProperties", assetProperties)
            .add("cdnSessionIds", cdnSessionIds)
            .add("withDebInfo", withDebInfo)
            .add("adAssets", adAssets)
            .add("consumptionType", consumptionType)
            .add("adStitchingType", adStitchingType)
            .add("videoServiceProvider", videoServiceProvider)
            .add("materialType", materialType)
            .add("marketplaceId", marketplaceId)
            .add("daiDesired", daiDesired)
            .add("cuepoints", cuepoints)
            .add("customer", customer)
            .add("adParams", adParams)
            .add("asset", asset)
            .add("device", device)
            .add("tenantId", tenantId)
            .toString();
    }

    /**
     * Mutable holder that Parser fills one field at a time; any field never assigned stays null,
     * or false for the two booleans, until build() reads it.
     */
    public static class Builder {
        public AssetProperties assetProperties;
        @Deprecated
        public ImmutableMap<String, String> cdnSessionIds;
        public boolean withDebInfo;
        @Deprecated
        public ImmutableList<AdAsset> adAssets;
        public ConsumptionType consumptionType;
        public AdStitchingType adStitchingType;
        public String videoServiceProvider;
        public String materialType;
        public String marketplaceId;
        public boolean daiDesired;
        public ImmutableMap<String, ImmutableList<PlaylistComponent>> cuepoints;
        public Customer customer;
        public ImmutableMap<String, String> adParams;
        public Asset asset;
        public Device device;
        public String tenantId;

        /**
         * May be called more than once; each call makes a new request from the values the builder
         * holds at that moment.
         */
        public GetAssetsRequest build() {
            return new GetAssetsRequest(this);
        }
    }

    /**
     * Holds one sub-parser per structured field, created once in the constructor and reused for
     * every parse call on this Parser.
     */
    public static class Parser extends JacksonJsonParserBase<GetAssetsRequest> {
        private final Asset.Parser mAssetParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final AssetProperties.Parser mAssetPropertiesParser;
        private final EnumParser<AdStitchingType> mAdStitchingTypeParser;
        private final ListParser<AdAsset> mAdAssetListParser;
        private final Customer.Parser mCustomerParser;
        private final MapParser<String, String> mCdnSessionIdMapParser;
        private final MapParser<String, ImmutableList<PlaylistComponent>> mCuepointMapParser;
        private final MapParser<String, String> mAdParamMapParser;
        private final Device.Parser mDeviceParser;
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mMaterialTypeParser;

        /**
         * Every nested object parser receives the same ObjectMapper that is passed to the base
         * class.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            this.mAssetParser = new Asset.Parser(objectMapper);
            this.mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            this.mAssetPropertiesParser = new AssetProperties.Parser(objectMapper);
            this.mAdStitchingTypeParser = EnumParser.newParser(AdStitchingType.class);
            this.mAdAssetListParser = ListParser.newParser(new AdAsset.Parser(objectMapper));
            this.mCustomerParser = new Customer.Parser(objectMapper);
            // String-to-string maps use the shared StringParser for both keys and values; adParams
            // below is built the same way.
            this.mCdnSessionIdMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
            // Values are lists, so the map parser is given a ListParser wrapping a
            // PlaylistComponent parser as its value parser.
            this.mCuepointMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                ListParser.newParser(new PlaylistComponent.Parser(objectMapper)));
            this.mAdParamMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
            this.mDeviceParser = new Device.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Holds the same StringParser instance as mStringParser, used only for materialType.
            this.mMaterialTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public GetAssetsRequest parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {
            // The handle returned by beginTrace is passed back to endTrace in the finally block,
            // so the trace is closed whether parsing returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("GetAssetsRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public GetAssetsRequest parse(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            // Same pattern as the tree overload, under its own trace name, so tree parses and
            // streaming parses are traced separately.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("GetAssetsRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        private GetAssetsRequest parseInternal(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException {
            // Rejects a non-object root before the loop; this check is outside the per-field try,
            // so its JsonContractException reaches the caller.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetAssetsRequest");

            final Builder builder = new Builder();

            // Jackson's object node holds one value per field name, so each name is visited once
            // even when the source text repeated a key.
            for (final Iterator<String> fieldIterator = rootNode.fieldNames(); fieldIterator.hasNext(); ) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldNode = rootNode.get(fieldName);

                try {
                    // Names not listed match no case and are ignored; unlike the streaming form,
                    // nothing needs skipping because the whole value is already built as a tree.
                    switch (fieldName) {
                    case "assetProperties":
                        // Every nullable field follows this pattern: JSON null stores null, which
                        // the constructor turns into absent(), and any other value goes to that
                        // field's sub-parser.
                        builder.assetProperties = fieldNode.isNull()
                                ? null
                                : mAssetPropertiesParser.parse(fieldNode);
                        break;
                    case "cdnSessionIds":
                        builder.cdnSessionIds = fieldNode.isNull()
                                ? null
                                : mCdnSessionIdMapParser.parse(fieldNode);
                        break;
                    case "withDebInfo":
                        // A null for this primitive throws here, but the catch below logs it and
                        // leaves the builder default false; for example
                        // {"withDebInfo":null,"tenantId":"t"} yields withDebInfo false and
                        // tenantId Optional.of("t").
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field withDebInfo can't be null");
                        }
                        builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "adAssets":
                        builder.adAssets = fieldNode.isNull()
                                ? null
                                : mAdAssetListParser.parse(fieldNode);
                        break;
                    case "consumptionType":
                        builder.consumptionType = fieldNode.isNull()
                                ? null
                                : mConsumptionTypeParser.parse(fieldNode);
                        break;
                    case "adStitchingType":
                        builder.adStitchingType = fieldNode.isNull()
                                ? null
                                : mAdStitchingTypeParser.parse(fieldNode);
                        break;
                    case "videoServiceProvider":
                        builder.videoServiceProvider = fieldNode.isNull()
                                ? null
                                : mStringParser.parse(fieldNode);
                        break;
                    case "materialType":
                        builder.materialType = fieldNode.isNull()
                                ? null
                                : mMaterialTypeParser.parse(fieldNode);
                        break;
                    case "marketplaceId":
                        builder.marketplaceId = fieldNode.isNull()
                                ? null
                                : mStringParser.parse(fieldNode);
                        break;
                    case "daiDesired":
                        // Same rule as withDebInfo: a null is reported, and daiDesired stays
                        // false.
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field daiDesired can't be null");
                        }
                        builder.daiDesired = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "cuepoints":
                        builder.cuepoints = fieldNode.isNull()
                                ? null
                                : mCuepointMapParser.parse(fieldNode);
                        break;
                    case "customer":
                        builder.customer = fieldNode.isNull()
                                ? null
                                : mCustomerParser.parse(fieldNode);
                        break;
                    case "adParams":
                        builder.adParams = fieldNode.isNull()
                                ? null
                                : mAdParamMapParser.parse(fieldNode);
                        break;
                    case "asset":
                        builder.asset = fieldNode.isNull()
                                ? null
                                : mAssetParser.parse(fieldNode);
                        break;
                    case "device":
                        builder.device = fieldNode.isNull()
                                ? null
                                : mDeviceParser.parse(fieldNode);
                        break;
                    case "tenantId":
                        builder.tenantId = fieldNode.isNull()
                                ? null
                                : mStringParser.parse(fieldNode);
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so an IOException from a sub-parser
                    // still aborts the whole parse. After logging, the field keeps whatever the
                    // builder held before, null or false, and the loop moves to the next name.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName
                            + " failed to parse when parsing GetAssetsRequest so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }
            // No field is required here, so an empty object {} gives a request with every Optional
            // absent and both booleans false.
            return builder.build();
        }

        @Nonnull
        private GetAssetsRequest parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on this object's START_OBJECT token. The
            // check is outside the try, so a mismatch goes to the caller instead of being logged.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Advances one token per pass and stops once JsonValidator.isInsideObject reports the
            // token is no longer within this object.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Only a field name starts a field; any other token reached here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // The name is read first, then the parser moves onto the value's first token,
                // which is where the null checks and each sub-parser expect it to be; for a nested
                // object that token is START_OBJECT.
                final String currentName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    // A name repeated in the stream simply overwrites the builder field, so the
                    // last occurrence that parses wins; a later occurrence that fails leaves the
                    // earlier value in place.
                    switch (currentName) {
                    case "assetProperties":
                        // JSON null is a single token, so storing null consumes nothing further;
                        // the loop's next nextToken moves past it.
                        builder.assetProperties = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mAssetPropertiesParser.parse(parser);
                        break;
                    case "cdnSessionIds":
                        builder.cdnSessionIds = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mCdnSessionIdMapParser.parse(parser);
                        break;
                    case "withDebInfo":
                        // A null primitive throws into the catch below. The VALUE_NULL token needs
                        // no skipping, so withDebInfo stays false and parsing resumes at the next
                        // field name.
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field withDebInfo can't be null");
                        }
                        builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(parser);
                        break;
                    case "adAssets":
                        builder.adAssets = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mAdAssetListParser.parse(parser);
                        break;
                    case "consumptionType":
                        builder.consumptionType = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mConsumptionTypeParser.parse(parser);
                        break;
                    case "adStitchingType":
                        builder.adStitchingType = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mAdStitchingTypeParser.parse(parser);
                        break;
                    case "videoServiceProvider":
                        builder.videoServiceProvider = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                        break;
                    case "materialType":
                        builder.materialType = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mMaterialTypeParser.parse(parser);
                        break;
                    case "marketplaceId":
                        builder.marketplaceId = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                        break;
                    case "daiDesired":
                        // Handled exactly like a null withDebInfo: reported, left false, and
                        // parsing continues.
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field daiDesired can't be null");
                        }
                        builder.daiDesired = SimpleParsers.parsePrimitiveBoolean(parser);
                        break;
                    case "cuepoints":
                        builder.cuepoints = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mCuepointMapParser.parse(parser);
                        break;
                    case "customer":
                        builder.customer = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mCustomerParser.parse(parser);
                        break;
                    case "adParams":
                        builder.adParams = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mAdParamMapParser.parse(parser);
                        break;
                    case "asset":
                        builder.asset = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mAssetParser.parse(parser);
                        break;
                    case "device":
                        builder.device = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mDeviceParser.parse(parser);
                        break;
                    case "tenantId":
                        builder.tenantId = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                        break;
                    default:
                        // For an unknown name whose value is an object or array, this moves to the
                        // matching end token, so inner field names are not mistaken for request
                        // fields. For a scalar value it does nothing, since the scalar is already
                        // the current token and the loop's nextToken moves past it.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Logs with the same message as the tree path. As there, only contract
                    // failures are caught, and an IOException ends the whole parse.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, currentName
                            + " failed to parse when parsing GetAssetsRequest so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                    // A nested value left unread is skipped so its inner tokens are not read as
                    // fields of this request.
                    parser.skipChildren();
                }
            }

            // Reached once the loop leaves the object. As in the tree form, unset fields become
            // absent() or false.
            return builder.build();
        }
    }
}
