/*
 * Holds two optional asset identifiers, gti and vcid, as an immutable value and reads that value
 * from JSON. Callers set the public fields of Builder and call build, which turns each null into
 * an absent Optional. Parser fills a Builder the same way from either a parsed JsonNode tree or a
 * streaming JsonParser, and wraps each entry point in a named trace. In both paths a missing key,
 * an explicit JSON null and a value the string parser rejects all leave the field absent, and
 * unknown keys are ignored. Input that is not an object, or an IOException, stops the parse.
 */
package com.amazon.atvsyeurlvendingservice;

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

/** 
 *
 * AssetAttributes</p>
 *
 * <pre>Attributes about an asset</pre>
 *
  */
public class AssetAttributes {

    /** 
     * Optional global title identifier of the title</p>
     */
     public final Optional<String> gti;
    /** 
     * Optional virtual content identifier of the title</p>
     */
     public final Optional<String> vcid;
    /**
     * A missing builder value and an explicit null both become the same absent Optional, so the
     * built object cannot tell a missing key from a JSON null.
     */
    private AssetAttributes(final Builder builder) {
        this.gti = Optional.fromNullable(builder.gti);
        this.vcid = Optional.fromNullable(builder.vcid);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AssetAttributes)) {
            return false;
        }
        final AssetAttributes other = (AssetAttributes) o;
        // Optionals compare by their contents, so two instances built from equal strings are
        // equal; hashCode uses the same two fields to stay consistent with this.
        return Objects.equal(this.gti, other.gti)
                && Objects.equal(this.vcid, other.vcid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.gti,
                this.vcid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("gti", this.gti)
                .add("vcid", this.vcid)
                .toString();
    }

     /** 
     * Builder for AssetAttributes
     */
    public static class Builder {
        /**
         * Public and mutable so the parser can assign them directly; null here means absent after
         * build.
         */
        public String gti;
        public String vcid;

         /** 
         * Create AssetAttributes
         * @return the newly built AssetAttributes
         */
        public AssetAttributes build() {
            // Reads the builder's fields at call time, so the builder can be changed and reused
            // without affecting objects already built.
            return new AssetAttributes(this);
        }

    }
     public static class Parser extends JacksonJsonParserBase<AssetAttributes> {

        /**
         * One string parser serves every known field; a value it rejects raises
         * JsonContractException, which both parse loops catch one field at a time.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public AssetAttributes parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Tree entry point: opens a trace, delegates, and closes the trace in finally so it
            // ends even when parsing throws.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("AssetAttributes:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AssetAttributes parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming entry point, traced the same way under its own name so the two paths can
            // be told apart.
            final ServiceTypesProxy proxy
                                       = ServiceTypesProxy.getInstance();
            final Object trace
                    = proxy.beginTrace("AssetAttributes:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AssetAttributes parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Checks the node before any field is read, so an array or scalar input fails as a
            // whole instead of yielding an empty result.
            JsonParsingUtils.throwIfNotObject(node, "AssetAttributes");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode child = node.get(field);
                try {
                    switch(field) {
                    case "gti":
                            // A JSON null never reaches the string parser, so {"gti":null} gives
                            // an absent gti with no error.
                            builder.gti =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                    case "vcid":
                            builder.vcid =  child.isNull() ?
                                    null : stringParser.parse(child);
                            break;
                        default:
                        // Unrecognized, ignore
                            break;
                    }
                } catch (JsonContractException exception) {
                    // The failing field stays null and the loop goes on; if gti's value is
                    // rejected, {"gti":…,"vcid":"v"} still yields vcid present.
                    ServiceTypesProxy.getInstance().exception(exception, field + " failed to parse when parsing AssetAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AssetAttributes parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The caller must leave the parser on the object's START_OBJECT token, and the check
            // just below enforces this.
            final Builder builder = new Builder();
            // each json object bout to start here!
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass moves one token forward; the loop stops once the token is no longer inside
            // the object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Handle next value on the current token
                final JsonToken fieldToken = parser.getCurrentToken();
                if (fieldToken != JsonToken.FIELD_NAME) {
                    // only field names are handled here, skip anything else
                    continue;
                }

                final String fieldName = parser.getCurrentName();

                // parser will currently be on the field name, move to the actual value
                parser.nextToken();
                // value can now be either START_OBJECT, START_ARRAY, OR for strings, ints, long etc., the value itself.
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                            case "gti":
                            // Assignment overwrites, so a key repeated in the stream keeps its
                            // last successfully parsed value.
                            builder.gti = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            case "vcid":
                            builder.vcid = valueToken == JsonToken.VALUE_NULL ?
                                    null : stringParser.parse(parser);
                            break;
                            default:
                                // For an unknown key, skipChildren jumps past a nested object or
                                // array so the next nextToken lands on the following field; on a
                                // scalar value it leaves the parser where it is.
                                parser.skipChildren();
                                break;
                        }
                }
                catch (JsonContractException exception) {
                     // Skips any nested structure under the failing value before reporting, so the
                     // loop stays aligned on the next field name.
                     parser.skipChildren();
                     ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing AssetAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
             }
            return builder.build();
        }
    }
}
