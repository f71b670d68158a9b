/*
 * Represents an invalid-request error as an exception and rebuilds it from JSON. The nested Parser
 * reads either a parsed JsonNode tree or a streaming JsonParser. It copies the "message" field
 * into a Builder whose message field is inherited from TTSException.Builder, then calls build,
 * which hands the builder to the constructor and on to the superclass. A field that breaks its
 * contract is reported and skipped instead of failing the whole object.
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

public class TTSInvalidRequestException extends TTSException {
    /**
     * Protected so subclass constructors, such as TTSInvalidVcidException's, can chain through it
     * with their own builders.
     */
    protected TTSInvalidRequestException(Builder builder) {
        super(builder);
    }

    @Override
    @SuppressWarnings({ "checkstyle:EqualsHashCode", "checkstyle:NeedBraces" })
    public boolean equals(final Object other) {
        if (other == this) return true;
        // The instanceof test also admits subclasses, so a TTSInvalidVcidException can pass this
        // line; the rest of the comparison is left to super.equals.
        if (!(other instanceof TTSInvalidRequestException)) return false;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Guava wraps the one int in an array, giving 31 + super.hashCode(); a superclass hash of
        // 5 becomes 36. Only the superclass hash feeds in, so objects equal by super.equals still
        // hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added, so this prints only TTSInvalidRequestException{} and leaves the
        // message out.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @SuppressWarnings("unused")
    public static class Parser extends JacksonJsonParserBase<TTSInvalidRequestException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        @Override
        public TTSInvalidRequestException parse (@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The handle from beginTrace goes back to endTrace in the finally block, so the trace
            // closes even when parsing throws.
            Object trace = typesProxy.beginTrace("TTSInvalidRequestException:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TTSInvalidRequestException parse (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSInvalidRequestException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TTSInvalidRequestException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "TTSInvalidRequestException");
            final TTSInvalidRequestException.Builder builder = new TTSInvalidRequestException.Builder();
            // Keys other than "message" fall through the switch untouched; no skipping is needed
            // because the tree is already fully read.
            for(final Iterator<String> fieldNames = json.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // A JSON null is stored as null rather than passed to the string
                            // parser.
                            builder.message = (field.isNull() ? null : merrorMessageParser.parse(field));
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and carries on with the next key, leaving the message at
                    // its previous builder value, null if none was set; IOException is not caught
                    // and still aborts.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TTSInvalidRequestException parseInternal (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final TTSInvalidRequestException.Builder builder = new TTSInvalidRequestException.Builder();
            // The caller must leave the parser on the object's START_OBJECT token; any other token
            // fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String name = jsonParser.getCurrentName();
                    // The parser is now on the value, which both the VALUE_NULL check and the
                    // string parser read; a repeated "message" key simply overwrites the earlier
                    // value.
                    jsonParser.nextToken(); // Move parser to next value
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    try {
                        switch (name) {
                            case "message":
                                builder.message = (nextToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jsonParser));
                                break;
                            default:
                                // For an unknown object or array value, skipChildren jumps to its
                                // matching end token so the next nextToken lands on the following
                                // field name; for a scalar it does nothing.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.getInstance().exception(e, name +
                                " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }
    
    public static class Builder extends TTSException.Builder {
        @Override
        public TTSInvalidRequestException build() {
            return new TTSInvalidRequestException(this);
        }
    }
}
