/*
 * Models a request that carries a required pin on top of the fields of
 * InternationalCustomerRequest, and parses it from JSON. The Parser accepts a Jackson tree or a
 * streaming JsonParser. Both are traced through ServiceTypesProxy, read only the "pin" key into a
 * Builder, and check that pin is set before calling build. Unlike the optional fields elsewhere, a
 * missing or null pin stops the parse, because the pin check runs after the field loop. Malformed
 * values are first logged and swallowed, and then caught by that check.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class ValidateIntlPinRequest extends InternationalCustomerRequest {
    /**
     * super(builder) lets InternationalCustomerRequest take its own fields from the shared builder
     * before pin is checked. Preconditions.checkNotNull throws NullPointerException with the given
     * message when pin is null.
     */
    private ValidateIntlPinRequest(final Builder builder) {
        super(builder);
        this.pin = Preconditions.checkNotNull(builder.pin, "Unexpected null field: pin");
    }
    public final String pin;
    /**
     * Extends the parent Builder, so one instance carries both the inherited fields and pin into
     * the constructor chain.
     */
    public static class Builder extends InternationalCustomerRequest.Builder {
        public String pin;
        public Builder() {
            
        }
        public ValidateIntlPinRequest build() {
            return new ValidateIntlPinRequest(this);
        }
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ValidateIntlPinRequest)) {
            return false;
        }
        final ValidateIntlPinRequest impl = (ValidateIntlPinRequest) other;
        // Equal only when InternationalCustomerRequest.equals agrees and the pins match, so two
        // requests with the same pin but different inherited state are unequal.
        return 
            super.equals(impl) && 
            Objects.equal(pin, impl.pin);
    }
    @Override
    public int hashCode() {
        // Folds super.hashCode() in with pin, matching the two parts that equals compares.
        return 
            Objects.hashCode(super.hashCode(), pin);
    }
    
    @Override
    public String toString() {
        // Lists only pin; inherited fields do not appear in this output.
        return MoreObjects.toStringHelper(this)
            .add("pin", pin)
            .toString();
    }
    public static class Parser extends JacksonJsonParserBase<ValidateIntlPinRequest> {
        private final SimpleParsers.StringParser pinValueParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        @Nonnull
        @Override
        public ValidateIntlPinRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when the required-pin check throws.
            final Object traceHandle = proxy.beginTrace("ValidateIntlPinRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public ValidateIntlPinRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("ValidateIntlPinRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    
        @Nonnull
        private ValidateIntlPinRequest parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Non-object input is rejected before any key is looked at.
            JsonParsingUtils.throwIfNotObject(json, "ValidateIntlPinRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = json.fieldNames();
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final JsonNode node = json.get(fieldName);
                try {
                    // Only "pin" is read; other keys are ignored. A JSON null leaves builder.pin
                    // null, which the check after the loop then rejects.
                    switch(fieldName) {
    
                        case "pin":
                            builder.pin = node.isNull() ? null : pinValueParser.parse(node);
                            break;
    
                    }
                } catch (final JsonContractException ex) {
                    // Swallowing the error here is not the last word for pin: the field stays null
                    // and the checkNotNull after the loop fails the parse.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ValidateIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs before build, so a missing pin is reported through JsonParsingUtils rather than
            // reaching the constructor's Preconditions check. For example, {"other": 1} gets past
            // the loop and fails here.
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return builder.build();
        }
    
        @Nonnull
        private ValidateIntlPinRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
    
            // The parser must start on START_OBJECT. Each loop pass then advances one token until
            // the object closes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                switch(token) {
    
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Advances from the name to its value, so the null test and pinValueParser
                        // read the value token.
                        parser.nextToken();
                        final JsonToken next = parser.getCurrentToken();
                        try {
                            switch(fieldName) {
    
                                case "pin":
                                    // If "pin" appears twice, the last value that parses wins;
                                    // {"pin": "1", "pin": null} ends with pin null and fails the
                                    // check below.
                                    builder.pin = next == JsonToken.VALUE_NULL ? null : pinValueParser.parse(parser);
                                    break;
 
                                default:
                                    // skipChildren moves past a nested object or array under an
                                    // unknown key, so its inner field names are not read as this
                                    // object's fields.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException ex) {
                            ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ValidateIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
    
                    default:
                          // skipping
    
                }
            }
            // Same required-field check as the tree path, so both entry points reject a missing or
            // null pin the same way.
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return builder.build();
        }
    }
}
