/*
 * Describes a failover target as two optional strings, a mode and a URL set id, parsed from a JSON
 * object by either a JsonNode tree walk or a streaming JsonParser walk. Both paths write
 * recognised fields into a mutable Builder, skip or ignore other fields, and then build an
 * immutable Failover in which a missing, null or unparsable field is Optional.absent(). A contract
 * error on one field is caught and reported, so the rest of the object still parses. Each public
 * parse runs inside a named ServiceTypesProxy trace whose end is in a finally block.
 */
package com.amazon.urlvending;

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
 * Where to fail over to from a URL set, and how.
 */
public class Failover {
    /**
     * Absent when the JSON had no such field, had null, or had a value the string parser rejected.
     */
    public final Optional<String> mode;
    public final Optional<String> urlSetId;

    /**
     * Wrapping with Optional.fromNullable means a Failover never holds a null field; an unset
     * builder field gives absent.
     */
    private Failover(@Nonnull final Builder builder) {
        mode = Optional.fromNullable(builder.mode);
        urlSetId = Optional.fromNullable(builder.urlSetId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Failover)) {
            return false;
        }
        final Failover other = (Failover) obj;
        // Optionals are compared by content, so {"mode":"m"} and {"mode":"m","urlSetId":null}
        // parse to equal objects, both with urlSetId absent.
        return Objects.equal(mode, other.mode)
            && Objects.equal(urlSetId, other.urlSetId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hashCode(mode, urlSetId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("mode", mode)
            .add("urlSetId", urlSetId)
            .toString();
    }

    /**
     * JSON parser for {@link Failover}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Failover> {
        /**
         * Both are set to the one shared StringParser.INSTANCE in the constructor.
         */
        private final SimpleParsers.StringParser mmodeParser;
        private final SimpleParsers.StringParser murlSetIdParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mmodeParser = SimpleParsers.StringParser.INSTANCE;
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Failover parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Failover:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Failover parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Failover:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Failover parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Failover");
            final Builder builder = new Builder();
            // Iterates the node's field names; names other than mode and urlSetId reach the
            // default branch and leave the builder unchanged.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "mode":
                            // A JSON null is stored as null without calling the parser, and build
                            // later turns it into absent.
                            builder.mode = value.isNull() ? null : mmodeParser.parse(value);
                            break;
                        case "urlSetId":
                            builder.urlSetId = value.isNull() ? null : murlSetIdParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reporting instead of rethrowing lets the loop continue with the next field,
                    // leaving the failed field as it was before, normally null.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Failover parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Begins on the token after START_OBJECT and stops once the token is no longer inside
            // this object; non-field-name tokens are skipped.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Reading the next token here moves the parser onto the value, which both the null
                // check and the field parsers rely on; for example "mode": null sets isNull and
                // stores null.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "mode":
                            builder.mode = isNull ? null : mmodeParser.parse(parser);
                            break;
                        case "urlSetId":
                            builder.urlSetId = isNull ? null : murlSetIdParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field's value so an object or array under it is not
                            // walked as fields of this Failover; a scalar needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips whatever nested content the failed value still has, so the following
                    // nextToken lands on the next field name or the end of the object.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Failover}.
     */
    public static class Builder {
        /**
         * Both builder fields start null and are read once by build; a field never set ends up
         * absent.
         */
        public String mode;
        public String urlSetId;

        @Nonnull
        public Failover build() {
            // Each call makes a new Failover from the builder's current values, so the builder can
            // be changed and built again.
            return new Failover(this);
        }
    }
}
