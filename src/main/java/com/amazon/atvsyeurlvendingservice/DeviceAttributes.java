/*
 * Holds six optional device strings (type id, platform, advertising id, device id, user agent and
 * category) as an immutable value and reads that value from JSON. Builder exposes nullable public
 * fields, and build wraps each one in an Optional. Parser reads either a JsonNode tree or a token
 * stream, each entry point inside its own trace. Both paths fill a new Builder one key at a time,
 * ignore unknown keys, and leave a field absent when its key is missing, null or rejected by the
 * string parser. A non-object input or an IOException still aborts the whole parse.
 */
package com.amazon.atvsyeurlvendingservice;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** 
 *
 * DeviceAttributes</p>
 *
 * <pre>Attributes about a device</pre>
 *
  */
public class DeviceAttributes {

    /** 
     * Device type id of the device</p>
     */
     public final Optional<String> deviceTypeId;
    /** 
     * Device platform. For example, \"Android\"</p>
     */
     public final Optional<String> devicePlatform;
    /** 
     * Optional id used for advertising purposes</p>
     */
     public final Optional<String> advertisingID;
    /** 
     * Optional id of the device</p>
     */
     public final Optional<String> deviceId;
    /** 
     * Optional user agent for the device making the request</p>
     */
     public final Optional<String> userAgent;
    /** 
     * Optional device category or brand</p>
     */
     public final Optional<String> deviceCategory;
    /**
     * deviceTypeId and devicePlatform are wrapped like the others, so despite their docs not
     * saying optional, they too come out absent when unset.
     */
    private DeviceAttributes(final Builder builder) {
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.advertisingID = Optional.fromNullable(builder.advertisingID);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeviceAttributes)) {
            return false;
        }
        final DeviceAttributes other = (DeviceAttributes) o;
        // Compares all six Optionals in order and stops at the first difference; equal only when
        // every field matches.
        return Objects.equal(this.deviceTypeId, other.deviceTypeId)
                && Objects.equal(this.devicePlatform, other.devicePlatform)
                && Objects.equal(this.advertisingID, other.advertisingID)
                && Objects.equal(this.deviceId, other.deviceId)
                && Objects.equal(this.userAgent, other.userAgent)
                && Objects.equal(this.deviceCategory, other.deviceCategory);
    }

    @Override
    public int hashCode() {
        // Covers exactly the six fields equals checks, so equal objects always share a hash code.
        return Objects.hashCode(
                this.deviceTypeId,
                this.devicePlatform,
                this.advertisingID,
                this.deviceId,
                this.userAgent,
                this.deviceCategory);
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order, printing absent ones too, which helps show
        // which keys were missing from the input.
        return MoreObjects.toStringHelper(this)
                .add("deviceTypeId", this.deviceTypeId)
                .add("devicePlatform", this.devicePlatform)
                .add("advertisingID", this.advertisingID)
                .add("deviceId", this.deviceId)
                .add("userAgent", this.userAgent)
                .add("deviceCategory", this.deviceCategory)
                .toString();
    }

     /** 
     * Builder for DeviceAttributes
     */
    public static class Builder {
        /** 
         * Device type id of the device
         */
        public String deviceTypeId;
        /** 
         * Device platform. For example, \"Android\"
         */
        public String devicePlatform;
        /** 
         * Optional id used for advertising purposes
         */
        public String advertisingID;
        /** 
         * Optional id of the device
         */
        public String deviceId;
        /** 
         * Optional user agent for the device making the request
         */
        public String userAgent;
        /** 
         * Optional device category or brand
         */
        public String deviceCategory;

         /** 
         * Create DeviceAttributes
         * @return the newly built DeviceAttributes
         */
        public DeviceAttributes build() {
            // Reads all six builder fields at this moment; later edits to the builder leave the
            // returned object unchanged.
            return new DeviceAttributes(this);
        }

    }
     public static class Parser extends JacksonJsonParserBase<DeviceAttributes> {

        /**
         * A single shared string parser handles every known key; its JsonContractException is
         * caught per field below.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public DeviceAttributes parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Tree entry point: begins a trace, delegates, and ends the trace in finally even if
            // parsing throws.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("DeviceAttributes:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public DeviceAttributes parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming entry point with the same trace handling under a separate name, so the two
            // paths can be told apart.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("DeviceAttributes:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private DeviceAttributes parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails fast on a non-object node before the builder is created, so no partial result
            // is produced.
            JsonParsingUtils.throwIfNotObject(node, "DeviceAttributes");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            // Iterates the node's keys once; each key matches at most one case, and any other key
            // falls to default.
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode child = node.get(field);
                try {
                    switch(field) {
                    case "deviceTypeId":
                            // For {"deviceTypeId":null,"devicePlatform":"Android"}, deviceTypeId
                            // ends absent and devicePlatform is present with "Android".
                            builder.deviceTypeId =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "devicePlatform":
                            builder.devicePlatform =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "advertisingID":
                            builder.advertisingID =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "deviceId":
                            builder.deviceId =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "userAgent":
                            builder.userAgent =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "deviceCategory":
                            builder.deviceCategory =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                        // Keys outside the six known names are ignored, so extra input fields do
                        // not fail the parse.
                        default:
                        // Unrecognized, ignore
                            break;
                    }
                } catch (JsonContractException exception) {
                    // A rejected value is reported, its field stays null, and the loop continues;
                    // a bad userAgent still leaves deviceId and the rest parsed.
                    ServiceTypesProxy.getInstance().exception(exception, field + " failed to parse when parsing DeviceAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private DeviceAttributes parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The caller must position the parser on START_OBJECT; the check below throws if it is
            // anywhere else.
            final Builder builder = new Builder();
            // each json object bout to start here!
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per pass and stops once the token falls outside the object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Handle next value on the current token
                final JsonToken fieldToken = parser.getCurrentToken();
                // Tokens other than field names do not start a key, so they are passed over here.
                if (fieldToken != JsonToken.FIELD_NAME) {
                    // only field names are handled here, skip anything else
                    continue;
                }

                // Reads the key before advancing, because after nextToken the current token is the
                // value.
                final String fieldName = parser.getCurrentName();

                // parser will currently be on the field name, move to the actual value
                parser.nextToken();
                // value can now be either START_OBJECT, START_ARRAY, OR for strings, ints, long etc., the value itself.
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                            case "deviceTypeId":
                            // The null check uses the value token, so VALUE_NULL yields null
                            // without calling the string parser.
                            builder.deviceTypeId = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "devicePlatform":
                            builder.devicePlatform = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "advertisingID":
                            builder.advertisingID = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            // Plain assignment: if deviceId appears twice, the second accepted
                            // value replaces the first.
                            case "deviceId":
                            builder.deviceId = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "userAgent":
                            builder.userAgent = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "deviceCategory":
                            builder.deviceCategory = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            default:
                                // For an unknown key whose value is an object or array,
                                // skipChildren moves to that value's end so the next key is read
                                // correctly; a scalar needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                }
                catch (JsonContractException exception) {
                     // The error is reported through the proxy, the field stays null, and parsing
                     // carries on with the next token.
                     ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing DeviceAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
             }
            return builder.build();
        }
    }
}
