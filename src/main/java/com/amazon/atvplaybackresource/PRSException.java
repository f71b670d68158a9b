/*
 * Parses an error object from the playback resources service into an error code and a message.
 * When the code is the not-owned value, it returns the subclass PRSOwnershipException instead.
 * Both Parser entry points, tree and streaming, wrap a private parseInternal in a service trace.
 * Each parseInternal fills a mutable Builder field by field and then picks the result type.
 * toOwnershipException copies that Builder into the subclass builder, so both result types carry
 * the same parsed values. Unknown fields are ignored, and a field whose value fails to parse is
 * reported and left absent.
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
 * Error of the playback resources service, for the whole call or for one resource: its code and message. A code of PRS.NoRights.NotOwned is read as a {@link PRSOwnershipException}.
 */
public class PRSException {
    /**
     * Absent when the JSON lacked the field, held null for it, or gave a value that failed to
     * parse.
     */
    public final Optional<String> errorCode;
    public final Optional<String> message;

    /**
     * This constructor is protected so that PRSOwnershipException can build through it. Null
     * builder fields become absent Optionals.
     */
    protected PRSException(@Nonnull final Builder builder) {
        errorCode = Optional.fromNullable(builder.errorCode);
        message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PRSException)) {
            return false;
        }
        final PRSException other = (PRSException) obj;
        // Compares both Optionals by content, so two errors with the same code and message are
        // equal.
        return Objects.equal(errorCode, other.errorCode)
            && Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        return Objects.hashCode(errorCode, message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("errorCode", errorCode)
            .add("message", message)
            .toString();
    }

    /**
     * JSON parser for {@link PRSException}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<PRSException> {
        private final SimpleParsers.StringParser merrorCodeParser;
        private final SimpleParsers.StringParser mmessageParser;

        /**
         * The error code the service gives when the customer does not own the title.
         */
        private static final String NOT_OWNED_ERROR_CODE = "PRS.NoRights.NotOwned";

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            merrorCodeParser = SimpleParsers.StringParser.INSTANCE;
            mmessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public PRSException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("PRSException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PRSException parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PRSException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object throws JsonContractException before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "PRSException");
            final Builder builder = new Builder();
            // Visits each field name of the object node once and looks up its value by that name.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "errorCode":
                            // A JSON null stores null without calling the string parser. For
                            // example, {"errorCode":null} leaves errorCode absent.
                            builder.errorCode = value.isNull() ? null : merrorCodeParser.parse(value);
                            break;
                        case "message":
                            builder.message = value.isNull() ? null : mmessageParser.parse(value);
                            break;
                        // Unknown field names are ignored and do not fail the object.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PRSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"errorCode":"PRS.NoRights.NotOwned","message":"m"} yields a
            // PRSOwnershipException with both values. Any other code, or none, yields a plain
            // PRSException. Calling equals on the constant handles a null code.
            return NOT_OWNED_ERROR_CODE.equals(builder.errorCode) ? toOwnershipException(builder) : builder.build();
        }

        @Nonnull
        private PRSException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The streaming parser must be positioned on the object's START_OBJECT token, or the
            // check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Each step advances one token. The loop ends once the helper reports that the token
            // is no longer inside this object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves the parser onto the field's value, so the value parsers and skipChildren
                // start on that token. A JSON null is read as absent.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "errorCode":
                            builder.errorCode = isNull ? null : merrorCodeParser.parse(parser);
                            break;
                        case "message":
                            builder.message = isNull ? null : mmessageParser.parse(parser);
                            break;
                        default:
                            // skipChildren jumps over the nested object or array of an unknown
                            // field, so its inner names are not read as this object's fields. For
                            // a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips the rest of a failed nested value before reporting it, so the loop
                    // continues from this object's next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PRSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same result-type choice as the tree path, made from the same builder fields.
            return NOT_OWNED_ERROR_CODE.equals(builder.errorCode) ? toOwnershipException(builder) : builder.build();
        }
    }

    @Nonnull
    private static PRSOwnershipException toOwnershipException(@Nonnull final Builder parsed) {
        final PRSOwnershipException.Builder builder = new PRSOwnershipException.Builder();
        builder.errorCode = parsed.errorCode;
        builder.message = parsed.message;
        return builder.build();
    }

    /**
     * Builder class to help create a {@link PRSException}.
     */
    public static class Builder {
        /**
         * Public mutable fields filled by the parsers. Null means absent.
         */
        public String errorCode;
        public String message;

        @Nonnull
        public PRSException build() {
            return new PRSException(this);
        }
    }
}
