/*
 * Holds an immutable offer purchase request that adds six fields to PurchaseRequest, and converts
 * it to and from JSON. Callers fill the public fields of Builder and call build(), which wraps
 * each nullable string in Optional and rejects a null offerToken. Parser reads either a Jackson
 * tree or a token stream into a fresh Builder, filling the inherited fields as well. It reports
 * and skips any field whose value breaks the contract, then builds. Generator writes only the
 * fields declared here; PurchaseRequest.Generator reaches it after writing the enclosing brace and
 * the inherited fields.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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

/**
 * Value equality and hashing include the inherited fields through super.equals and super.hashCode,
 * so two requests that differ only in, for example, clientIP are unequal.
 */
public class PurchaseOfferRequest extends PurchaseRequest {

    public final Optional<String> countryOfResidence;

    /**
     * A plain boolean has no absent state, so a builder that never set it, or a parse that
     * rejected a null value, yields false.
     */
    public final boolean useEmpPayment;

    public final boolean isEmpTestOrder;

    /**
     * The one required field: the constructor throws NullPointerException when the builder left it
     * null, so every built instance carries a token.
     */
    public final String offerToken;

    public final Optional<String> currentCountry;

    public final Optional<String> empApplicationId;

    /**
     * Runs the base constructor first, so the inherited fields come from the same builder; the
     * builder is only read, so changing it after build() does not alter this instance.
     */
    private PurchaseOfferRequest(Builder builder) {
        super(builder);
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        this.useEmpPayment = builder.useEmpPayment;
        this.isEmpTestOrder = builder.isEmpTestOrder;
        this.offerToken = Preconditions.checkNotNull(builder.offerToken, "Unexpected null field: offerToken");
        this.currentCountry = Optional.fromNullable(builder.currentCountry);
        this.empApplicationId = Optional.fromNullable(builder.empApplicationId);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof PurchaseOfferRequest)) {
            return false;
        }

        PurchaseOfferRequest casted = (PurchaseOfferRequest)other;
        // super.equals only requires a PurchaseRequest and compares the eight inherited fields;
        // the instanceof test above supplies the narrower type check.
        return super.equals(casted)
            && Objects.equal(countryOfResidence, casted.countryOfResidence)
            && Objects.equal(useEmpPayment, casted.useEmpPayment)
            && Objects.equal(isEmpTestOrder, casted.isEmpTestOrder)
            && Objects.equal(offerToken, casted.offerToken)
            && Objects.equal(currentCountry, casted.currentCountry)
            && Objects.equal(empApplicationId, casted.empApplicationId);
    }

    @Override
    public int hashCode() {
        // The base hash is folded in alongside the local fields, so objects that are equal, and
        // therefore match on inherited fields too, also hash alike.
        return Objects.hashCode(super.hashCode(), countryOfResidence, useEmpPayment, isEmpTestOrder, offerToken, currentCountry, empApplicationId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("countryOfResidence", countryOfResidence)
            .add("useEmpPayment", useEmpPayment)
            .add("isEmpTestOrder", isEmpTestOrder)
            .add("offerToken", offerToken)
            .add("currentCountry", currentCountry)
            .add("empApplicationId", empApplicationId)
            .toString();
    }

    /**
     * A mutable holder with no validation: strings left null become absent Optionals, booleans
     * default to false, and only offerToken must be set before build().
     */
    public static class Builder extends PurchaseRequest.Builder {
        public String countryOfResidence;

        public boolean useEmpPayment;

        public boolean isEmpTestOrder;

        public String offerToken;

        public String currentCountry;

        public String empApplicationId;

        /**
         * The covariant return lets callers of this builder get a PurchaseOfferRequest without a
         * cast; it throws NullPointerException when offerToken is null.
         */
        @Override
        public PurchaseOfferRequest build() {
            return new PurchaseOfferRequest(this);
        }
    }

    /**
     * Each field parser below refers to the same shared StringParser INSTANCE; the separate names
     * only mirror the JSON field each switch case reads.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseOfferRequest> {
        private final SimpleParsers.StringParser mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mofferTokenParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mempApplicationIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mpurchaseChannelParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mclientIPParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mubidParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mAuthSupportedModelParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mfirmwareParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser massociateTagParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mtestAuthorizationParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Tree entry point: the trace span is closed in finally, so it ends even when parsing
         * throws.
         */
        @Override
        @Nonnull
        public PurchaseOfferRequest parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceId = proxy.beginTrace("PurchaseOfferRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * Streaming entry point with the same tracing; the parser must already sit on the object's
         * START_OBJECT token when this is called.
         */
        @Override
        @Nonnull
        public PurchaseOfferRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceId = proxy.beginTrace("PurchaseOfferRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceId);
            }
        }

        /**
         * Visits each distinct field name of the object node once; names not listed in the switch
         * fall to the empty default and are ignored.
         */
        @Nonnull
        private PurchaseOfferRequest parseInternal(@Nonnull JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "PurchaseOfferRequest");
            Builder builder = new Builder();

            for (final Iterator<String> iterator = root.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                JsonNode node = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "countryOfResidence":
                            // A JSON null stores null, which the constructor turns into an absent
                            // Optional, the same result as leaving the field out.
                            builder.countryOfResidence = node.isNull() ? null : mcountryOfResidenceParser.parse(node);
                            break;
                        case "useEmpPayment":
                            // Booleans have no absent state, so null is a contract error; the
                            // catch below reports it and the builder keeps false.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field useEmpPayment can't be null");
                            }
                            builder.useEmpPayment = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case "isEmpTestOrder":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field isEmpTestOrder can't be null");
                            }
                            builder.isEmpTestOrder = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case "offerToken":
                            // An explicit null leaves offerToken null, which the build step after
                            // the loop does not accept.
                            builder.offerToken = node.isNull() ? null : mofferTokenParser.parse(node);
                            break;
                        case "currentCountry":
                            builder.currentCountry = node.isNull() ? null : mcurrentCountryParser.parse(node);
                            break;
                        case "empApplicationId":
                            builder.empApplicationId = node.isNull() ? null : mempApplicationIdParser.parse(node);
                            break;
                        case "purchaseChannel":
                            builder.purchaseChannel = node.isNull() ? null : mpurchaseChannelParser.parse(node);
                            break;
                        case "clientIP":
                            builder.clientIP = node.isNull() ? null : mclientIPParser.parse(node);
                            break;
                        case "ubid":
                            builder.ubid = node.isNull() ? null : mubidParser.parse(node);
                            break;
                        case "authSupportedModel":
                            builder.authSupportedModel = node.isNull() ? null : mAuthSupportedModelParser.parse(node);
                            break;
                        case "firmware":
                            builder.firmware = node.isNull() ? null : mfirmwareParser.parse(node);
                            break;
                        case "multiFactorAuthSupportedInApp":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }
                            builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        case "associateTag":
                            builder.associateTag = node.isNull() ? null : massociateTagParser.parse(node);
                            break;
                        case "testAuthorization":
                            builder.testAuthorization = node.isNull() ? null : mtestAuthorizationParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing PurchaseOfferRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked only after the loop because offerToken may appear anywhere in the object;
            // build() also rejects a null token with NullPointerException.
            JsonParsingUtils.checkNotNull(builder.offerToken, this, "offerToken");
            return builder.build();
        }

        @Nonnull
        private PurchaseOfferRequest parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must have advanced onto START_OBJECT before calling; this method does not
            // read the opening token itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken current;
            // Each pass reads one token; only FIELD_NAME starts a case, and the value token after
            // the name is reached explicitly before the switch.
            while (JsonValidator.isInsideObject((current = parser.nextToken()))) {
                if (current == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the name to its value so that every case sees the value token
                    // both in current and in the parser.
                    parser.nextToken();
                    current = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "countryOfResidence":
                                builder.countryOfResidence = current == JsonToken.VALUE_NULL ? null : mcountryOfResidenceParser.parse(parser);
                                break;
                            case "useEmpPayment":
                                // The null check comes before any parsing; VALUE_NULL is a single
                                // token, so after the catch the loop's next nextToken steps past
                                // it.
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field useEmpPayment can't be null");
                                }
                                builder.useEmpPayment = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "isEmpTestOrder":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isEmpTestOrder can't be null");
                                }
                                builder.isEmpTestOrder = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "offerToken":
                                // A repeated name overwrites the earlier value, so the last one
                                // wins; a trailing "offerToken":null erases an earlier token and
                                // makes the build fail.
                                builder.offerToken = current == JsonToken.VALUE_NULL ? null : mofferTokenParser.parse(parser);
                                break;
                            case "currentCountry":
                                builder.currentCountry = current == JsonToken.VALUE_NULL ? null : mcurrentCountryParser.parse(parser);
                                break;
                            case "empApplicationId":
                                builder.empApplicationId = current == JsonToken.VALUE_NULL ? null : mempApplicationIdParser.parse(parser);
                                break;
                            case "purchaseChannel":
                                builder.purchaseChannel = current == JsonToken.VALUE_NULL ? null : mpurchaseChannelParser.parse(parser);
                                break;
                            case "clientIP":
                                builder.clientIP = current == JsonToken.VALUE_NULL ? null : mclientIPParser.parse(parser);
                                break;
                            case "ubid":
                                builder.ubid = current == JsonToken.VALUE_NULL ? null : mubidParser.parse(parser);
                                break;
                            case "authSupportedModel":
                                builder.authSupportedModel = current == JsonToken.VALUE_NULL ? null : mAuthSupportedModelParser.parse(parser);
                                break;
                            case "firmware":
                                builder.firmware = current == JsonToken.VALUE_NULL ? null : mfirmwareParser.parse(parser);
                                break;
                            case "multiFactorAuthSupportedInApp":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                                }
                                builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "associateTag":
                                builder.associateTag = current == JsonToken.VALUE_NULL ? null : massociateTagParser.parse(parser);
                                break;
                            case "testAuthorization":
                                builder.testAuthorization = current == JsonToken.VALUE_NULL ? null : mtestAuthorizationParser.parse(parser);
                                break;
                            default:
                                // An unknown field whose value is an object or array is skipped to
                                // its closing token, so its nested names are not read as this
                                // object's fields; a scalar value is left for the loop's next
                                // nextToken.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing PurchaseOfferRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.offerToken, this, "offerToken");
            return builder.build();
        }
    }

    /**
     * It inherits generate, which calls the base writeFields(PurchaseRequest); that method reaches
     * the overload below through its instanceof check, so inherited fields are written first and
     * these follow inside the same object.
     */
    public static class Generator extends PurchaseRequest.Generator {
        private final SimpleGenerators.StringGenerator mcountryOfResidenceGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mofferTokenGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mcurrentCountryGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mempApplicationIdGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * Writes name/value pairs into an object the caller has already opened, without braces.
         * Absent Optionals are omitted, while both flags and offerToken are always written.
         * Example: countryOfResidence absent, both flags false and token t give useEmpPayment
         * false, isEmpTestOrder false, offerToken "t".
         */
        public void writeFields(final PurchaseOfferRequest rightType, final JsonGenerator jgen) throws IOException {
            if (rightType.countryOfResidence.isPresent()) {
                jgen.writeFieldName("countryOfResidence");
                mcountryOfResidenceGenerator.generate(rightType.countryOfResidence.get(), jgen);
            }
            jgen.writeFieldName("useEmpPayment");
            SimpleGenerators.generatePrimitiveBoolean(rightType.useEmpPayment, jgen);
            jgen.writeFieldName("isEmpTestOrder");
            SimpleGenerators.generatePrimitiveBoolean(rightType.isEmpTestOrder, jgen);
            jgen.writeFieldName("offerToken");
            mofferTokenGenerator.generate(rightType.offerToken, jgen);
            if (rightType.currentCountry.isPresent()) {
                jgen.writeFieldName("currentCountry");
                mcurrentCountryGenerator.generate(rightType.currentCountry.get(), jgen);
            }
            if (rightType.empApplicationId.isPresent()) {
                jgen.writeFieldName("empApplicationId");
                mempApplicationIdGenerator.generate(rightType.empApplicationId.get(), jgen);
            }
        }
    }

}
