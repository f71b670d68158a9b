/*
 * Builds a device description from JSON as a value whose fields are all final: five required
 * strings, with every other field optional. The nested Parser fills the public fields of a Builder
 * from either a Jackson tree (JsonNode) or a streaming JsonParser. build() then hands the Builder
 * to the private constructor, which wraps nullable values in Optional and rejects null required
 * ones. Each public parse method wraps its parseInternal call in a begin/end trace pair on
 * ServiceTypesProxy. A field whose parse throws JsonContractException is reported through
 * proxy.exception and left unset, and the required fields are checked once the whole object has
 * been read.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.DRMKeyScheme;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Callers read the public final fields directly. A value that was null in the Builder appears as
 * Optional.absent() rather than null, so optional fields must be tested with isPresent().
 */
public class Device {

    /**
     * Each Optional field is absent when its Builder value was null. That happens when the JSON
     * key is missing, holds JSON null, or failed to parse and was only logged.
     */
    public final Optional<String> clientId;
    public final Optional<String> deviceChipset;
    public final Optional<String> preprocessed;
    public final Optional<String> playerVersion;
    public final Optional<DeviceCapabilitiesOverrides> deviceCapabilitiesOverrides;
    public final Optional<String> deviceModel;
    public final Optional<DRMKeyScheme> supportedDRMKeyScheme;
    /**
     * dsn and the other four plain String fields (amazonDeviceId, rawDeviceId, firmware,
     * deviceTypeId) are never null once constructed, because the constructor checks each one.
     */
    public final String dsn;
    public final String amazonDeviceId;
    public final Optional<String> userAgent;
    /**
     * A string-to-string map produced by the shared mstringMapParser. weblabTreatments is read the
     * same way.
     */
    public final Optional<ImmutableMap<String,String>> playerAttributes;
    public final Optional<String> playerType;
    public final Optional<String> softwareVersion;
    public final Optional<ImmutableMap<String,String>> weblabTreatments;
    public final Optional<String> operatingSystemVersion;
    public final Optional<String> authStatus;
    public final Optional<String> manufacturer;
    public final String rawDeviceId;
    public final String firmware;
    public final String deviceTypeId;
    public final Optional<String> version;
    public final Optional<String> operatingSystemName;

    /**
     * Copies every Builder field once, so later writes to the Builder do not change this Device.
     * Required fields are checked in declaration order and the first null throws a
     * NullPointerException naming it. For example, a Builder with only dsn set fails with
     * "Unexpected null field: amazonDeviceId".
     */
    private Device(Builder builder) {
        // Optional.fromNullable turns a null Builder value into absent. A JSON body with
        // "clientId": null therefore yields clientId.isPresent() == false.
        clientId = Optional.fromNullable(builder.clientId);
        deviceChipset = Optional.fromNullable(builder.deviceChipset);
        preprocessed = Optional.fromNullable(builder.preprocessed);
        playerVersion = Optional.fromNullable(builder.playerVersion);
        deviceCapabilitiesOverrides = Optional.fromNullable(builder.deviceCapabilitiesOverrides);
        deviceModel = Optional.fromNullable(builder.deviceModel);
        supportedDRMKeyScheme = Optional.fromNullable(builder.supportedDRMKeyScheme);
        // Preconditions.checkNotNull returns its argument when non-null, so the check and the
        // assignment happen in one step.
        dsn = Preconditions.checkNotNull(builder.dsn, "Unexpected null field: dsn");
        amazonDeviceId = Preconditions.checkNotNull(builder.amazonDeviceId, "Unexpected null field: amazonDeviceId");
        userAgent = Optional.fromNullable(builder.userAgent);
        playerAttributes = Optional.fromNullable(builder.playerAttributes);
        playerType = Optional.fromNullable(builder.playerType);
        softwareVersion = Optional.fromNullable(builder.softwareVersion);
        weblabTreatments = Optional.fromNullable(builder.weblabTreatments);
        operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        authStatus = Optional.fromNullable(builder.authStatus);
        manufacturer = Optional.fromNullable(builder.manufacturer);
        rawDeviceId = Preconditions.checkNotNull(builder.rawDeviceId, "Unexpected null field: rawDeviceId");
        firmware = Preconditions.checkNotNull(builder.firmware, "Unexpected null field: firmware");
        deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        version = Optional.fromNullable(builder.version);
        operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
    }

    /**
     * Two Devices are equal only when all 22 fields match. Optional fields compare by presence and
     * content, so two absent values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Device)) {
            return false;
        } else {
            Device rhs = (Device) o;
            // Because || short-circuits, the first differing pair makes the condition true and the
            // ternary returns false. Only when every pair is equal does it return true.
            return !Objects.equal(clientId, rhs.clientId) || !Objects.equal(deviceChipset, rhs.deviceChipset) || !Objects.equal(preprocessed, rhs.preprocessed) || !Objects.equal(playerVersion, rhs.playerVersion) || !Objects.equal(deviceCapabilitiesOverrides, rhs.deviceCapabilitiesOverrides) || !Objects.equal(deviceModel, rhs.deviceModel) || !Objects.equal(supportedDRMKeyScheme, rhs.supportedDRMKeyScheme) || !Objects.equal(dsn, rhs.dsn) || !Objects.equal(amazonDeviceId, rhs.amazonDeviceId) || !Objects.equal(userAgent, rhs.userAgent) || !Objects.equal(playerAttributes, rhs.playerAttributes) || !Objects.equal(playerType, rhs.playerType) || !Objects.equal(softwareVersion, rhs.softwareVersion) || !Objects.equal(weblabTreatments, rhs.weblabTreatments) || !Objects.equal(operatingSystemVersion, rhs.operatingSystemVersion) || !Objects.equal(authStatus, rhs.authStatus) || !Objects.equal(manufacturer, rhs.manufacturer) || !Objects.equal(rawDeviceId, rhs.rawDeviceId) || !Objects.equal(firmware, rhs.firmware) || !Objects.equal(deviceTypeId, rhs.deviceTypeId) || !Objects.equal(version, rhs.version) || !Objects.equal(operatingSystemName, rhs.operatingSystemName) ? false : true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same 22 fields that equals compares, so equal Devices always produce equal
        // hash codes.
        return Objects.hashCode(clientId, deviceChipset, preprocessed, playerVersion, deviceCapabilitiesOverrides, deviceModel, supportedDRMKeyScheme, dsn, amazonDeviceId, userAgent, playerAttributes, playerType, softwareVersion, weblabTreatments, operatingSystemVersion, authStatus, manufacturer, rawDeviceId, firmware, deviceTypeId, version, operatingSystemName);
    }

    @Override
    @Nonnull
    public String toString() {
        // Prints every field, including the Optional wrappers. An unset optional field shows as
        // Optional.absent() and a set one as Optional.of(...).
        return MoreObjects.toStringHelper(this)
                .add("clientId", clientId)
                .add("deviceChipset", deviceChipset)
                .add("preprocessed", preprocessed)
                .add("playerVersion", playerVersion)
                .add("deviceCapabilitiesOverrides", deviceCapabilitiesOverrides)
                .add("deviceModel", deviceModel)
                .add("supportedDRMKeyScheme", supportedDRMKeyScheme)
                .add("dsn", dsn)
                .add("amazonDeviceId", amazonDeviceId)
                .add("userAgent", userAgent)
                .add("playerAttributes", playerAttributes)
                .add("playerType", playerType)
                .add("softwareVersion", softwareVersion)
                .add("weblabTreatments", weblabTreatments)
                .add("operatingSystemVersion", operatingSystemVersion)
                .add("authStatus", authStatus)
                .add("manufacturer", manufacturer)
                .add("rawDeviceId", rawDeviceId)
                .add("firmware", firmware)
                .add("deviceTypeId", deviceTypeId)
                .add("version", version)
                .add("operatingSystemName", operatingSystemName)
                .toString();
    }

    /**
     * A mutable holder with public fields and no validation of its own. Any field may be null
     * until build() is called, and build() may be called more than once to produce separate
     * Devices.
     */
    public static class Builder {
        public String clientId;
        public String deviceChipset;
        public String preprocessed;
        public String playerVersion;
        public DeviceCapabilitiesOverrides deviceCapabilitiesOverrides;
        public String deviceModel;
        public DRMKeyScheme supportedDRMKeyScheme;
        public String dsn;
        public String amazonDeviceId;
        public String userAgent;
        public ImmutableMap<String, String> playerAttributes;
        public String playerType;
        public String softwareVersion;
        public ImmutableMap<String, String> weblabTreatments;
        public String operatingSystemVersion;
        public String authStatus;
        public String manufacturer;
        public String rawDeviceId;
        public String firmware;
        public String deviceTypeId;
        public String version;
        public String operatingSystemName;


        @Nonnull
        public Device build() {
            // Throws NullPointerException through the constructor if dsn, amazonDeviceId,
            // rawDeviceId, firmware or deviceTypeId is still null.
            return new Device(this);
        }
    }

    /**
     * The sub-parsers are created once in the constructor and reused by every parse call on this
     * instance, for both the tree and streaming paths.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        /**
         * Used for the nested deviceCapabilitiesOverrides object and built from the same
         * ObjectMapper as this parser.
         */
        private final DeviceCapabilitiesOverrides.Parser mDeviceCapabilitiesOverridesParser;
        /**
         * One MapParser with string keys and string values serves both playerAttributes and
         * weblabTreatments.
         */
        private final MapParser<String, String> mstringMapParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * Turns a JSON value into a DRMKeyScheme constant for supportedDRMKeyScheme.
         */
        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mDeviceCapabilitiesOverridesParser = new DeviceCapabilitiesOverrides.Parser(objectMapper);
            mstringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            mDRMKeySchemeParser = EnumParser.newParser(DRMKeyScheme.class);
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Opens a trace labelled "Device:ParseTree". The finally block closes it even when
            // parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // Same trace pairing as the tree overload, but labelled "Device:Parse" so the two
            // input paths can be told apart.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Device:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Device parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any Builder is created.
            JsonParsingUtils.throwIfNotObject(root, "Device");
            final Builder builder = new Builder();

            // Visits each field name of the object once. Names the switch does not list fall to
            // default and are ignored.
            for (final Iterator<String> iterator = root.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode jsonField = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "clientId":
                            // JSON null is tested first and stored as null, so the string parser
                            // never sees a null node.
                            builder.clientId = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "deviceChipset":
                            builder.deviceChipset = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "preprocessed":
                            builder.preprocessed = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "playerVersion":
                            builder.playerVersion = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "deviceCapabilitiesOverrides":
                            // A nested object goes to the DeviceCapabilitiesOverrides parser. If
                            // that parser throws JsonContractException, the catch below logs it
                            // and this field stays unset.
                            builder.deviceCapabilitiesOverrides = jsonField.isNull() ? null : mDeviceCapabilitiesOverridesParser.parse(jsonField);
                            break;
                        case "deviceModel":
                            builder.deviceModel = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "supportedDRMKeyScheme":
                            // A value the enum parser rejects with JsonContractException is logged
                            // below and leaves supportedDRMKeyScheme absent.
                            builder.supportedDRMKeyScheme = jsonField.isNull() ? null : mDRMKeySchemeParser.parse(jsonField);
                            break;
                        case "dsn":
                            // Required fields are parsed the same way as optional ones. A null or
                            // failed dsn is not rejected here but only after the loop.
                            builder.dsn = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "amazonDeviceId":
                            builder.amazonDeviceId = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "userAgent":
                            builder.userAgent = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "playerAttributes":
                            builder.playerAttributes = jsonField.isNull() ? null : mstringMapParser.parse(jsonField);
                            break;
                        case "playerType":
                            builder.playerType = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "softwareVersion":
                            builder.softwareVersion = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "weblabTreatments":
                            builder.weblabTreatments = jsonField.isNull() ? null : mstringMapParser.parse(jsonField);
                            break;
                        case "operatingSystemVersion":
                            builder.operatingSystemVersion = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "authStatus":
                            builder.authStatus = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "manufacturer":
                            builder.manufacturer = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "rawDeviceId":
                            builder.rawDeviceId = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "firmware":
                            builder.firmware = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "version":
                            builder.version = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        case "operatingSystemName":
                            builder.operatingSystemName = jsonField.isNull() ? null : mstringTargetParser.parse(jsonField);
                            break;
                        // A tree node needs no skipping, so unknown fields are simply passed over.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // We catch this exception because we don't want to fail if only one field within this object fails to parse
                    // instead we want to drop the field and log an exception.
                    // The calling project can then decide if failing to parse this field was acceptable.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    // Only this field is lost. The loop goes on with the next field name, and the
                    // field keeps its null value in the Builder.
                    proxy.exception(
                            e,
                            fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after the loop, so key order in the JSON does not matter. A required field that
            // was missing, JSON null or failed parsing above reaches these checks as null.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            // Once the checks above have passed, the constructor's Preconditions checks hold for
            // every required field.
            return builder.build();
        }

        @Nonnull
        private Device parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // The streaming path expects the parser to already sit on the object's START_OBJECT
            // token, which is where the nested-object case in the switch leaves it.
            final Builder builder = new Builder();
            // Stops at once if the current token is not START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per iteration until JsonValidator.isInsideObject reports that the
            // object has ended. Tokens at this level other than FIELD_NAME are passed over.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == currentToken) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value. currentToken is refreshed so the
                    // null test below looks at the value and not at the name.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "clientId":
                            // mstringTargetParser reads the value at the parser's current
                            // position.
                            builder.clientId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "deviceChipset":
                            builder.deviceChipset = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "preprocessed":
                            builder.preprocessed = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "playerVersion":
                            builder.playerVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "deviceCapabilitiesOverrides":
                            // The nested parser starts at the value's START_OBJECT token, which
                            // matches the precondition of its own streaming parse.
                            builder.deviceCapabilitiesOverrides = currentToken == JsonToken.VALUE_NULL ? null : mDeviceCapabilitiesOverridesParser.parse(parser);
                            break;
                        case "deviceModel":
                            builder.deviceModel = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "supportedDRMKeyScheme":
                            builder.supportedDRMKeyScheme = currentToken == JsonToken.VALUE_NULL ? null : mDRMKeySchemeParser.parse(parser);
                            break;
                        case "dsn":
                            // If a key appears twice in the stream, the later value overwrites the
                            // earlier one. A later null clears a required field, which the checks
                            // after the loop then flag.
                            builder.dsn = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "amazonDeviceId":
                            builder.amazonDeviceId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "userAgent":
                            builder.userAgent = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "playerAttributes":
                            builder.playerAttributes = currentToken == JsonToken.VALUE_NULL ? null : mstringMapParser.parse(parser);
                            break;
                        case "playerType":
                            builder.playerType = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "softwareVersion":
                            builder.softwareVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "weblabTreatments":
                            builder.weblabTreatments = currentToken == JsonToken.VALUE_NULL ? null : mstringMapParser.parse(parser);
                            break;
                        case "operatingSystemVersion":
                            builder.operatingSystemVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "authStatus":
                            builder.authStatus = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "manufacturer":
                            builder.manufacturer = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "rawDeviceId":
                            builder.rawDeviceId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "firmware":
                            builder.firmware = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "version":
                            builder.version = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "operatingSystemName":
                            builder.operatingSystemName = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        default:
                            // For an unknown field holding an object or array, skipChildren moves
                            // the parser to that value's closing token. The next nextToken() then
                            // lands on the following field, not inside the unknown value. For a
                            // scalar value it does nothing.
                            parser.skipChildren();
                            break;
                        }
                    } catch (JsonContractException e) {
                        // As in the tree path, the failure is reported and the field is left as it
                        // was, so a single bad field does not abort the whole Device.
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(
                                e,
                                fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same required-field checks as the tree path, applied after the whole object has
            // been consumed.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

    }
}
