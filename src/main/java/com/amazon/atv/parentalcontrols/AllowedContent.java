/*
 * Carries one flag, adultAllowed, read from a JSON object by a Parser that accepts either a parsed
 * tree or a streaming parser. Both paths fill a Builder, report any field that breaks the contract
 * through ServiceTypesProxy and keep going, then build the immutable result. No field is required,
 * so an empty object yields adultAllowed false. Both public parse calls are wrapped in a trace
 * that is closed in a finally block.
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

public class AllowedContent {
    /**
     * False unless a non-null adultAllowed value was parsed, since the Builder's primitive field
     * starts as false.
     */
    public final boolean adultAllowed;
    
    private AllowedContent(Builder builder) {
        this.adultAllowed = builder.adultAllowed;
    }
    
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AllowedContent)) {
            return false;
        }
        AllowedContent other = (AllowedContent)o;
        return Objects.equal(this.adultAllowed, other.adultAllowed);
    }
    
    @Override
    public int hashCode() {
        // The hash derives from the boxed flag, so equal objects hash alike.
        return Objects.hashCode(adultAllowed);
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("adultAllowed", adultAllowed);
        return helper.toString();
    }
    
    /**
     * The parsers set this public field directly. build copies its current value, so later changes
     * to the Builder do not affect an instance already built.
     */
    public static class Builder {
        public boolean adultAllowed;
        
        public AllowedContent build() {
            return new AllowedContent(this);
        }
        
    }
    
    public static class Parser extends JacksonJsonParserBase<AllowedContent> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        @Override
        @Nonnull
        public AllowedContent parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            // The ParseTree and Parse labels let traces tell the tree and streaming entry points
            // apart.
            Object trace = proxy.beginTrace("AllowedContent:ParseTree");
            try {
                return parseInternal(node) ;
            }
            finally {
                proxy.endTrace(trace) ;
            }
        }
        
        @Override
        @Nonnull
        public AllowedContent parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("AllowedContent:Parse");
            try {
                return parseInternal(jp) ;
            }
            finally {
                // Runs even when parseInternal throws, so every trace that was begun is also
                // ended.
                proxy.endTrace(trace) ;
            }
        }
        
        @Nonnull
        private AllowedContent parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "AllowedContent");
            Builder builder = new Builder();
            // Walks each key once; keys other than adultAllowed match no case and are ignored.
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = root.get(fieldName);
                try {
                    switch(fieldName) {
                        case "adultAllowed":
                            if (value.isNull()) {
                                // A JSON null cannot be stored in the primitive, so it becomes a
                                // contract failure; the catch logs it and the flag stays false.
                                throw new JsonContractException("primitive field adultAllowed can't be null");
                            }
                            else {
                                builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(value);
                            }
                            break;
                    }
                }
                catch (JsonContractException exception) {
                    // The failure is logged and swallowed, so a bad adultAllowed leaves the
                    // default instead of failing the whole parse. IOException still propagates.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        @Nonnull
        private AllowedContent parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The streaming parser must already sit on START_OBJECT. The loop then advances token
            // by token until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token; JsonValidator.isInsideObject(token = jp.nextToken());) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves to the value token, so the null check and parsePrimitiveBoolean read
                    // the value rather than the field name.
                    token = jp.nextToken();
                    try {
                        switch(fieldName) {
                            case "adultAllowed":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field adultAllowed can't be null");
                                }
                                else {
                                    // A repeated adultAllowed key is assigned again, so the last
                                    // valid occurrence wins.
                                    builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(jp);
                                }
                                break;
                            default:
                                // skipChildren consumes an unknown nested object or array in full
                                // and does nothing for a scalar, which keeps the parser aligned on
                                // the next field name.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }
}
