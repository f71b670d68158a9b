/*
 * Defines an immutable value of eight optional string fields, each held as a Guava Optional, with
 * none required. Builder holds the raw nullable strings, and build() wraps each one with
 * fromNullable. Parser fills a Builder from either a Jackson JsonNode tree or a streaming
 * JsonParser, using the same name-to-field mapping in both. A field that fails to parse is
 * reported and left unset, and parsing continues. Since nothing is required, an empty JSON object
 * still builds a GeoInfo with every field absent.
 */
package com.amazon.atvplaybackoptimizationservice;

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

public class GeoInfo {
    public final Optional<String> asn;
    public final Optional<String> state;
    public final Optional<String> msa;
    public final Optional<String> region;
    public final Optional<String> zip;
    public final Optional<String> city;
    public final Optional<String> dma;
    public final Optional<String> country;
    
    /**
     * Every field is optional, so a null from the Builder becomes absent and this constructor
     * never throws on missing values.
     */
    private GeoInfo(final GeoInfo.Builder builder) {
        this.asn = Optional.fromNullable(builder.asn);
        this.state = Optional.fromNullable(builder.state);
        this.msa = Optional.fromNullable(builder.msa);
        this.region = Optional.fromNullable(builder.region);
        this.zip = Optional.fromNullable(builder.zip);
        this.city = Optional.fromNullable(builder.city);
        this.dma = Optional.fromNullable(builder.dma);
        this.country = Optional.fromNullable(builder.country);
    }
    
    /**
     * The eight fields are compared as Optionals: both absent, or both holding equal strings. A
     * missing key and an explicit JSON null therefore give equal objects.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GeoInfo)) {
            return false;
        }
        final GeoInfo that = (GeoInfo)obj;
        return Objects.equal(this.asn, that.asn) && Objects.equal(this.state, that.state) && Objects.equal(this.msa, that.msa) && Objects.equal(this.region, that.region) && Objects.equal(this.zip, that.zip) && Objects.equal(this.city, that.city) && Objects.equal(this.dma, that.dma) && Objects.equal(this.country, that.country);
    }
    
    /**
     * The hash uses the same eight fields as equals, which keeps equal objects hashing equally.
     * Any new field has to be added here, in equals and in toString together.
     */
    public int hashCode() {
        return Objects.hashCode(new Object[] { this.asn, this.state, this.msa, this.region, this.zip, this.city, this.dma, this.country });
    }
    
    public String toString() {
        return MoreObjects.toStringHelper(this).add("asn", this.asn).add("state", this.state).add("msa", this.msa).add("region", this.region).add("zip", this.zip).add("city", this.city).add("dma", this.dma).add("country", this.country).toString();
    }
    
    /**
     * A mutable holder with no validation. Each build() call creates a new GeoInfo from the
     * current field values, so the Builder can be reused.
     */
    public static class Builder
    {
        public String asn;
        public String state;
        public String msa;
        public String region;
        public String zip;
        public String city;
        public String dma;
        public String country;
        
        public GeoInfo build() {
            return new GeoInfo(this);
        }
    }
    
    /**
     * Both parse overloads wrap the matching parseInternal in a trace block labelled by input
     * form. All eight fields share the single StringParser instance.
     */
    public static class Parser extends JacksonJsonParserBase<GeoInfo>
    {
        private final SimpleParsers.StringParser stringParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.stringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * endTrace runs in finally, so the trace is closed even when parsing throws.
         */
        @Override
        @Nonnull
        public GeoInfo parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceBlock = stp.beginTrace("GeoInfo:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                stp.endTrace(traceBlock);
            }
        }
        
        @Override
        @Nonnull
        public GeoInfo parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceBlock = stp.beginTrace("GeoInfo:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                stp.endTrace(traceBlock);
            }
        }
        
        /**
         * Only a JSON object is accepted at the root. Each field name maps to one Builder field,
         * and a JSON null stores null, which becomes absent.
         */
        @Nonnull
        private GeoInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GeoInfo");
            final GeoInfo.Builder instance = new GeoInfo.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "asn": {
                            instance.asn = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "state": {
                            instance.state = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "msa": {
                            instance.msa = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "region": {
                            instance.region = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "zip": {
                            instance.zip = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "city": {
                            instance.city = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "dma": {
                            instance.dma = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        case "country": {
                            instance.country = fieldNode.isNull() ? null : this.stringParser.parse(fieldNode);
                            continue;
                        }
                        // Unknown names are ignored, and no skipping is needed because the tree is
                        // already materialised.
                        default: {
                            continue;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // There is no required-field check before building, so input like {"zip":null} yields
            // a GeoInfo with all eight fields absent.
            return instance.build();
        }
        
        /**
         * The parser must already sit on START_OBJECT, and checkEqual validates that. The loop
         * then reads tokens until isInsideObject says the object is finished.
         */
        @Nonnull
        private GeoInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GeoInfo.Builder instance = new GeoInfo.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (true) {
                token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Tokens that are not field names are skipped, so each pass handles one name and
                // its value.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Moves to the value token so the null test and stringParser.parse both see the
                // value, not the name. With a repeated key, the later value overwrites the earlier
                // one, including with null.
                token = parser.nextToken();
                try {
                    switch (currentFieldName) {
                        case "asn": {
                            instance.asn = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "state": {
                            instance.state = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "msa": {
                            instance.msa = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "region": {
                            instance.region = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "zip": {
                            instance.zip = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "city": {
                            instance.city = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "dma": {
                            instance.dma = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        case "country": {
                            instance.country = (token == JsonToken.VALUE_NULL) ? null : this.stringParser.parse(parser);
                            continue;
                        }
                        // skipChildren consumes a nested object or array under an unknown name, so
                        // the next nextToken reaches the following field name. Scalar values need
                        // no skipping.
                        default: {
                            parser.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Whatever fields were read are built as they stand, with no required checks.
            return instance.build();
        }
    }
}
