/*
 * Holds the inputs of a title decoration request as an immutable value and reads it from JSON.
 * Either Parser.parse overload opens a diagnostic trace, delegates to the matching parseInternal,
 * and closes the trace even when parsing throws. Each parseInternal walks the object's fields into
 * a mutable Builder, logs and skips any field whose value breaks its contract, ignores unknown
 * names, then checks the four required fields before calling build. The private constructor turns
 * the eight optional builder strings into Guava Optional values and rejects null for
 * marketplaceId, titleIds, decorationScheme and deviceTypeId, so a built request always holds
 * those four. equals, hashCode and toString all cover the same twelve fields.
 */
package com.amazon.atv.titledecoration;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contains information specific to decoration requests.
 *
 * <p>
 * <i>Note: Objects of this class should be created using {@link DecorateTitlesRequest.Builder}
 * and should be treated as data transfer objects (DTOs).</i>
 * </p>
 */
public class DecorateTitlesRequest {

    /**
     * Each Optional field is absent when its builder field was null, which covers both a missing
     * JSON key and an explicit JSON null, so callers cannot tell those two cases apart.
     */
    public final Optional<String> osLocale;
    public final Optional<String> deviceId;
    public final Optional<String> currentTerritory;
    /**
     * One of the four required fields; never null once constructed, since the constructor rejects
     * null.
     */
    public final String marketplaceId;
    public final Optional<String> recordTerritory;
    public final Optional<String> clientIp;
    /**
     * Required; the list reference from the builder is stored as is, and the constructor's null
     * check accepts an empty list.
     */
    public final ImmutableList<String> titleIds;
    public final String decorationScheme;
    public final Optional<String> customerId;
    public final Optional<String> language;
    public final Optional<String> identityContext;
    /**
     * Required like marketplaceId; both parse paths and the constructor check it for null.
     */
    public final String deviceTypeId;


    /**
     * Reads every builder field at construction time, so later changes to the builder do not alter
     * this request; a null required field makes Guava's Preconditions.checkNotNull throw
     * NullPointerException with the field name in its message.
     */
    private DecorateTitlesRequest(final Builder builder) {
        
        osLocale = Optional.fromNullable(builder.osLocale);
        deviceId = Optional.fromNullable(builder.deviceId);
        currentTerritory = Optional.fromNullable(builder.currentTerritory);
        marketplaceId =
                Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        recordTerritory = Optional.fromNullable(builder.recordTerritory);
        clientIp = Optional.fromNullable(builder.clientIp);
        titleIds =
                Preconditions.checkNotNull(builder.titleIds, "Unexpected null field: titleIds");
        decorationScheme =
                Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        customerId = Optional.fromNullable(builder.customerId);
        language = Optional.fromNullable(builder.language);
        identityContext = Optional.fromNullable(builder.identityContext);
        deviceTypeId =
                Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    }


    /**
     * Compares all twelve fields; Optional fields match when both are absent or hold equal
     * strings, and titleIds compares element by element in order, so ["a","b"] differs from
     * ["b","a"].
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DecorateTitlesRequest)) {
            return false;
        }
        final DecorateTitlesRequest rhs = (DecorateTitlesRequest) obj;
        return Objects.equal(this.osLocale, rhs.osLocale)
                && Objects.equal(this.deviceId, rhs.deviceId)
                && Objects.equal(this.currentTerritory, rhs.currentTerritory)
                && Objects.equal(this.marketplaceId, rhs.marketplaceId)
                && Objects.equal(this.recordTerritory, rhs.recordTerritory)
                && Objects.equal(this.clientIp, rhs.clientIp)
                && Objects.equal(this.titleIds, rhs.titleIds)
                && Objects.equal(this.decorationScheme, rhs.decorationScheme)
                && Objects.equal(this.customerId, rhs.customerId)
                && Objects.equal(this.language, rhs.language)
                && Objects.equal(this.identityContext, rhs.identityContext)
                && Objects.equal(this.deviceTypeId, rhs.deviceTypeId);
    }


    /**
     * Hashes the same twelve fields that equals compares, which keeps equal requests hashing
     * alike; a field added to one must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                osLocale,
                deviceId,
                currentTerritory,
                marketplaceId,
                recordTerritory,
                clientIp,
                titleIds,
                decorationScheme,
                customerId,
                language,
                identityContext,
                deviceTypeId);
    }


    /**
     * Prints each Optional in its own form, so an absent field appears as Optional.absent() rather
     * than being left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("osLocale", osLocale)
                .add("deviceId", deviceId)
                .add("currentTerritory", currentTerritory)
                .add("marketplaceId", marketplaceId)
                .add("recordTerritory", recordTerritory)
                .add("clientIp", clientIp)
                .add("titleIds", titleIds)
                .add("decorationScheme", decorationScheme)
                .add("customerId", customerId)
                .add("language", language)
                .add("identityContext", identityContext)
                .add("deviceTypeId", deviceTypeId)
                .toString();
    }


    /**
     * Builder class for {@link DecorateTitlesRequest}.
     */
    public static class Builder {
        /**
         * Plain public fields that the parsers fill directly; null means not set, and for these
         * optional fields it yields an absent Optional.
         */
        public String osLocale;
        public String deviceId;
        public String currentTerritory;
        /**
         * Required by the constructor and by both parsers' checks after their field loops.
         */
        public String marketplaceId;
        public String recordTerritory;
        public String clientIp;
        public ImmutableList<String> titleIds;
        public String decorationScheme;
        public String customerId;
        public String language;
        public String identityContext;
        public String deviceTypeId;


        /**
         * Creates a {@link DecorateTitlesRequest}.
         *
         * @return a constructed {@link DecorateTitlesRequest}.
         */
        public DecorateTitlesRequest build() {
            // Can be called more than once; each call makes a new request from the builder's
            // current values and throws if any of the four required fields is still null.
            return new DecorateTitlesRequest(this);
        }
    }

    /**
     * JSON parser class for {@link DecorateTitlesRequest}
     */
    public static class Parser extends JacksonJsonParserBase<DecorateTitlesRequest> {

        /**
         * Instantiates a parser using the supplied {@link ObjectMapper}.
         * @param mapper An instance of {@link ObjectMapper}
         */
        public Parser (@Nonnull final ObjectMapper mapper) {
            // The field initializers below run after this super call returns, so they are ready
            // before any parse method runs.
            super(mapper);
        }


        /**
         * Built from the shared string parser to read the titleIds value as a JSON array.
         */
        private final ListParser<String> mTitleIdListParser =
            ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        /**
         * This and the three parsers below all hold the same StringParser instance; replacing one
         * field's parser affects only the JSON keys that use it.
         */
        private final SimpleParsers.StringParser mStringParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mMarketplaceIdParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mIPAddressParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDeviceTypeIdParser =
            SimpleParsers.StringParser.INSTANCE;

        /**
         * Parses a JSON object using a tree.
         * @param node A tree built from the JSON object we want to parse
         * @return An instance of {@link DecorateTitlesRequest}
         * @throws IOException If the JSON object contains unexpected items.
         * @throws JsonContractException If the JSON object contains unexpected types.
         */
        @Nonnull
        @Override
        public DecorateTitlesRequest parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {
            // This ServiceTypesProxy assists in collecting useful diagnostic data when deployed.
            final ServiceTypesProxy tools = ServiceTypesProxy.getInstance();
            // The trace object from beginTrace is handed back to endTrace in the finally block, so
            // the trace closes whether parseInternal returns or throws.
            final Object deserializationTrace = tools.beginTrace("DecorateTitlesRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tools.endTrace(deserializationTrace);
            }
        }

        /**
         * Parses using a JsonParser, which provides a lower level streaming API.
         * @param parser An instance of {@link JsonParser}
         * @return An instance of {@link DecorateTitlesRequest}
         * @throws IOException If the JSON object contains unexpected items.
         */
        @Nonnull
        @Override
        public DecorateTitlesRequest parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // This ServiceTypesProxy assists in collecting useful diagnostic data when deployed.
            final ServiceTypesProxy tools = ServiceTypesProxy.getInstance();
            // Same trace pairing as the tree overload, under a distinct name so the two entry
            // points show up separately.
            final Object deserializationTrace = tools.beginTrace("DecorateTitlesRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                tools.endTrace(deserializationTrace);
            }
        }

        /**
         * Implementation for parsing using a JSON tree.
         */
        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {

            // Rejects a non-object root up front, before any builder field is set.
            JsonParsingUtils.throwIfNotObject(node, "DecorateTitlesRequest");
            final Builder builder = new Builder();

            // The result does not depend on field order, because each key writes only its own
            // builder field.
            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                // node.get returns the value for the name just read; a JSON null arrives as a null
                // node, which the isNull checks below detect.
                final JsonNode fieldNode = node.get(fieldName);
                // The try wraps one field at a time: a JsonContractException for, say, customerId
                // is logged, that builder field stays null, and the remaining fields still parse.
                try {
                    switch (fieldName)
                    {
                        case "osLocale":
                            // A JSON null maps to null without calling the parser, giving the same
                            // absent Optional as a missing key.
                            builder.osLocale = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "deviceId":
                            builder.deviceId = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = fieldNode.isNull() ? null :
                                    mMarketplaceIdParser.parse(fieldNode);
                            break;
                        case "recordTerritory":
                            builder.recordTerritory = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "clientIp":
                            builder.clientIp = fieldNode.isNull() ? null :
                                    mIPAddressParser.parse(fieldNode);
                            break;
                        case "titleIds":
                            // An explicit null for titleIds leaves the builder field null, which
                            // the required-field check after the loop then flags.
                            builder.titleIds = fieldNode.isNull() ? null :
                                    mTitleIdListParser.parse(fieldNode);
                            break;
                        case "decorationScheme":
                            builder.decorationScheme = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "customerId":
                            builder.customerId = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "language":
                            builder.language = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "identityContext":
                            builder.identityContext = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = fieldNode.isNull() ? null :
                                    mDeviceTypeIdParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored; in tree mode their values are already in
                        // memory, so nothing needs skipping.
                        default:
                            break;
                        // Do not barf on unexpected fields
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Only JsonContractException is caught here; an IOException from a field
                    // parser still propagates out of parse.
                    ServiceTypesProxy.getInstance().exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing DecorateTitlesRequest" +
                            " so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }

            // Runs after the loop, so a required field that was missing, explicitly null, or
            // failed its parse and was logged is checked here; with no marketplaceId key,
            // builder.marketplaceId is still null when this first check runs.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        /**
         * Implementation for parsing using a JSON parser.
         */
        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            JsonToken token;
            // The parser must already sit on the object's START_OBJECT token when this is called;
            // the loop then advances from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass reads the next token; the loop ends once JsonValidator.isInsideObject
            // rejects it, and tokens other than FIELD_NAME fall through the switch without effect.
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken();// move to the value, instead of the field name
                        // Captured before dispatch so VALUE_NULL can be detected without handing
                        // the null token to a string parser.
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "osLocale":
                                    // If the stream delivers a key twice, each occurrence
                                    // overwrites this field, so {"osLocale":"a","osLocale":"b"}
                                    // yields "b"; if the later value fails to parse, the
                                    // assignment never happens and "a" is kept.
                                    builder.osLocale = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "deviceId":
                                    builder.deviceId = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "currentTerritory":
                                    builder.currentTerritory = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "marketplaceId":
                                    builder.marketplaceId = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mMarketplaceIdParser.parse(parser);
                                    break;
                                case "recordTerritory":
                                    builder.recordTerritory = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "clientIp":
                                    builder.clientIp = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mIPAddressParser.parse(parser);
                                    break;
                                case "titleIds":
                                    builder.titleIds = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mTitleIdListParser.parse(parser);
                                    break;
                                case "decorationScheme":
                                    builder.decorationScheme = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "customerId":
                                    builder.customerId = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "language":
                                    builder.language = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "identityContext":
                                    builder.identityContext = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mStringParser.parse(parser);
                                    break;
                                case "deviceTypeId":
                                    builder.deviceTypeId = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mDeviceTypeIdParser.parse(parser);
                                    break;
                                default:
                                    // skipChildren moves past a nested object or array value of an
                                    // unknown key and does nothing for a scalar, so the next
                                    // nextToken lands on the following field name.
                                    parser.skipChildren();
                                    break;
                                // Do not barf on unexpected fields
                            }
                        } catch (final JsonContractException jsonContractException) {
                            // As in tree mode, the failure is logged and the loop moves on to the
                            // next token; IOException and JsonParseException are not caught and
                            // leave the method.
                            ServiceTypesProxy.getInstance().exception(
                                    jsonContractException,
                                    fieldName + " failed to parse when parsing DecorateTitlesRequest" +
                                    " so we may drop this from the response (if field was required)." +
                                    " Will try to continue parsing.");
                        }
                        // Exits the token switch only; the while loop goes on reading tokens.
                        break;
                 }
            }
            
            // Same required-field checks as the tree path, so both entry points treat the same
            // missing fields alike.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            
            return builder.build();
        }
    }
}
