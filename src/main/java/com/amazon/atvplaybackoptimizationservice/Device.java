/*
 * Defines an immutable value of twelve string fields: firmware, deviceTypeId and dsn are required
 * plain strings, and the other nine are Guava Optionals. Builder collects raw nullable strings in
 * public fields, and build() passes them to the private constructor, which wraps or null-checks
 * each one. Parser reads a Device from JSON in two ways, as a Jackson JsonNode tree or as a
 * streaming JsonParser. Both paths fill a Builder with the same field-name mapping, report a field
 * that fails to parse and keep going, then check the three required fields before building.
 */
package com.amazon.atvplaybackoptimizationservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class Device {
    public final Optional<String> clientVersion;
    public final Optional<String> playerType;
    public final Optional<String> deviceChipset;
    public final Optional<String> playerVersion;
    public final Optional<String> operatingSystemVersion;
    public final Optional<String> deviceModel;
    public final String firmware;
    public final String deviceTypeId;
    public final Optional<String> playerName;
    public final String dsn;
    public final Optional<String> userAgent;
    public final Optional<String> operatingSystemName;
    
    /**
     * Each optional field goes through Optional.fromNullable, so a null in the Builder becomes
     * absent and never null. The three required fields go through Preconditions.checkNotNull,
     * which throws NullPointerException with a message naming the field. Parser runs its own
     * required-field checks first, but a Builder filled in by hand reaches only these checks.
     */
    private Device(final Device.Builder builder) {
        this.clientVersion = Optional.fromNullable(builder.clientVersion);
        this.playerType = Optional.fromNullable(builder.playerType);
        this.deviceChipset = Optional.fromNullable(builder.deviceChipset);
        this.playerVersion = Optional.fromNullable(builder.playerVersion);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        this.deviceModel = Optional.fromNullable(builder.deviceModel);
        // The checks run in field order and stop at the first failure. For a Builder with firmware
        // and dsn both null, the exception names only firmware.
        this.firmware = Preconditions.checkNotNull(builder.firmware, "Unexpected null field: firmware");
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.playerName = Optional.fromNullable(builder.playerName);
        this.dsn = Preconditions.checkNotNull(builder.dsn, "Unexpected null field: dsn");
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
    }
    
    /**
     * All twelve fields are compared. Two Optionals are equal when both are absent or both hold
     * equal strings, so a field that was missing and one that was explicit JSON null compare
     * equal. The instanceof test also accepts subclasses, since Device is not final.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Device)) {
            return false;
        }
        final Device that = (Device)obj;
        return Objects.equal(this.clientVersion, that.clientVersion) && Objects.equal(this.playerType, that.playerType) && Objects.equal(this.deviceChipset, that.deviceChipset) && Objects.equal(this.playerVersion, that.playerVersion) && Objects.equal(this.operatingSystemVersion, that.operatingSystemVersion) && Objects.equal(this.deviceModel, that.deviceModel) && Objects.equal(this.firmware, that.firmware) && Objects.equal(this.deviceTypeId, that.deviceTypeId) && Objects.equal(this.playerName, that.playerName) && Objects.equal(this.dsn, that.dsn) && Objects.equal(this.userAgent, that.userAgent) && Objects.equal(this.operatingSystemName, that.operatingSystemName);
    }
    
    /**
     * The hash uses the same twelve fields as equals, so equal Devices hash equally. A field added
     * to the class has to be added here, in equals and in toString together, or the contract
     * breaks.
     */
    public int hashCode() {
        return Objects.hashCode(new Object[] { this.clientVersion, this.playerType, this.deviceChipset, this.playerVersion, this.operatingSystemVersion, this.deviceModel, this.firmware, this.deviceTypeId, this.playerName, this.dsn, this.userAgent, this.operatingSystemName });
    }
    
    public String toString() {
        return MoreObjects.toStringHelper(this).add("clientVersion", this.clientVersion).add("playerType", this.playerType).add("deviceChipset", this.deviceChipset).add("playerVersion", this.playerVersion).add("operatingSystemVersion", this.operatingSystemVersion).add("deviceModel", this.deviceModel).add("firmware", this.firmware).add("deviceTypeId", this.deviceTypeId).add("playerName", this.playerName).add("dsn", this.dsn).add("userAgent", this.userAgent).add("operatingSystemName", this.operatingSystemName).toString();
    }
    
    /**
     * Holds mutable, unvalidated raw values until build() is called. The same Builder can be built
     * more than once, and each call creates a new Device from whatever the fields hold at that
     * moment.
     */
    public static class Builder
    {
        public String clientVersion;
        public String playerType;
        public String deviceChipset;
        public String playerVersion;
        public String operatingSystemVersion;
        public String deviceModel;
        public String firmware;
        public String deviceTypeId;
        public String playerName;
        public String dsn;
        public String userAgent;
        public String operatingSystemName;
        
        /**
         * Throws NullPointerException from the constructor when firmware, deviceTypeId or dsn is
         * still null.
         */
        public Device build() {
            return new Device(this);
        }
    }
    
    /**
     * The two public parse overloads differ only in input form and trace label, and each delegates
     * to the matching parseInternal. stringParser is the shared StringParser singleton that both
     * paths use for every field.
     */
    public static class Parser extends JacksonJsonParserBase<Device>
    {
        private final SimpleParsers.StringParser stringParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.stringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * endTrace sits in finally, so the trace block opened here is closed whether parsing
         * returns or throws.
         */
        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceBlock = stp.beginTrace("Device:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                stp.endTrace(traceBlock);
            }
        }
        
        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceBlock = stp.beginTrace("Device:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                stp.endTrace(traceBlock);
            }
        }
        
        /**
         * Walks the object's field names and maps each known name to its Builder field. A JSON
         * null stores null, which the constructor turns into absent. Any other value goes through
         * stringParser.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "Device");
            final Device.Builder instance = new Device.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "clientVersion": {
                            instance.clientVersion = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "playerType": {
                            instance.playerType = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "deviceChipset": {
                            instance.deviceChipset = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "playerVersion": {
                            instance.playerVersion = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "operatingSystemVersion": {
                            instance.operatingSystemVersion = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "deviceModel": {
                            instance.deviceModel = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "firmware": {
                            instance.firmware = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "deviceTypeId": {
                            instance.deviceTypeId = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "playerName": {
                            instance.playerName = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "dsn": {
                            instance.dsn = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "userAgent": {
                            instance.userAgent = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "operatingSystemName": {
                            instance.operatingSystemName = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        // Unknown field names are ignored. Nothing needs skipping here because the
                        // whole tree is already in memory.
                        default: {
                            continue;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop because fields can arrive in any order. A required
            // field that failed to parse is still null at this point, so the catch above does not
            // save it. For example, {"firmware":null,"deviceTypeId":"t","dsn":"d"} reaches these
            // checks with firmware null.
            JsonParsingUtils.checkNotNull(instance.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(instance.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(instance.dsn, this, "dsn");
            return instance.build();
        }
        
        /**
         * The caller must leave the parser on the object's START_OBJECT token, and checkEqual
         * validates that first. Tokens are then read one at a time until isInsideObject reports
         * the object is finished.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Device.Builder instance = new Device.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (true) {
                token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Any token that is not a field name is passed over, so each iteration handles
                // exactly one name and its value.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Advances to the value before the switch, so token holds the value's type for the
                // null test. stringParser.parse then reads from that current token.
                token = parser.nextToken();
                try {
                    switch (currentFieldName) {
                        case "clientVersion": {
                            // The same rule holds in every case: an explicit VALUE_NULL stores
                            // null, which overwrites any earlier value for that name. With a
                            // repeated key, the last one wins, so {"dsn":"a","dsn":null} ends with
                            // dsn null.
                            instance.clientVersion = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "playerType": {
                            instance.playerType = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "deviceChipset": {
                            instance.deviceChipset = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "playerVersion": {
                            instance.playerVersion = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "operatingSystemVersion": {
                            instance.operatingSystemVersion = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "deviceModel": {
                            instance.deviceModel = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "firmware": {
                            instance.firmware = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "deviceTypeId": {
                            instance.deviceTypeId = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "playerName": {
                            instance.playerName = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "dsn": {
                            instance.dsn = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "userAgent": {
                            instance.userAgent = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "operatingSystemName": {
                            instance.operatingSystemName = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        // skipChildren consumes the whole nested object or array of an unknown
                        // field, so the next nextToken lands on the following field name and not
                        // inside the unknown value. For a scalar value it moves nothing.
                        default: {
                            parser.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same three required-field checks as the tree path, so both inputs
            // accept and reject the same missing or null fields.
            JsonParsingUtils.checkNotNull(instance.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(instance.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(instance.dsn, this, "dsn");
            return instance.build();
        }
    }
}
