/*
 * Models a service error as one optional message, with a parser that reads it from either a
 * JsonNode tree or a streaming JsonParser. Each public parse method wraps a private parseInternal
 * in a ServiceTypesProxy trace. Both internal paths fill a Builder and build the result, which
 * turns a null message into an absent Optional. The constructor is protected rather than private,
 * so subclasses can also be built from a Builder.
 */
package com.amazon.atvtransitiontimecodeservice;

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
 * Error of the transition timecode service, with its message.
 */
public class TTSException {
    /**
     * Absent when the key is missing, holds JSON null or its value fails to parse.
     */
    public final Optional<String> message;

    protected TTSException(@Nonnull final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSException)) {
            return false;
        }
        // Equality and hash depend only on the message, so two errors with the same text, or both
        // without one, are equal. Because the check uses instanceof, a subclass instance can equal
        // a plain TTSException.
        final TTSException other = (TTSException) obj;
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * JSON parser for {@link TTSException}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TTSException> {
        private final SimpleParsers.StringParser mmessageParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mmessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public TTSException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("TTSException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TTSException parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TTSException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TTSException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TTSException");
            final Builder builder = new Builder();
            // Only "message" is read. Every other key falls to default and is ignored, so an
            // object with no "message" key still yields an error with an absent message.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "message":
                            // JSON null skips the string parser and leaves the builder field null,
                            // so {"message": null} gives an absent message.
                            builder.message = value.isNull() ? null : mmessageParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported rather than thrown, so an unparseable message still
                    // yields a TTSException, with its message left absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TTSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TTSException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the parser must sit on the object's START_OBJECT. The loop then reads
            // until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advancing here puts the parser on the value token, which the string parser then
                // reads; a null value is recognised without calling it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "message":
                            builder.message = isNull ? null : mmessageParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown field's nested object or array keeps its inner
                            // keys from being taken as fields of this object. On a scalar value it
                            // does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TTSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TTSException}.
     */
    public static class Builder {
        /**
         * This field is public so the parser can assign it directly; null means absent.
         */
        public String message;

        @Nonnull
        public TTSException build() {
            return new TTSException(this);
        }
    }
}
