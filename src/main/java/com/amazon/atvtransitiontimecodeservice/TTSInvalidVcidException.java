/*
 * Represents an invalid-VCID error as a narrower kind of invalid-request exception and rebuilds it
 * from JSON. Its Builder extends TTSInvalidRequestException.Builder, so the message field it sets
 * is inherited through two levels, and build hands the builder up the constructor chain. The
 * Parser's tree and streaming entry points each run a private parseInternal inside a trace. Both
 * read only "message", logging and skipping a field that breaks its contract.
 */
package com.amazon.atvtransitiontimecodeservice;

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

public class TTSInvalidVcidException extends TTSInvalidRequestException {
    /**
     * Private, so instances can only come from the nested Builder's build method.
     */
    private TTSInvalidVcidException(Builder builder) {
        super(builder);
    }

    @Override
    @SuppressWarnings({ "checkstyle:EqualsHashCode", "checkstyle:NeedBraces" })
    public boolean equals(final Object other) {
        if (other == this) return true;
        // Only this type or its subclasses get past; a plain TTSInvalidRequestException is
        // rejected here before super.equals runs.
        if (!(other instanceof TTSInvalidVcidException)) return false;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Wraps the parent's hash, which already wraps its own superclass hash: a base hash of 5
        // becomes 36 in TTSInvalidRequestException and 31 + 36 = 67 here.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Adds no fields, so the output is TTSInvalidVcidException{} with no message.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @SuppressWarnings("unused")
    public static class Parser extends JacksonJsonParserBase<TTSInvalidVcidException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        @Override
        public TTSInvalidVcidException parse (@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // Opened before parsing and closed in finally, so the trace ends whether parseInternal
            // returns or throws.
            Object trace = typesProxy.beginTrace("TTSInvalidVcidException:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TTSInvalidVcidException parse (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSInvalidVcidException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TTSInvalidVcidException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Checks the node with JsonParsingUtils.throwIfNotObject, labelling any failure with
            // this type's name, before the builder is filled.
            JsonParsingUtils.throwIfNotObject(json, "TTSInvalidVcidException");
            final TTSInvalidVcidException.Builder builder = new TTSInvalidVcidException.Builder();
            for(final Iterator<String> fieldNames = json.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    // The switch has no default: in a tree, unknown keys need no skipping and are
                    // simply ignored.
                    switch (fieldName) {
                        case "message":
                            builder.message = (field.isNull() ? null : merrorMessageParser.parse(field));
                            break;
                    }
                } catch (JsonContractException e) {
                    // A contract failure on one key is logged with the key's name and the loop
                    // continues; the resulting exception may then carry no message.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TTSInvalidVcidException so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TTSInvalidVcidException parseInternal (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final TTSInvalidVcidException.Builder builder = new TTSInvalidVcidException.Builder();
            // The caller must position the stream on START_OBJECT; this method checks that token
            // but never advances onto it itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String name = jsonParser.getCurrentName();
                    // Moves from the FIELD_NAME to its value, so the token read next is the
                    // value's own type.
                    jsonParser.nextToken(); // Move parser to next value
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    try {
                        switch (name) {
                            case "message":
                                // VALUE_NULL yields null without calling the string parser;
                                // otherwise the string parser reads from the current value token.
                                builder.message = (nextToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jsonParser));
                                break;
                            default:
                                // Skips a whole nested object or array for unknown names, so its
                                // inner field names are never mistaken for this object's fields;
                                // scalars need no skipping.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.getInstance().exception(e, name +
                                " failed to parse when parsing TTSInvalidVcidException so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }

    public static class Builder extends TTSInvalidRequestException.Builder {
        @Override
        public TTSInvalidVcidException build() {
            // Covariant override, so callers of this builder get the VCID subtype rather than the
            // parent type.
            return new TTSInvalidVcidException(this);
        }
    }
    
}
