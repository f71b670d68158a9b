/*
 * Holds one optional marketplace id read from a JSON object and builds it into an immutable value.
 * Parser offers two entry points: one for a Jackson tree and one for a streaming JsonParser. Each
 * is traced through ServiceTypesProxy and feeds a Builder whose null marketplaceId becomes an
 * absent Optional. Parse failures on the field are logged instead of thrown, so an object with a
 * malformed or null marketplaceId still yields a value with the id absent.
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

public class UnsupportedMarketplaceException {
    private UnsupportedMarketplaceException(final Builder builder) {
        // fromNullable keeps the public field non-null: a null builder value becomes
        // Optional.absent().
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
    }
    public final Optional<String> marketplaceId;
    /**
     * Filled by the parsers; marketplaceId stays null when the key is missing, null in JSON, or
     * fails to parse.
     */
    public static class Builder {
        public String marketplaceId;
        public Builder() {
            
        }
        public UnsupportedMarketplaceException build() {
            return new UnsupportedMarketplaceException(this);
        }
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UnsupportedMarketplaceException)) {
            return false;
        }
        final UnsupportedMarketplaceException impl = (UnsupportedMarketplaceException) other;
        // Two values with an absent id are equal; otherwise the wrapped strings are compared.
        return 
            Objects.equal(marketplaceId, impl.marketplaceId);
    }
    @Override
    public int hashCode() {
        // Hashes the same Optional that equals compares, so the two stay consistent.
        return 
            Objects.hashCode(marketplaceId);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("marketplaceId", marketplaceId)
            .toString();
    }
    public static class Parser extends JacksonJsonParserBase<UnsupportedMarketplaceException> {
        /**
         * The shared StringParser.INSTANCE reads the JSON value as a string for the marketplaceId
         * key.
         */
        private final SimpleParsers.StringParser marketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        @Nonnull
        @Override
        public UnsupportedMarketplaceException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace is in finally, so each beginTrace is matched even when parseInternal
            // throws.
            final Object traceHandle = proxy.beginTrace("UnsupportedMarketplaceException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public UnsupportedMarketplaceException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("UnsupportedMarketplaceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    
        @Nonnull
        private UnsupportedMarketplaceException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Fails before iterating when the tree is not an object, for example a bare string or
            // array.
            JsonParsingUtils.throwIfNotObject(json, "UnsupportedMarketplaceException");
            final Builder builder = new Builder();
            final Iterator<String> fieldsItr = json.fieldNames();
            while (fieldsItr.hasNext()) {
                final String fieldName = fieldsItr.next();
                final JsonNode node = json.get(fieldName);
                try {
                    // Only "marketplaceId" is acted on; other keys match no case and are skipped.
                    // A JSON null sets the builder field to null, giving an absent id:
                    // {"marketplaceId": null, "other": 1} yields marketplaceId absent.
                    switch(fieldName) {
    
                        case "marketplaceId":
                            builder.marketplaceId = node.isNull() ? null : marketplaceIdParser.parse(node);
                            break;
    
                    }
                } catch (final JsonContractException ex) {
                    // The contract error is logged and parsing continues; marketplaceId keeps
                    // whatever it held before, which is null unless an earlier pass set it.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing UnsupportedMarketplaceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    
        @Nonnull
        private UnsupportedMarketplaceException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
    
            // Requires the current token to be START_OBJECT before reading; a caller must position
            // the parser there first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
    
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                switch(token) {
    
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Steps onto the value token, so the VALUE_NULL test and the parse or skip
                        // below act on the value, not on the name.
                        parser.nextToken();
                        final JsonToken next = parser.getCurrentToken();
                        try {
                            switch(fieldName) {
    
                                case "marketplaceId":
                                    // A repeated marketplaceId key overwrites the earlier value;
                                    // if the later one fails to parse, the earlier value is kept.
                                    builder.marketplaceId = next == JsonToken.VALUE_NULL ? null : marketplaceIdParser.parse(parser);
                                    break;
 
                                default:
                                    // Unknown keys are passed over; skipChildren jumps past a
                                    // nested object or array so its inner tokens are not mistaken
                                    // for this object's fields.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException ex) {
                            ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing UnsupportedMarketplaceException so we may drop this from the response (if field was required). Will try to continue parsing.");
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
