/*
 * Holds one PlayReady license string read from the encodedLicenseResponse field of a JSON object.
 * The string is kept as encoded text and is not decoded here. The Parser reads it from a JSON tree
 * or a token stream, wraps each entry point in a service trace, and fills the Builder. build then
 * wraps the string in an Optional. Other field names are ignored, and a value that fails the
 * string parser is reported and left absent.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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
 * A PlayReady license, base64 encoded.
 */
public class PlayReadyLicense {
    /**
     * Absent when the field is missing, holds JSON null, or fails to parse as a string.
     */
    public final Optional<String> encodedLicenseResponse;

    private PlayReadyLicense(@Nonnull final Builder builder) {
        // fromNullable turns a null builder field into an absent Optional rather than throwing.
        encodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlayReadyLicense)) {
            return false;
        }
        final PlayReadyLicense other = (PlayReadyLicense) obj;
        // Two licenses are equal when their encoded strings are equal or both are absent.
        return Objects.equal(encodedLicenseResponse, other.encodedLicenseResponse);
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals compares.
        return Objects.hashCode(encodedLicenseResponse);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("encodedLicenseResponse", encodedLicenseResponse)
            .toString();
    }

    /**
     * JSON parser for {@link PlayReadyLicense}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<PlayReadyLicense> {
        private final SimpleParsers.StringParser mencodedLicenseResponseParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Uses the shared string parser instance, so the Parser holds no per-instance parsing
            // state.
            mencodedLicenseResponseParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public PlayReadyLicense parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes whether parsing returns or
            // throws.
            final Object trace = proxy.beginTrace("PlayReadyLicense:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlayReadyLicense parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PlayReadyLicense:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PlayReadyLicense parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object throws JsonContractException before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "PlayReadyLicense");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "encodedLicenseResponse":
                            // A JSON null skips the string parser and leaves the license absent.
                            // For example, {"encodedLicenseResponse":null} builds an instance with
                            // no license.
                            builder.encodedLicenseResponse = value.isNull() ? null : mencodedLicenseResponseParser.parse(value);
                            break;
                        // Any other field name is ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported, and the loop continues. The license stays as it
                    // was, which is null if it was not set earlier.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private PlayReadyLicense parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The stream must start on the object's START_OBJECT token, or the check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // The loop ends once the helper reports that the current token is outside this object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token. A null value is recorded as absent, and no parser is
                // called.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "encodedLicenseResponse":
                            builder.encodedLicenseResponse = isNull ? null : mencodedLicenseResponseParser.parse(parser);
                            break;
                        default:
                            // skipChildren passes over a nested object or array of an unknown
                            // field. For a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips the remainder of a failed nested value before reporting it, so the
                    // next step starts at this object's next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link PlayReadyLicense}.
     */
    public static class Builder {
        /**
         * Public mutable field set by the parsers. Null means absent.
         */
        public String encodedLicenseResponse;

        @Nonnull
        public PlayReadyLicense build() {
            return new PlayReadyLicense(this);
        }
    }
}
