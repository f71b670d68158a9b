/*
 * Holds a customer's eight string fields as an immutable value and builds that value from JSON. A
 * Parser reads either a Jackson tree node or a streaming JsonParser and copies each known field
 * into a mutable Builder. A field whose value fails to parse is logged and left unset. After the
 * loop the Parser checks that customerSessionId, encryptedCustomerId and ip are set, then calls
 * Builder.build(), which passes the Builder to the private constructor. The constructor wraps the
 * other five fields in Optional, so a key that is missing or JSON null comes out absent. equals,
 * hashCode and toString all cover the same eight fields.
 */
package com.amazon.atvplaybackresource;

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

public class Customer {
    public final Optional<String> currentCountry;

    /**
     * Required: the constructor rejects null, so a constructed Customer always has this field, and
     * likewise encryptedCustomerId and ip.
     */
    public final String customerSessionId;

    public final Optional<String> preferredLanguage;

    public final String encryptedCustomerId;

    public final Optional<String> countryOfResidence;

    public final Optional<String> currentTerritory;

    public final Optional<String> geoToken;

    public final String ip;

    /**
     * Private, so Builder.build() is the only way to create an instance. Optional.fromNullable
     * turns a null Builder field into Optional.absent().
     */
    private Customer(final Builder builder) {
        this.currentCountry = Optional.fromNullable(builder.currentCountry);
        // Preconditions.checkNotNull throws NullPointerException with the given message when the
        // Builder field is null.
        this.customerSessionId = Preconditions.checkNotNull(builder.customerSessionId,
                "Unexpected null field: customerSessionId");
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        this.encryptedCustomerId = Preconditions.checkNotNull(builder.encryptedCustomerId,
                "Unexpected null field: encryptedCustomerId");
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.ip = Preconditions.checkNotNull(builder.ip, "Unexpected null field: ip");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Customer)) {
            return false;
        }
        final Customer that = (Customer)other;
        // The ternary returns false as soon as any field pair differs and true otherwise. Optional
        // fields compare by content, so two absent values count as equal, and so do two
        // Optional.of("US") values.
        return !Objects.equal(this.currentCountry, that.currentCountry)
                || !Objects.equal(this.customerSessionId, that.customerSessionId)
                || !Objects.equal(this.preferredLanguage, that.preferredLanguage)
                || !Objects.equal(this.encryptedCustomerId, that.encryptedCustomerId)
                || !Objects.equal(this.countryOfResidence, that.countryOfResidence)
                || !Objects.equal(this.currentTerritory, that.currentTerritory)
                || !Objects.equal(this.geoToken, that.geoToken)
                || !Objects.equal(this.ip, that.ip)
                ? false
                : true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always get equal hash
        // codes.
        return Objects.hashCode(this.currentCountry,
                                         this.customerSessionId,
                                         this.preferredLanguage,
                                         this.encryptedCustomerId,
                                         this.countryOfResidence,
                                         this.currentTerritory,
                                         this.geoToken,
                                         this.ip);
    }

    @Override
    public String toString() {
        // Optional fields print in Guava's form, for example Optional.of(en) or Optional.absent().
        return MoreObjects.toStringHelper(this)
                .add("currentCountry", this.currentCountry)
                .add("customerSessionId", this.customerSessionId)
                .add("preferredLanguage", this.preferredLanguage)
                .add("encryptedCustomerId", this.encryptedCustomerId)
                .add("countryOfResidence", this.countryOfResidence)
                .add("currentTerritory", this.currentTerritory)
                .add("geoToken", this.geoToken)
                .add("ip", this.ip)
                .toString();
    }

    /**
     * Two entry points, one for a tree and one for a token stream, which accept the same keys and
     * enforce the same three required fields.
     */
    public static class Parser extends JacksonJsonParserBase< Customer > {

        /**
         * Each of the eight fields is the same StringParser.INSTANCE singleton, so each key is
         * read as a plain string.
         */
        private final SimpleParsers.StringParser mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mcustomerSessionIdParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mpreferredLanguageParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mencryptedCustomerIdParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;private final SimpleParsers.StringParser mipParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper ) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public Customer parse( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally block, so the trace is closed even when parsing throws.
            final Object traceKey = serviceTypesProxy.beginTrace("Customer:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceKey);
            }
        }

        @Override
        @Nonnull
        public Customer parse( @Nonnull final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceKey = serviceTypesProxy.beginTrace("Customer:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceKey);
            }
        }

        @Nonnull
        private Customer parseInternal( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Customer" );

            final Builder builder = new Builder();

            // Keys with no matching case fall into default and are ignored, so extra keys in the
            // input do not cause an error.
            final Iterator<String> fieldKeys = node.fieldNames();
            while(fieldKeys.hasNext()) {
                final String fieldKey = fieldKeys.next();
                final JsonNode fieldNode = node.get(fieldKey);
                try {
                    switch(fieldKey) {
                        case "currentCountry" :
                            // A JSON null leaves the Builder field null, which the constructor
                            // turns into Optional.absent().
                            builder.currentCountry = fieldNode.isNull() ? null : this.mcurrentCountryParser.parse(fieldNode);
                            break;
                        case "customerSessionId" :
                            builder.customerSessionId = fieldNode.isNull() ? null : this.mcustomerSessionIdParser.parse(fieldNode);
                            break;
                        case "preferredLanguage" :
                            builder.preferredLanguage = fieldNode.isNull() ? null : this.mpreferredLanguageParser.parse(fieldNode);
                            break;
                        case "encryptedCustomerId" :
                            builder.encryptedCustomerId = fieldNode.isNull() ? null : this.mencryptedCustomerIdParser.parse(fieldNode);
                            break;
                        case "countryOfResidence" :
                            builder.countryOfResidence = fieldNode.isNull() ? null : this.mcountryOfResidenceParser.parse(fieldNode);
                            break;
                        case "currentTerritory" :
                            builder.currentTerritory = fieldNode.isNull() ? null : this.mcurrentTerritoryParser.parse(fieldNode);
                            break;
                        case "geoToken" :
                            builder.geoToken = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        case "ip" :
                            builder.ip = fieldNode.isNull() ? null : this.mipParser.parse(fieldNode);
                            break;
                        default :
                            break;
                    }
                } catch(JsonContractException e) {
                    // Parsing continues after the failure, and the field keeps its earlier value,
                    // null if it was never set. If the field was required, the checks after the
                    // loop then report it.
                    ServiceTypesProxy.getInstance().exception(e, fieldKey + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // These checks run before build(), so a missing or null required field is reported
            // here with this parser and the field name. The constructor's NullPointerException is
            // not the first failure seen.
            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");

            return builder.build();
        }

        @Nonnull
        private Customer parseInternal( @Nonnull final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            // Precondition: the caller must have placed the parser on the object's START_OBJECT
            // token. checkEqual compares that token before any field is read.
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token. The loop continues while JsonValidator.isInsideObject
            // accepts that token.
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();

                // Only FIELD_NAME tokens start a field. Value tokens are consumed inside this
                // branch.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldKey = parser.getCurrentName();
                    // Moves from the key to its value, so the sub-parser, skipChildren or the
                    // VALUE_NULL test sees the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldKey) {
                            case "currentCountry" :
                                // If a key appears twice in the stream, the later value overwrites
                                // the earlier one, and a later null clears it.
                                builder.currentCountry = valueToken == JsonToken.VALUE_NULL ? null : this.mcurrentCountryParser.parse(parser);
                                break;
                            case "customerSessionId" :
                                builder.customerSessionId = valueToken == JsonToken.VALUE_NULL ? null : this.mcustomerSessionIdParser.parse(parser);
                                break;
                            case "preferredLanguage" :
                                builder.preferredLanguage = valueToken == JsonToken.VALUE_NULL ? null : this.mpreferredLanguageParser.parse(parser);
                                break;
                            case "encryptedCustomerId" :
                                builder.encryptedCustomerId = valueToken == JsonToken.VALUE_NULL ? null : this.mencryptedCustomerIdParser.parse(parser);
                                break;
                            case "countryOfResidence" :
                                builder.countryOfResidence = valueToken == JsonToken.VALUE_NULL ? null : this.mcountryOfResidenceParser.parse(parser);
                                break;
                            case "currentTerritory" :
                                builder.currentTerritory = valueToken == JsonToken.VALUE_NULL ? null : this.mcurrentTerritoryParser.parse(parser);
                                break;
                            case "geoToken" :
                                builder.geoToken = valueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            case "ip" :
                                builder.ip = valueToken == JsonToken.VALUE_NULL ? null : this.mipParser.parse(parser);
                                break;
                            default :
                                // For an unknown key, skipChildren consumes a whole nested object
                                // or array, so the next loop pass starts at the following key. For
                                // a scalar value it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch(JsonContractException e) {
                        ServiceTypesProxy.getInstance().exception(e, fieldKey + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }


            // The same required-field checks as the tree path, so both entry points accept and
            // reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");

            return builder.build();
        }
    }

    /**
     * Mutable staging area the Parser fills field by field. Null means not set; for the three
     * required fields that makes build() throw.
     */
    public static class Builder {
        public String currentCountry;

        public String customerSessionId;

        public String preferredLanguage;

        public String encryptedCustomerId;

        public String countryOfResidence;

        public String currentTerritory;

        public String geoToken;

        public String ip;


        /**
         * Each call builds a new Customer from the current field values, so the Builder can be
         * changed and built again.
         */
        public Customer build() {
            return new Customer(this);
        }
    }
}
