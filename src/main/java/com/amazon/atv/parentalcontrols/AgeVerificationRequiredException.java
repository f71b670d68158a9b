/*
 * Models a JSON object that carries no fields. Both the streaming and the tree parsers only
 * confirm that the input is an object, discard its contents and build an empty instance through
 * the Builder. With no state, every instance equals every other. The Parser wraps each parse in a
 * ServiceTypesProxy trace that is closed even when parsing throws.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import javax.annotation.Nonnull;

public class AgeVerificationRequiredException {
    private AgeVerificationRequiredException(Builder builder) {
    }
    
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Any instance of this class or a subclass counts as equal, since there are no fields to
        // compare.
        if (!(o instanceof AgeVerificationRequiredException)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Every instance of the same runtime class yields the same hash, which matches an equals
        // that ignores contents.
        return getClass().hashCode();
    }
    
    @Override
    public String toString() {
        // Renders as the simple class name followed by empty braces, because no fields are added.
        return MoreObjects.toStringHelper(this).toString();
    }
    
    public static class Builder {
        public AgeVerificationRequiredException build() {
            return new AgeVerificationRequiredException(this);
        }
        
    }
    
    public static class Parser extends JacksonJsonParserBase<AgeVerificationRequiredException> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        @Override
        @Nonnull
        public AgeVerificationRequiredException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("AgeVerificationRequiredException:ParseTree");
            try {
                return parseInternal(node) ;
            }
            finally {
                // endTrace runs in finally, so the trace is closed whether parseInternal returns
                // or throws.
                proxy.endTrace(trace) ;
            }
        }
        
        @Override
        @Nonnull
        public AgeVerificationRequiredException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("AgeVerificationRequiredException:Parse");
            try {
                return parseInternal(jp) ;
            }
            finally {
                proxy.endTrace(trace) ;
            }
        }
        
        @Nonnull
        private AgeVerificationRequiredException parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Only the node's type is checked; any fields inside the object are ignored.
            JsonParsingUtils.throwIfNotObject(root, "AgeVerificationRequiredException");
            Builder builder = new Builder();
            return builder.build();
        }
        
        @Nonnull
        private AgeVerificationRequiredException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // skipChildren consumes every token through the matching END_OBJECT and leaves the
            // parser on that token, so the enclosing parse can continue after this object.
            jp.skipChildren();
            Builder builder = new Builder();
            return builder.build();
        }
    }
}
