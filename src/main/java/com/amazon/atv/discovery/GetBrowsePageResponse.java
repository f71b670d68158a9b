/*
 * Holds a browse-page response, with a required BrowsePage and an optional map from DebugType to
 * lists of DebugAttribute, and builds it from JSON. The nested Parser reads either a Jackson tree
 * or a token stream and fills a Builder one field at a time. It then calls build, whose private
 * constructor rejects a null browsePage and wraps debugAttributes in Optional. Each public parse
 * method opens a ServiceTypesProxy trace and closes it in a finally block, so the trace ends even
 * when parsing throws. A contract error in a single field is logged and skipped, so the required
 * browsePage check after the loop decides whether a response comes back.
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

public class GetBrowsePageResponse {
    @Nonnull
    public final BrowsePage browsePage;
    @Nonnull
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    
    private GetBrowsePageResponse(@Nonnull final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message when the
        // builder never got a browsePage. A null debugAttributes becomes Optional.absent(), so the
        // field itself is never null.
        this.browsePage = Preconditions.checkNotNull(builder.browsePage, "Unexpected null field: browsePage");
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);        
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetBrowsePageResponse)) {
            return false;
        }
        GetBrowsePageResponse other = (GetBrowsePageResponse) o;
        // An absent debug map equals only another absent map, so a response parsed from a JSON
        // null and one with the key missing compare equal.
        return Objects.equal(browsePage, other.browsePage)
                && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(browsePage, debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("browsePage", browsePage)
                .add("debugAttributes", debugAttributes)
                .toString();
    }
    
    /**
     * A mutable staging object with public fields. Nothing is checked until build, and each build
     * call makes a new response from the fields as they stand at that moment.
     */
    public static class Builder {
        @Nullable
        public BrowsePage browsePage;
        @Nullable
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    
        public GetBrowsePageResponse build() {
            return new GetBrowsePageResponse(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetBrowsePageResponse> {
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final BrowsePage.Parser mBrowsePageParser;
    
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Composed once per Parser from an enum key parser and a DebugAttribute list parser,
            // then reused by every parse call on this instance.
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class),
                ListParser.newParser(
                    new DebugAttribute.Parser(objectMapper)
                )
            );
            mBrowsePageParser = new BrowsePage.Parser(objectMapper);
        }
        
        @Override
        @Nonnull
        public GetBrowsePageResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Wrap the parsing with a trace for performance debugging
            final ServiceTypesProxy servicetypes = ServiceTypesProxy.getInstance();
            // The label differs from the streaming overload's ("ParseTree" against "Parse"), so
            // the two input paths can be told apart in trace output.
            final Object getTraceId = servicetypes.beginTrace("GetBrowsePageResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                servicetypes.endTrace(getTraceId);
            }
        }
    
        @Override
        @Nonnull
        public GetBrowsePageResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {
            // Wrap the parsing with a trace for performance debugging
            final ServiceTypesProxy servicetypes = ServiceTypesProxy.getInstance();
            final Object parseTraceId = servicetypes.beginTrace("GetBrowsePageResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicetypes.endTrace(parseTraceId);
            }
        }
        
        @Nonnull
        private GetBrowsePageResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The top-level value must be a JSON object, and this check runs before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetBrowsePageResponse");
            Builder builder = new Builder();
            Iterator<String> keys = jsonNode.fieldNames();
    
            while (keys.hasNext()) {
                String key = keys.next();
                JsonNode valueNode = jsonNode.get(key);
                try {
                    switch (key) {
                    
                        case "browsePage":
                            // A JSON null leaves the field null without calling the nested parser.
                            // Keys other than these two fall through the switch with no effect.
                            builder.browsePage = valueNode.isNull() ? null : mBrowsePageParser.parse(valueNode);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : mDebugAttributesParser.parse(valueNode);
                            break;
                        
                    }
                } catch (final JsonContractException e) {
                    // The failing field keeps its earlier value, which is null unless an earlier
                    // key set it, and the loop goes on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, key + " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the whole loop, so a browsePage that was absent, null or failed to parse
            // reaches JsonParsingUtils here, before the constructor's own NullPointerException
            // check.
            JsonParsingUtils.checkNotNull(builder.browsePage, this, "browsePage");
            return builder.build();
        }
        
        @Nonnull
        private GetBrowsePageResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException,
                JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must already have moved the stream onto the object's opening token.
            // Reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
    
            JsonToken jsonToken;
            // Each pass advances one token and skips anything that is not a field name. The loop
            // stops once JsonValidator reports the token is no longer inside this object.
            while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                if(jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String metadataField = jsonParser.getCurrentName();
                // Steps from the field name onto its value, so the nested parsers and skipChildren
                // start at the value's first token.
                jsonParser.nextToken();
                JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (metadataField) {
                        
                        case "browsePage":
                            // If a key repeats in the stream, the later value overwrites the
                            // earlier one, and a later explicit null clears it.
                            builder.browsePage = currentToken == JsonToken.VALUE_NULL ? null : mBrowsePageParser.parse(jsonParser);
                            break;
                        
                        case "debugAttributes":
                            builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jsonParser);
                            break;
                        
                        default:
                            // For an unknown key, this skips a whole nested object or array. A
                            // scalar value is a single token, so skipChildren leaves the stream
                            // where it is.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, metadataField + " failed to parse when parsing GetBrowsePageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.browsePage, this, "browsePage");
            return builder.build();
        }
        
    }
}
