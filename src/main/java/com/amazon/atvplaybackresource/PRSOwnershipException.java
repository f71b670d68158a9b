/*
 * Represents the playback resources service error for a title the customer does not own. It shares
 * errorCode and message with PRSException through the parent constructor and builder. Its own
 * Parser reads the same two fields from a JSON tree or a token stream, wrapping each entry point
 * in a service trace, and does not check the code's value. PRSException's parser reaches this type
 * through the subclass builder when the code is the not-owned value. The Builder extends the
 * parent builder, so its public errorCode and message fields are the parent's.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Error of the playback resources service telling that the customer does not own the title (code PRS.NoRights.NotOwned).
 */
public class PRSOwnershipException extends PRSException {
    /**
     * The parent constructor wraps the builder strings into Optionals. This subclass adds no
     * fields of its own.
     */
    private PRSOwnershipException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Only instances of this subclass can match. The parent then compares code and message.
        if (!(obj instanceof PRSOwnershipException)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the parent hash in a one-element array hash, giving 31 plus the parent hash. For
        // example, a parent hash of 5 becomes 36, so this differs from a PRSException with the
        // same fields.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // toStringHelper(this) takes this subclass's simple name as the label, so the output shows
        // the narrower type.
        return MoreObjects.toStringHelper(this)
            .add("errorCode", errorCode)
            .add("message", message)
            .toString();
    }

    /**
     * JSON parser for {@link PRSOwnershipException}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<PRSOwnershipException> {
        private final SimpleParsers.StringParser merrorCodeParser;
        private final SimpleParsers.StringParser mmessageParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            merrorCodeParser = SimpleParsers.StringParser.INSTANCE;
            mmessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public PRSOwnershipException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("PRSOwnershipException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PRSOwnershipException parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PRSOwnershipException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSOwnershipException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object throws JsonContractException before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "PRSOwnershipException");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "errorCode":
                            // Any code string is accepted here, including one other than the
                            // not-owned value. A JSON null leaves it absent.
                            builder.errorCode = value.isNull() ? null : merrorCodeParser.parse(value);
                            break;
                        case "message":
                            builder.message = value.isNull() ? null : mmessageParser.parse(value);
                            break;
                        default:
                            // Unknown field names are ignored and do not fail the object.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported, and the loop goes on with the next field. The
                    // builder field keeps its earlier value.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PRSOwnershipException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private PRSOwnershipException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The stream must be positioned on START_OBJECT, or the check fails before any token
            // is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the field's value token. A JSON null is read as absent, and no parser
                // is called for it.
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
                            // Skips a nested object or array of an unknown field, so its inner
                            // names are not read here.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported, and the loop goes on with the next token.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing PRSOwnershipException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link PRSOwnershipException}.
     */
    public static class Builder extends PRSException.Builder {

        @Nonnull
        public PRSOwnershipException build() {
            return new PRSOwnershipException(this);
        }
    }
}
