/*
 * Holds an optional ad reporting agency name and an optional URL string, and reads both from a
 * JSON object. The nested Parser fills a Builder one key at a time, using the shared string parser
 * for each value. build() passes the Builder to the private constructor, which wraps each string
 * in an Optional that is absent when the string is null. There are two parse entry points, one for
 * a JsonNode tree and one for a JsonParser stream. Each opens a trace, runs the matching
 * parseInternal and closes the trace in a finally block.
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
 * An ad reporting agency's ping URL to call when the title plays.
 */
public class AuditPing {
    /**
     * Absent when the key was missing, was null in the JSON, or was rejected by the string parser.
     */
    public final Optional<String> adReportingAgency;
    public final Optional<String> url;

    private AuditPing(@Nonnull final Builder builder) {
        adReportingAgency = Optional.fromNullable(builder.adReportingAgency);
        url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuditPing)) {
            return false;
        }
        final AuditPing other = (AuditPing) obj;
        // equals and hashCode both use exactly these two fields, which keeps them consistent for
        // use in sets or as map keys.
        return Objects.equal(adReportingAgency, other.adReportingAgency)
            && Objects.equal(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(adReportingAgency, url);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("adReportingAgency", adReportingAgency)
            .add("url", url)
            .toString();
    }

    /**
     * JSON parser for {@link AuditPing}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AuditPing> {
        private final SimpleParsers.StringParser madReportingAgencyParser;
        private final SimpleParsers.StringParser murlParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Both keys share the StringParser singleton, so this Parser keeps no per-field state
            // of its own.
            madReportingAgencyParser = SimpleParsers.StringParser.INSTANCE;
            murlParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AuditPing parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AuditPing:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AuditPing parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The Parse name, beside ParseTree in the other overload, shows which input path
            // produced a trace.
            final Object trace = proxy.beginTrace("AuditPing:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AuditPing parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails fast on a non-object node. This call is outside the per-field try, so its
            // failure is not reported and skipped but thrown to the caller.
            JsonParsingUtils.throwIfNotObject(node, "AuditPing");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "adReportingAgency":
                            // For {"adReportingAgency": null, "url": "x"}, the agency stays null
                            // and only url goes through the string parser. The result has an
                            // absent adReportingAgency and url of "x".
                            builder.adReportingAgency = value.isNull() ? null : madReportingAgencyParser.parse(value);
                            break;
                        case "url":
                            builder.url = value.isNull() ? null : murlParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Catching per key means a failed url does not discard an adReportingAgency
                    // parsed before or after it.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AuditPing parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on START_OBJECT. This method reads the fields that
            // follow and does not consume the opening token itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    // Any token that is not a field name is passed over, so the switch sees only
                    // key names.
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value and tests for null at the same time. The string parsers
                // and skipChildren below all expect the parser on the value token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "adReportingAgency":
                            builder.adReportingAgency = isNull ? null : madReportingAgencyParser.parse(parser);
                            break;
                        case "url":
                            builder.url = isNull ? null : murlParser.parse(parser);
                            break;
                        default:
                            // For {"extra": [1, 2], "url": "x"}, the extra value is START_ARRAY
                            // and skipChildren jumps to its END_ARRAY. The next nextToken then
                            // returns the url name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Moves past a structured value that failed on its first token. On a scalar it
                    // does nothing, and the loop reads the next token.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AuditPing}.
     */
    public static class Builder {
        /**
         * Null means absent, and a later assignment to either field only affects objects built
         * afterwards.
         */
        public String adReportingAgency;
        public String url;

        @Nonnull
        public AuditPing build() {
            return new AuditPing(this);
        }
    }
}
