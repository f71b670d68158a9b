/*
 * Holds an optional country code and message taken from a JSON object, and turns that JSON into an
 * immutable value. The nested Parser takes either a ready Jackson tree or a streaming JsonParser.
 * Both paths wrap the work in a ServiceTypesProxy trace, fill a mutable Builder field by field,
 * then call build, which turns each null into an absent Optional. A field that breaks its contract
 * is logged and left unset rather than ending the parse, and unknown fields are ignored, so an
 * object with bad or extra fields still yields a value.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class UnsupportedCountryException {
    /**
     * Builder fields may be null; Optional.fromNullable maps null to absent, so countryCode and
     * message themselves are never null.
     */
    private UnsupportedCountryException(final Builder builder) {
        this.countryCode = Optional.fromNullable(builder.countryCode);
        this.message = Optional.fromNullable(builder.message);
    }
    public final Optional<String> countryCode;
    public final Optional<String> message;
    /**
     * Mutable holder that the parsers fill one field at a time; both fields start null, so a key
     * that never appears or fails to parse ends up absent after build.
     */
    public static class Builder {
        public String countryCode;
        public String message;
        public Builder() {
            
        }
        public UnsupportedCountryException build() {
            return new UnsupportedCountryException(this);
        }
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UnsupportedCountryException)) {
            return false;
        }
        final UnsupportedCountryException impl = (UnsupportedCountryException) other;
        // Compares the Optional wrappers, so two absent values are equal and a present value never
        // equals an absent one.
        return 
            Objects.equal(countryCode, impl.countryCode) && 
            Objects.equal(message, impl.message);
    }
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal values always give the same hash.
        return 
            Objects.hashCode(countryCode, message);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("countryCode", countryCode)
            .add("message", message)
            .toString();
    }
    public static class Parser extends JacksonJsonParserBase<UnsupportedCountryException> {
        /**
         * Both fields point at the same StringParser.INSTANCE; the two names only tie each one to
         * its JSON key.
         */
        private final SimpleParsers.StringParser countryCodeParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser errorMessageParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        @Nonnull
        @Override
        public UnsupportedCountryException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace starts before parsing, and endTrace sits in finally, so the trace is
            // closed even when parsing throws.
            final Object traceHandle = proxy.beginTrace("UnsupportedCountryException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public UnsupportedCountryException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("UnsupportedCountryException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    
        @Nonnull
        private UnsupportedCountryException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Rejects input that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "UnsupportedCountryException");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = json.fieldNames();
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final JsonNode node = json.get(fieldName);
                try {
                    // Only the two known keys are handled; any other key falls through the switch
                    // and is ignored. A JSON null sets the builder field to null, which build
                    // turns into an absent Optional: {"countryCode": null, "message": "x"} gives
                    // countryCode absent and message "x".
                    switch(fieldName) {
    
                        case "countryCode":
                            builder.countryCode = node.isNull() ? null : countryCodeParser.parse(node);
                            break;
    
                        case "message":
                            builder.message = node.isNull() ? null : errorMessageParser.parse(node);
                            break;
    
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException on one field is logged and swallowed, and that
                    // builder field keeps its earlier value, so the loop goes on to the next key.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing UnsupportedCountryException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    
        @Nonnull
        private UnsupportedCountryException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
    
            // Precondition: the parser must already be on the object's START_OBJECT token. The
            // loop below then reads one token per pass until JsonValidator reports that the object
            // has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                switch(token) {
    
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Moves from the field name onto its value, so the null check, the value
                        // parsers and skipChildren all see the value token.
                        parser.nextToken();
                        final JsonToken next = parser.getCurrentToken();
                        try {
                            switch(fieldName) {
    
                                case "countryCode":
                                    // When a key repeats, each occurrence overwrites the one
                                    // before, so the last one that parses wins.
                                    builder.countryCode = next == JsonToken.VALUE_NULL ? null : countryCodeParser.parse(parser);
                                    break;
     
                                case "message":
                                    builder.message = next == JsonToken.VALUE_NULL ? null : errorMessageParser.parse(parser);
                                    break;
 
                                default:
                                    // For an unknown key whose value is an object or array,
                                    // skipChildren moves past the whole nested value, so the loop
                                    // resumes at the next field of this object. For a scalar value
                                    // it leaves the parser where it is.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException ex) {
                            ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing UnsupportedCountryException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
    
                    default:
                          // skipping
    
                }
            }
            return builder.build();
        }
    }
}
