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
 * CustomerAttributes</p>
 *
 * <pre>Attributes about a customer</pre>
 *
  */
public class CustomerAttributes {

    /** 
     * Optional geo token of the customer (for geoFenced content)</p>
     */
     public final Optional<String> geoToken;
    /** 
     * Optional current territory of the customer</p>
     */
     public final Optional<String> currentTerritory;
    /** 
     * Optional obfuscated customer ID of the customer making the request</p>
     */
     public final Optional<String> obfuscatedCustomerId;
    /**
     * Every field is wrapped here, so a caller never sees null: an unset builder field becomes
     * Optional.absent().
     */
    private CustomerAttributes(final Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        this.obfuscatedCustomerId = Optional.fromNullable(builder.obfuscatedCustomerId);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CustomerAttributes)) {
            return false;
        }
        final CustomerAttributes other = (CustomerAttributes) o;
        // Field-by-field Optional comparison; two instances are equal only when each of the three
        // fields is either absent on both sides or holds equal strings.
        return Objects.equal(this.geoToken, other.geoToken)
                && Objects.equal(this.currentTerritory, other.currentTerritory)
                && Objects.equal(this.obfuscatedCustomerId, other.obfuscatedCustomerId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, keeping the two consistent for use in
        // hash-based collections.
        return Objects.hashCode(
                this.geoToken,
                this.currentTerritory,
                this.obfuscatedCustomerId);
    }

    @Override
    public String toString() {
        // Prints each Optional as it stands, so absent fields still appear in the output rather
        // than being left out.
        return MoreObjects.toStringHelper(this)
                .add("geoToken", this.geoToken)
                .add("currentTerritory", this.currentTerritory)
                .add("obfuscatedCustomerId", this.obfuscatedCustomerId)
                .toString();
    }

     /** 
     * Builder for CustomerAttributes
     */
    public static class Builder {
        /** 
         * Optional geo token of the customer (for geoFenced content)
         */
        public String geoToken;
        /** 
         * Optional current territory of the customer
         */
        public String currentTerritory;
        /** 
         * Optional obfuscated customer ID of the customer making the request
         */
        public String obfuscatedCustomerId;

         /** 
         * Create CustomerAttributes
         * @return the newly built CustomerAttributes
         */
        public CustomerAttributes build() {
            // Takes a snapshot of the current field values; building twice from one builder gives
            // two equal but separate objects.
            return new CustomerAttributes(this);
        }

    }
     public static class Parser extends JacksonJsonParserBase<CustomerAttributes> {

        /**
         * Shared string parser for all three known keys; rejection surfaces as
         * JsonContractException and is handled per field.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public CustomerAttributes parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Tree entry point: the trace is closed in finally, so it ends whether parseInternal
            // returns or throws.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("CustomerAttributes:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CustomerAttributes parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming entry point with the same trace handling under a separate name.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("CustomerAttributes:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CustomerAttributes parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Runs before the builder exists, so a non-object node throws at once and nothing
            // partial is returned.
            JsonParsingUtils.throwIfNotObject(node, "CustomerAttributes");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            // Walks the keys in the node's own order; each known key maps to exactly one builder
            // field.
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode child = node.get(field);
                try {
                    switch(field) {
                    case "geoToken":
                            // For {"geoToken":null,"currentTerritory":"X"}, geoToken stays null
                            // (absent) and currentTerritory becomes present with "X".
                            builder.geoToken =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "currentTerritory":
                            builder.currentTerritory =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "obfuscatedCustomerId":
                            builder.obfuscatedCustomerId =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                        // Unknown keys are passed over, so extra fields sent by newer producers do
                        // not break parsing.
                        default:
                        // Unrecognized, ignore
                            break;
                    }
                } catch (JsonContractException exception) {
                    // A rejected field is reported through the proxy and left null, and the
                    // remaining keys are still parsed.
                    ServiceTypesProxy.getInstance().exception(exception, field + " failed to parse when parsing CustomerAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private CustomerAttributes parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Requires the parser to sit on START_OBJECT when called; the check below throws
            // otherwise.
            final Builder builder = new Builder();
            // each json object bout to start here!
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Handle next value on the current token
                final JsonToken fieldToken = parser.getCurrentToken();
                // Defensive guard: any token other than a field name is passed over without moving
                // the parser further.
                if (fieldToken != JsonToken.FIELD_NAME) {
                    // only field names are handled here, skip anything else
                    continue;
                }

                // The key name is captured before the parser advances to its value token.
                final String fieldName = parser.getCurrentName();

                // parser will currently be on the field name, move to the actual value
                parser.nextToken();
                // value can now be either START_OBJECT, START_ARRAY, OR for strings, ints, long etc., the value itself.
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                            case "geoToken":
                            // VALUE_NULL is tested on the token read before parsing, so a null
                            // value never reaches the string parser.
                            builder.geoToken = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "currentTerritory":
                            builder.currentTerritory = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "obfuscatedCustomerId":
                            // A repeated key overwrites the earlier assignment, so the last
                            // accepted value wins.
                            builder.obfuscatedCustomerId = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            default:
                                // Unknown keys with nested values are skipped whole, so the loop's
                                // next token is the next key or the closing brace.
                                parser.skipChildren();
                                break;
                        }
                }
                catch (JsonContractException exception) {
                     // A rejected field is reported and stays null, and the loop moves on to the
                     // next token.
                     ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing CustomerAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
             }
            return builder.build();
        }
    }
}
