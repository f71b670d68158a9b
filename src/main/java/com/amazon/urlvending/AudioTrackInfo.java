/*
 * Builds an AudioTrackInfo, which holds one optional trackGroupId, from a JSON object given as a
 * Jackson tree or a streaming parser. It follows the same Builder pattern as Asset: each parse
 * path fills a fresh Builder, reports a field that fails to parse and keeps going, and build wraps
 * the value with Optional.fromNullable.
 */
package com.amazon.urlvending;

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

public class AudioTrackInfo {
    /**
     * Absent when the key is missing, null or failed to parse; these three cases cannot be told
     * apart afterward.
     */
    public final Optional<String> trackGroupId;

    private AudioTrackInfo(@Nonnull final Builder builder) {
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AudioTrackInfo)) {
            return false;
        }

        AudioTrackInfo other = (AudioTrackInfo) obj;
        // The only field decides equality; two instances with absent trackGroupId are equal.
        return (
            Objects.equal(trackGroupId, other.trackGroupId)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            trackGroupId
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("trackGroupId", trackGroupId)
            .toString();
    }

    /**
     * Its only field is the shared string parser; each parse creates its own Builder.
     */
    public static class Parser extends JacksonJsonParserBase<AudioTrackInfo> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public AudioTrackInfo parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it is closed even when parsing throws.
            final Object traceToken = proxy.beginTrace("AudioTrackInfo:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public AudioTrackInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("AudioTrackInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private AudioTrackInfo parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // A non-object node is rejected here, outside the per-field try, so this failure
            // reaches the caller.
            JsonParsingUtils.throwIfNotObject(json, "AudioTrackInfo");

            final AudioTrackInfo.Builder builder = new AudioTrackInfo.Builder();

            // Any key other than trackGroupId matches no case and is ignored.
            for (final Iterator<String> iter = json.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode value = json.get(fieldName);

                try {
                    switch (fieldName) {
                    case "trackGroupId":
                        // A JSON null sets the field to null without calling the string parser, so
                        // {"trackGroupId": null} yields an absent Optional.
                        builder.trackGroupId = value.isNull() ? null : 
                            mStringParser.parse(value);
                            
                        break;
                    }
                } catch (JsonContractException ex) {
                    // The failure is reported and not rethrown, so the field stays null and build
                    // still returns an instance.
                    ServiceTypesProxy.getInstance().exception(ex, (fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            return builder.build();
        }
        
        @Nonnull
        private AudioTrackInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final AudioTrackInfo.Builder builder = new AudioTrackInfo.Builder();

            // The caller must have already positioned the parser on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key onto its value so the string parser starts on the value
                    // token.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "trackGroupId":
                            builder.trackGroupId = value == JsonToken.VALUE_NULL ? null : 
                                mStringParser.parse(parser);
                                
                            break;
                        default:
                            // Consumes an unknown key's nested object or array whole, so its inner
                            // keys are not mistaken for trackGroupId and its closing token does
                            // not end the loop early.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.getInstance().exception(ex, (fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }

            return builder.build();
        }
    }

    /**
     * A public field left null becomes absent in the built instance.
     */
    public static class Builder {
        public String trackGroupId;

        /**
         * Each call returns a new instance built from the builder's current value.
         */
        public AudioTrackInfo build() {
            return new AudioTrackInfo(this);
        }
    }
}
