/*
 * Carries a single boolean "valid" flag and parses it from JSON. The Parser's tree and streaming
 * entry points each run inside a ServiceTypesProxy trace and fill a Builder whose valid field
 * starts false. A null, missing or malformed "valid" is logged and does not stop the parse, so the
 * result then reports valid as false. Other keys are ignored.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class ValidateIntlPinResponse {
    private ValidateIntlPinResponse(final Builder builder) {
        // Copies the primitive directly; there is no absent state, so false stands both for a
        // false value and for a value that was never set.
        this.valid = builder.valid;
    }

    public final boolean valid;
    public static class Builder {
        /**
         * Java initialises this boolean to false, which becomes the result whenever the parsers do
         * not assign it.
         */
        public boolean valid;
        public Builder() {
            
        }
        public ValidateIntlPinResponse build() {
            return new ValidateIntlPinResponse(this);
        }
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ValidateIntlPinResponse)) {
            return false;
        }
        final ValidateIntlPinResponse impl = (ValidateIntlPinResponse) other;
        // Objects.equal boxes both booleans, so this reduces to comparing the two flags.
        return 
            Objects.equal(valid, impl.valid);
    }
    @Override
    public int hashCode() {
        // Hashes the boxed flag, so the two possible values give two fixed hashes and equal
        // responses always share one.
        return 
            Objects.hashCode(valid);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("valid", valid)
            .toString();
    }
    public static class Parser extends JacksonJsonParserBase<ValidateIntlPinResponse> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        @Nonnull
        @Override
        public ValidateIntlPinResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // beginTrace and endTrace are paired through finally, so the trace closes on both
            // success and failure.
            final Object traceHandle = proxy.beginTrace("ValidateIntlPinResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public ValidateIntlPinResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("ValidateIntlPinResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    
        @Nonnull
        private ValidateIntlPinResponse parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Fails fast when the tree is not a JSON object.
            JsonParsingUtils.throwIfNotObject(json, "ValidateIntlPinResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = json.fieldNames();
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final JsonNode node = json.get(fieldName);
                try {
                    switch(fieldName) {
    
                        // A primitive cannot hold null, so a JSON null is turned into a contract
                        // error instead of being stored. The catch below logs it and builder.valid
                        // stays false: {"valid": null} yields valid false.
                        case "valid":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field valid can't be null");
                            }
                            // parsePrimitiveBoolean converts the node; if it throws
                            // JsonContractException, for example on a value that is not a boolean,
                            // the error is logged and the earlier value is kept.
                            builder.valid = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
    
                    }
                } catch (final JsonContractException ex) {
                    // Logs and continues, so one bad "valid" does not abort the whole response.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ValidateIntlPinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }
    
        @Nonnull
        private ValidateIntlPinResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
    
            // Requires the parser to be on START_OBJECT on entry. The loop then walks tokens until
            // JsonValidator reports that the object is finished.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                switch(token) {
    
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Moves onto the value token, so the VALUE_NULL test and
                        // parsePrimitiveBoolean look at the value rather than the field name.
                        parser.nextToken();
                        final JsonToken next = parser.getCurrentToken();
                        try {
                            switch(fieldName) {
    
                                case "valid":
                                    // Same null rule as the tree path: a null value raises a
                                    // contract error, which is logged, and valid keeps its prior
                                    // value.
                                    if (next == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field valid can't be null");
                                    }
                                    // A repeated "valid" key overwrites the earlier result, so
                                    // {"valid": true, "valid": false} ends as false.
                                    builder.valid = SimpleParsers.parsePrimitiveBoolean(parser);
                                    break;
 
                                default:
                                    // Any other key's value is skipped whole, including nested
                                    // objects or arrays, so the loop stays aligned on this
                                    // object's fields.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException ex) {
                            ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ValidateIntlPinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
    
                    default:
                          // skipping
    
                }
            }
            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");
            return builder.build();
        }
    }
}
