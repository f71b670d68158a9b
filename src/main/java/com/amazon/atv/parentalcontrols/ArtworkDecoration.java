/*
 * Wraps a single applyLock flag decoded from JSON, either from a JsonNode tree or from a streaming
 * JsonParser. Both Parser paths follow one pattern: fill a Builder, report and skip any field that
 * breaks the contract, then build. No field is mandatory, so an empty object, or one whose
 * applyLock fails to parse, gives applyLock false. ServiceTypesProxy tracing brackets both public
 * parse methods and is closed in finally.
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

public class ArtworkDecoration {
    /**
     * Stays false unless the JSON supplies a non-null boolean that parses, because the Builder's
     * primitive field starts as false.
     */
    public final boolean applyLock;
    
    private ArtworkDecoration(Builder builder) {
        this.applyLock = builder.applyLock;
    }
    
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ArtworkDecoration)) {
            return false;
        }
        ArtworkDecoration other = (ArtworkDecoration)o;
        // Two decorations are equal exactly when their applyLock values match. hashCode uses the
        // same flag, which keeps the two consistent.
        return Objects.equal(this.applyLock, other.applyLock);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(applyLock);
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("applyLock", applyLock);
        return helper.toString();
    }
    
    /**
     * The parsers write applyLock directly; each build call copies the current value into a new
     * immutable object.
     */
    public static class Builder {
        public boolean applyLock;
        
        public ArtworkDecoration build() {
            return new ArtworkDecoration(this);
        }
        
    }
    
    public static class Parser extends JacksonJsonParserBase<ArtworkDecoration> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        @Override
        @Nonnull
        public ArtworkDecoration parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            // The ParseTree label marks the tree path; Parse is used by the streaming overload
            // below.
            Object trace = proxy.beginTrace("ArtworkDecoration:ParseTree");
            try {
                return parseInternal(node) ;
            }
            finally {
                // The finally block ends the trace on both a normal return and a thrown exception.
                proxy.endTrace(trace) ;
            }
        }
        
        @Override
        @Nonnull
        public ArtworkDecoration parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance() ;
            Object trace = proxy.beginTrace("ArtworkDecoration:Parse");
            try {
                return parseInternal(jp) ;
            }
            finally {
                proxy.endTrace(trace) ;
            }
        }
        
        @Nonnull
        private ArtworkDecoration parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "ArtworkDecoration");
            Builder builder = new Builder();
            // Iterates over the object's keys; any key except applyLock falls through the switch
            // untouched.
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = root.get(fieldName);
                try {
                    switch(fieldName) {
                        case "applyLock":
                            if (value.isNull()) {
                                // null is not a valid primitive boolean, so it is raised as a
                                // contract failure for the catch to log.
                                throw new JsonContractException("primitive field applyLock can't be null");
                            }
                            else {
                                builder.applyLock = SimpleParsers.parsePrimitiveBoolean(value);
                            }
                            break;
                    }
                }
                catch (JsonContractException exception) {
                    // Logging instead of rethrowing lets parsing finish; the flag keeps its
                    // earlier value, which is false if none was set.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing ArtworkDecoration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        @Nonnull
        private ArtworkDecoration parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Requires the streaming parser to be positioned on START_OBJECT before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Advances until JsonValidator.isInsideObject signals the end of the object; only
            // FIELD_NAME tokens start any work.
            for (JsonToken token; JsonValidator.isInsideObject(token = jp.nextToken());) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps onto the value so its token type and content can be checked.
                    token = jp.nextToken();
                    try {
                        switch(fieldName) {
                            case "applyLock":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field applyLock can't be null");
                                }
                                else {
                                    // When applyLock keys are duplicated, each valid occurrence
                                    // overwrites the previous one.
                                    builder.applyLock = SimpleParsers.parsePrimitiveBoolean(jp);
                                }
                                break;
                            default:
                                // Skipping a nested object or array in full keeps the token stream
                                // aligned; for a scalar, the next nextToken moves past it.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing ArtworkDecoration so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }
}
