/*
 * Holds a collections-preview response, with a required Collections value and an optional map from
 * DebugType to lists of DebugAttribute, and parses it from JSON. Parser accepts either a Jackson
 * tree node or a streaming JsonParser. Each is wrapped in a ServiceTypesProxy trace that a finally
 * block always ends, and each delegates to a matching parseInternal. That method stages values in
 * a Builder, logs and skips any field whose nested parser throws JsonContractException, and checks
 * collections before calling build, whose constructor enforces the same requirement again with
 * NullPointerException.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetCollectionsPreviewResponse {
    @Nonnull
    public final Collections collections;
    @Nonnull
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    
    private GetCollectionsPreviewResponse(@Nonnull final Builder builder) {
        // A null collections fails here with NullPointerException. debugAttributes is wrapped so
        // an unset map reads as Optional.absent(), never as null.
        this.collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);        
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetCollectionsPreviewResponse)) {
            return false;
        }
        GetCollectionsPreviewResponse other = (GetCollectionsPreviewResponse) o;
        // Both fields must match. Optional.equal treats two absent debug maps as equal and
        // compares present maps by their entries.
        return Objects.equal(collections, other.collections)
                && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(collections, debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("collections", collections)
                .add("debugAttributes", debugAttributes)
                .toString();
    }
    
    /**
     * Public, unvalidated fields that parseInternal sets one key at a time. A builder can be
     * filled in any order, since all checks wait for build.
     */
    public static class Builder {
        @Nullable
        public Collections collections;
        @Nullable
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    
        public GetCollectionsPreviewResponse build() {
            return new GetCollectionsPreviewResponse(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetCollectionsPreviewResponse> {
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final Collections.Parser mCollectionsParser;
    
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested parser is assembled once in the constructor: enum keys from DebugType and
            // values as lists parsed by DebugAttribute.Parser with the same ObjectMapper. It is
            // then shared across calls.
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class),
                ListParser.newParser(
                    new DebugAttribute.Parser(objectMapper)
                )
            );
            mCollectionsParser = new Collections.Parser(objectMapper);
        }
        
        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Wrap the parsing with a trace for performance debugging
            final ServiceTypesProxy servicetypes = ServiceTypesProxy.getInstance();
            // This label marks the tree path. The streaming overload below uses ":Parse", so trace
            // output shows which input form was used.
            final Object getTraceId = servicetypes.beginTrace("GetCollectionsPreviewResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                servicetypes.endTrace(getTraceId);
            }
        }
    
        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {
            // Wrap the parsing with a trace for performance debugging
            final ServiceTypesProxy servicetypes = ServiceTypesProxy.getInstance();
            final Object parseTraceId = servicetypes.beginTrace("GetCollectionsPreviewResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicetypes.endTrace(parseTraceId);
            }
        }
        
        @Nonnull
        private GetCollectionsPreviewResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Anything other than a JSON object, such as an array or a bare string, is rejected
            // before the Builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetCollectionsPreviewResponse");
            Builder builder = new Builder();
            Iterator<String> keys = jsonNode.fieldNames();
    
            while (keys.hasNext()) {
                String key = keys.next();
                JsonNode valueNode = jsonNode.get(key);
                try {
                    switch (key) {
                    
                        case "collections":
                            // Checking isNull first keeps a JSON null out of the nested parser and
                            // leaves the field null. Unlisted keys match no case and are ignored.
                            builder.collections = valueNode.isNull() ? null : mCollectionsParser.parse(valueNode);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : mDebugAttributesParser.parse(valueNode);
                            break;
                        
                    }
                } catch (final JsonContractException e) {
                    // Logging instead of rethrowing lets the remaining keys still be read. A bad
                    // debugAttributes then only leaves the map absent, while a bad collections is
                    // left null for the check after the loop.
                    ServiceTypesProxy.getInstance().exception(e, key + " failed to parse when parsing GetCollectionsPreviewResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Placed after the loop because keys can come in any order. Collections counts as
            // missing only once every key has been seen.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            return builder.build();
        }
        
        @Nonnull
        private GetCollectionsPreviewResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException,
                JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Requires the stream to be positioned on the object's opening token on entry. A
            // caller that has not yet called nextToken will fail this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
    
            JsonToken jsonToken;
            // Reads one token per pass and ignores everything except field names. It ends when
            // JsonValidator says the token is outside the object, normally at its closing token.
            while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                if(jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String metadataField = jsonParser.getCurrentName();
                // Advances past the field name so the token checked for VALUE_NULL, and the one a
                // nested parser starts from, is the field's value.
                jsonParser.nextToken();
                JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (metadataField) {
                        
                        case "collections":
                            // A repeated collections key in the stream replaces the earlier
                            // result, and an explicit null after a good value resets the field to
                            // null.
                            builder.collections = currentToken == JsonToken.VALUE_NULL ? null : mCollectionsParser.parse(jsonParser);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jsonParser);
                            break;
                        
                        default:
                            // Consumes an unknown field's nested object or array so the next
                            // nextToken lands on the following field. For a scalar, this is a
                            // no-op.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same reporting as the tree path. The field keeps whatever the builder
                    // already held and the loop moves on to the next token.
                    ServiceTypesProxy.getInstance().exception(e, metadataField + " failed to parse when parsing GetCollectionsPreviewResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            return builder.build();
        }
        
    }
}
