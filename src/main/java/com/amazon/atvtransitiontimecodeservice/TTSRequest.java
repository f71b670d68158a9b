/*
 * Holds a request's encrypted marketplace id and vcid as optional strings, and reads them from
 * JSON. Callers or the Parser fill the mutable Builder's plain String fields; build then copies
 * them into this immutable class, turning null into an absent Optional. The Parser supports a
 * JsonNode tree and a streaming JsonParser, each wrapped in a trace. Unknown keys are ignored,
 * JSON nulls leave a field absent, and a key that breaks its contract is logged and skipped.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class TTSRequest {
    /**
     * Absent when the key was missing, null in the JSON, or failed to parse; the field itself is
     * never null.
     */
    public final Optional<String> encryptedMarketplaceId;
    public final Optional<String> vcid;

    private TTSRequest(Builder builder) {
        // fromNullable maps a null builder field to Optional.absent(), so a missing key and an
        // explicit JSON null give the same result.
        this.encryptedMarketplaceId = Optional.fromNullable(builder.encryptedMarketplaceId);
        this.vcid = Optional.fromNullable(builder.vcid);
    }

    @Override
    @SuppressWarnings({ "checkstyle:EqualsHashCode", "checkstyle:NeedBraces" })
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof TTSRequest)) return false;
        final TTSRequest o = (TTSRequest)other;
        // Compares the Optionals themselves, so absent equals absent and present values compare by
        // their strings.
        return Objects.equal(encryptedMarketplaceId, o.encryptedMarketplaceId)
                && Objects.equal(vcid, o.vcid);
    }

    @Override
    public int hashCode() {
        // Derived from the same two fields as equals, so equal requests hash alike.
        return Objects.hashCode(encryptedMarketplaceId, vcid);
    }

    @Override
    public String toString() {
        // Prints each field as Guava's Optional renders it, e.g. Optional.of(abc) when set or
        // Optional.absent() when not.
        return MoreObjects.toStringHelper(this)
                .add("encryptedMarketplaceId", encryptedMarketplaceId)
                .add("vcid", vcid)
                .toString();
    }

    /**
     * Fields are public and mutable; build may be called repeatedly, and each call snapshots their
     * current values into a new TTSRequest.
     */
    public static class Builder {
        public String encryptedMarketplaceId;
        public String vcid;

        public TTSRequest build() {
            return new TTSRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TTSRequest> {
        /**
         * Both field parsers point at the one StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mencryptedMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mvcidParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        @Override
        public TTSRequest parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSRequest:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TTSRequest parse (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TTSRequest parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Rejects non-object nodes before any field is read, with the failure labelled as
            // TTSRequest.
            JsonParsingUtils.throwIfNotObject(json, "TTSRequest");
            final TTSRequest.Builder builder = new TTSRequest.Builder();
            for(final Iterator<String> fieldNames = json.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    // Keys are matched exactly and case-sensitively; "VCID", for instance, falls
                    // through and is ignored.
                    switch (fieldName) {
                        case "encryptedMarketplaceId":
                            builder.encryptedMarketplaceId = (field.isNull() ? null : mencryptedMarketplaceIdParser.parse(field));
                            break;
                        case "vcid":
                            builder.vcid = (field.isNull() ? null : mvcidParser.parse(field));
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failing key and goes on, so one bad value leaves only that field
                    // absent; IOException still propagates.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TTSRequest so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TTSRequest parseInternal (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new TTSRequest.Builder();
            // The stream must already sit on START_OBJECT; a parser positioned elsewhere fails
            // here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String name = jsonParser.getCurrentName();
                    // Steps from the field name to its value; the token type read next decides
                    // between null and parsing.
                    jsonParser.nextToken();
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    try {
                        switch (name) {
                            case "encryptedMarketplaceId":
                                builder.encryptedMarketplaceId = (nextToken == JsonToken.VALUE_NULL ? null : mencryptedMarketplaceIdParser.parse(jsonParser));
                                break;
                            case "vcid":
                                // If a key repeats, each occurrence overwrites the builder field,
                                // so the last one read wins.
                                builder.vcid = (nextToken == JsonToken.VALUE_NULL ? null : mvcidParser.parse(jsonParser));
                                break;
                            default:
                                // Skips an unknown object or array value in full, so parsing
                                // resumes at the next field name.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.getInstance().exception(e, name +
                                " failed to parse when parsing TTSRequest so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }
}
