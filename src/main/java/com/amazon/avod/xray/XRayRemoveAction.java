/*
 * Models an X-ray remove action that has no fields of its own: its parentTargetId, type, targetId
 * and version are all held by XRayBaseAction and set through its builder. Parser reads these four
 * fields from either a JsonNode tree or a streaming JsonParser into a Builder. It logs any field
 * that fails to parse through ServiceTypesProxy and carries on. Each field is passed to
 * JsonParsingUtils.checkNotNull only after the whole object has been read, and then build is
 * called. Both parse entry points wrap their work in a trace timer.
 */
package com.amazon.avod.xray;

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

/**
 *  A Metadata XRay Remove Action
 */
public class XRayRemoveAction extends XRayBaseAction {
    
    private XRayRemoveAction(final Builder builder) {
        // All state is set by the base constructor from the inherited builder fields.
        super(builder);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        // Objects of any other class, including XRayBaseAction subclasses that are not remove
        // actions, are rejected here before the inherited fields are compared.
        if (!(object instanceof XRayRemoveAction)) { return false; }
        
        final XRayRemoveAction that = (XRayRemoveAction) object;
        // With no fields of its own, equality rests wholly on the base class comparison.
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // Objects.hashCode wraps the single value in an array, so the result is 31 plus the base
        // hash rather than the base hash itself; a base hash of 10 gives 41.
        return Objects.hashCode(super.hashCode());
    }
    
    @Override
    public String toString() {
        // No fields are added to the helper, so the output is only the simple class name with
        // empty braces, XRayRemoveAction{}, and base field values are not shown.
        return MoreObjects.toStringHelper(this)
                .toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<XRayRemoveAction> {
        
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // One string parser is shared by the three string fields.
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        @Nonnull
        public XRayRemoveAction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The timer is ended in finally, so it closes even when parseInternal throws.
            final Object timer = proxy.beginTrace("XRayRemoveAction:ParseTree");
            
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        @Override
        @Nonnull
        public XRayRemoveAction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a trace name of its own, so stream parses are timed apart from tree parses.
            final Object timer = proxy.beginTrace("XRayRemoveAction:Parse");
            
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        @Nonnull
        private XRayRemoveAction parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayRemoveAction");
            final Builder builder = new Builder();
            
            // With no default case, unknown field names fall through the switch and are ignored.
            for (final Iterator<String> nameIter = jsonNode.fieldNames(); nameIter.hasNext();) {
                final String name = nameIter.next();
                final JsonNode subNode = jsonNode.get(name);

                try {
                    switch (name) {
                        case "parentTargetId":
                            builder.parentTargetId = subNode.isNull() ? null : this.mStringParser.parse(subNode);
                            break;
                            
                        case "type":
                            builder.type = subNode.isNull() ? null : this.mStringParser.parse(subNode);
                            break;
                            
                        case "targetId":
                            builder.targetId = subNode.isNull() ? null : this.mStringParser.parse(subNode);
                            break;
                            
                        case "version":
                            // version is a primitive int, so a JSON null is raised as a contract
                            // error; once the catch logs it, the builder's version is left
                            // unchanged.
                            if (subNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(subNode);
                            break;

                    }
                } catch (final JsonContractException e) {
                    // The failure is logged and the loop goes on to the next name, so one bad
                    // field does not stop the rest from being read.
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XRayRemoveAction so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            
            // These run only after every field has been read, so all per-field failures are logged
            // first.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return builder.build();
        }
        
        @Nonnull
        private XRayRemoveAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the parser must sit on the object's START_OBJECT token before the loop
            // advances through its fields.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token; JsonValidator.isInsideObject(token = parser.nextToken());) {
                
                // Only FIELD_NAME tokens start a field; any other token inside the object is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String name = parser.getCurrentName();
                // Steps onto the value, so the VALUE_NULL checks and the string and int parsers
                // start at the value's token.
                token = parser.nextToken();

                try {
                    switch (name) {
                        case "parentTargetId":
                            builder.parentTargetId = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                            
                        case "type":
                            builder.type = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                            
                        case "targetId":
                            builder.targetId = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                            
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;

                        default:
                            // Skips the whole value of an unknown field, so the inner names of a
                            // nested object are not taken as this object's fields; a scalar value
                            // needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XRayRemoveAction so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            
            return builder.build();
        }
    }
    
    /**
     * Adds no fields; the parser sets everything through the inherited builder fields.
     */
    public static class Builder extends XRayBaseAction.Builder {

        public XRayRemoveAction build() {
            // Each call creates a new immutable action from the builder's current values.
            return new XRayRemoveAction(this);
        }
    }
}
