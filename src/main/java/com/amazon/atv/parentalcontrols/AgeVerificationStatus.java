/*
 * Holds whether age verification succeeded, together with the scheme used. It is built from JSON
 * by a Parser that accepts either a tree node or a streaming parser. Both parse paths fill a
 * mutable Builder field by field, log and skip any field whose value breaks the contract, and then
 * pass the Builder to the private constructor, which rejects a null scheme. Each public parse call
 * is bracketed by a ServiceTypesProxy trace that ends even on failure.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class AgeVerificationStatus {
    /**
     * Holds false unless a non-null verified value was parsed, since the Builder's primitive field
     * starts as false.
     */
    public final boolean verified;
    
    @Nonnull
    public final AgeVerificationScheme scheme;
    
    private AgeVerificationStatus(Builder builder) {
        this.verified = builder.verified;
        // Guava's checkNotNull throws NullPointerException with this message when no scheme was
        // set or the JSON gave null, so no instance exists without a scheme.
        this.scheme = Preconditions.checkNotNull(builder.scheme, "Unexpected null field: scheme");
    }
    
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AgeVerificationStatus)) {
            return false;
        }
        AgeVerificationStatus other = (AgeVerificationStatus)o;
        // Objects.equal boxes verified; two statuses are equal only when both the flag and the
        // scheme enum match.
        return Objects.equal(this.verified, other.verified) &&
               Objects.equal(this.scheme, other.scheme);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(verified,scheme);
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("verified", verified);
        helper.add("scheme", scheme);
        return helper.toString();
    }
    
    /**
     * Public mutable fields let the parsers assign values in whatever order the JSON fields
     * arrive. build reads the fields as they stand at that moment and can be called repeatedly.
     */
    public static class Builder {
        public boolean verified;
        
        public AgeVerificationScheme scheme;
        
        public AgeVerificationStatus build() {
            return new AgeVerificationStatus(this);
        }
        
    }
    
    public static class Parser extends JacksonJsonParserBase<AgeVerificationStatus> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        @Override
        @Nonnull
        public AgeVerificationStatus parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("AgeVerificationStatus:ParseTree");
            try {
                return parseInternal(node) ;
            }
            finally {
                proxy.endTrace(trace) ;
            }
        }
        
        @Override
        @Nonnull
        public AgeVerificationStatus parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("AgeVerificationStatus:Parse");
            try {
                return parseInternal(jp) ;
            }
            finally {
                proxy.endTrace(trace) ;
            }
        }
        
        @Nonnull
        private AgeVerificationStatus parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "AgeVerificationStatus");
            Builder builder = new Builder();
            // Keys other than verified and scheme fall through the switch with no effect, so
            // unknown keys are tolerated.
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = root.get(fieldName);
                try {
                    switch(fieldName) {
                        case "verified":
                            // A JSON null cannot fit the primitive flag, so it becomes a contract
                            // failure that the catch below logs, and verified keeps its prior
                            // value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field verified can't be null");
                            }
                            else {
                                builder.verified = SimpleParsers.parsePrimitiveBoolean(value);
                            }
                            break;
                        case "scheme":
                            if (value.isNull()) {
                                // An explicit null clears any scheme set earlier, and the
                                // constructor then rejects the result with NullPointerException.
                                builder.scheme = null;
                            }
                            else {
                                builder.scheme = mageVerificationSchemeParser.parse(value);
                            }
                            break;
                    }
                }
                catch (JsonContractException exception) {
                    // Contract failures are reported through ServiceTypesProxy and swallowed, so
                    // the remaining fields still parse. IOException is not caught and aborts the
                    // whole parse.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing AgeVerificationStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.verified, this, "verified");
            JsonParsingUtils.checkNotNull(builder.scheme, this, "scheme");
            return builder.build();
        }
        
        @Nonnull
        private AgeVerificationStatus parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass reads the next token. The loop stops once JsonValidator.isInsideObject
            // reports that the object has ended, and tokens other than FIELD_NAME are passed over.
            for (JsonToken token; JsonValidator.isInsideObject(token = jp.nextToken());) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Advances onto the field's value, so the checks below see its token type and
                    // the value parsers start on it.
                    token = jp.nextToken();
                    try {
                        switch(fieldName) {
                            case "verified":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field verified can't be null");
                                }
                                else {
                                    builder.verified = SimpleParsers.parsePrimitiveBoolean(jp);
                                }
                                break;
                            case "scheme":
                                if (token == JsonToken.VALUE_NULL) {
                                    builder.scheme = null;
                                }
                                else {
                                    // The enum parser reads the value at the current position. If
                                    // it throws a contract failure, scheme keeps whatever it held
                                    // before.
                                    builder.scheme = mageVerificationSchemeParser.parse(jp);
                                }
                                break;
                            default:
                                // Unknown fields are skipped. skipChildren consumes a nested
                                // object or array entirely and does nothing for a scalar, which
                                // the next nextToken moves past.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing AgeVerificationStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.verified, this, "verified");
            JsonParsingUtils.checkNotNull(builder.scheme, this, "scheme");
            return builder.build();
        }
        
        /**
         * A single EnumParser per Parser instance, built once for AgeVerificationScheme and shared
         * by both parse paths.
         */
        private final EnumParser<AgeVerificationScheme> mageVerificationSchemeParser = EnumParser.newParser(AgeVerificationScheme.class);
    }
}
