/*
 * Holds one optional license string read from JSON, through either a tree or a streaming parser.
 * Each public parse method brackets a private parseInternal with a trace, and parseInternal fills
 * a fresh Builder from the object's fields before calling build. Only the field named license is
 * read and other names are ignored. An explicit null leaves it absent, and a value that fails its
 * parser is reported and left absent. No field is required, so an empty object yields a resource
 * whose license is absent.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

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
 * A Widevine license, base64 encoded.
 */
public class WidevineLicenseResource {
    /**
     * Absent when the JSON had no license, had null, or had a value that failed to parse. The
     * object does not record which of these happened.
     */
    public final Optional<String> license;

    private WidevineLicenseResource(@Nonnull final Builder builder) {
        license = Optional.fromNullable(builder.license);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WidevineLicenseResource)) {
            return false;
        }
        final WidevineLicenseResource other = (WidevineLicenseResource) obj;
        // Equal exactly when the license Optionals are equal, so two resources without a license
        // are equal.
        return Objects.equal(license, other.license);
    }

    @Override
    public int hashCode() {
        // Single-argument Objects.hashCode gives 31 plus the Optional's hash, matching what equals
        // compares.
        return Objects.hashCode(license);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("license", license)
            .toString();
    }

    /**
     * JSON parser for {@link WidevineLicenseResource}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseResource> {
        private final SimpleParsers.StringParser mlicenseParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // License values are read by the shared StringParser singleton.
            mlicenseParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public WidevineLicenseResource parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label marks tree input, and endTrace in finally closes the trace even if
            // parseInternal throws.
            final Object trace = proxy.beginTrace("WidevineLicenseResource:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public WidevineLicenseResource parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("WidevineLicenseResource:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private WidevineLicenseResource parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Input that is not an object fails before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "WidevineLicenseResource");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "license":
                            // An explicit null leaves license null, which build turns into
                            // Optional.absent().
                            builder.license = value.isNull() ? null : mlicenseParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the failure and lets the loop continue. Since no field is required,
                    // the resource is still built with license absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // There is no required-field check, so build succeeds even when license never
            // appeared.
            return builder.build();
        }

        @Nonnull
        private WidevineLicenseResource parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on the object's opening token; otherwise this fails
            // before a builder is made.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value, so both the null test and mlicenseParser work on the
                // value token instead of the name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "license":
                            builder.license = isNull ? null : mlicenseParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown value together with any nested content, so the loop
                            // resumes at the next field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the parser still sits on the start of a failed object or array value,
                    // this skips to its end so its inner tokens are not read as fields of this
                    // object. On a scalar it does nothing.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link WidevineLicenseResource}.
     */
    public static class Builder {
        public String license;

        @Nonnull
        public WidevineLicenseResource build() {
            // Builds from whatever license holds at this moment, and a null license becomes
            // absent.
            return new WidevineLicenseResource(this);
        }
    }
}
