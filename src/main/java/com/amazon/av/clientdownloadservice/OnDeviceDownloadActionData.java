/*
 * Holds an optional reason string and an optional list of Message objects. OnDeviceDownloadAction
 * carries one of these as its actionData. Its Parser reads both fields from a Jackson tree or a
 * token stream into a Builder, and parses messages as a list with a Message.Parser made once per
 * Parser. Builder.build wraps each field in a Guava Optional. A field that is missing, null or
 * fails to parse ends up absent, and the failure is reported through ServiceTypesProxy rather than
 * thrown.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Why an action is asked for, and the messages to show about it.
 */
public class OnDeviceDownloadActionData {
    /**
     * Never null. It is absent when the JSON lacked the field, gave it null, or its value failed
     * to parse.
     */
    public final Optional<String> reason;
    /**
     * The ImmutableList type means holders of this object can't add or remove messages.
     */
    public final Optional<ImmutableList<Message>> messages;

    /**
     * Copies the builder's two fields once. Changing the builder after build() leaves this object
     * as it was.
     */
    private OnDeviceDownloadActionData(@Nonnull final Builder builder) {
        reason = Optional.fromNullable(builder.reason);
        messages = Optional.fromNullable(builder.messages);
    }

    /**
     * Equal when both reason and messages match. The lists are compared element by element through
     * Message.equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OnDeviceDownloadActionData)) {
            return false;
        }
        final OnDeviceDownloadActionData other = (OnDeviceDownloadActionData) obj;
        return Objects.equal(reason, other.reason)
            && Objects.equal(messages, other.messages);
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(reason, messages);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("messages", messages)
            .toString();
    }

    /**
     * JSON parser for {@link OnDeviceDownloadActionData}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadActionData> {
        /**
         * The string parser is a static INSTANCE. The list parser is built once here, around one
         * Message.Parser, and reused for every object read.
         */
        private final SimpleParsers.StringParser mreasonParser;
        private final ListParser<Message> mmessagesParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mreasonParser = SimpleParsers.StringParser.INSTANCE;
            // Uses the same mapper as this parser, so each message in the list is parsed with the
            // same setup as its parent object.
            mmessagesParser = ListParser.newParser(new Message.Parser(mapper));
        }

        @Override
        @Nonnull
        public OnDeviceDownloadActionData parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The finally block ends the trace even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("OnDeviceDownloadActionData:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OnDeviceDownloadActionData parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The stream path has its own trace name, so it can be told apart from the "ParseTree"
            // path.
            final Object trace = proxy.beginTrace("OnDeviceDownloadActionData:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private OnDeviceDownloadActionData parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "OnDeviceDownloadActionData");
            final Builder builder = new Builder();
            // A tree keeps one value per field name, so reason and messages are each set at most
            // once, and any other name is ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "reason":
                            // A JSON null is not passed to the sub-parser. The field stays null
                            // and becomes absent. Example: {"reason":null,"messages":[]} gives
                            // reason absent.
                            builder.reason = value.isNull() ? null : mreasonParser.parse(value);
                            break;
                        case "messages":
                            // Errors inside one message's fields are caught by Message.Parser, so
                            // such a message is kept with those fields absent.
                            builder.messages = value.isNull() ? null : mmessagesParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A rejected value is reported and its field stays as it was, null here. The
                    // loop goes on with the next name.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadActionData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private OnDeviceDownloadActionData parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the stream must be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Runs until JsonValidator.isInsideObject says the object has closed. Only field-name
            // tokens are acted on.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value, so the sub-parser begins on its first token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    // Names are handled in stream order, so if a name repeats, the last value that
                    // parsed wins.
                    switch (currentName) {
                        case "reason":
                            builder.reason = isNull ? null : mreasonParser.parse(parser);
                            break;
                        case "messages":
                            builder.messages = isNull ? null : mmessagesParser.parse(parser);
                            break;
                        default:
                            // Skips the whole value of an unknown field, so names nested inside it
                            // aren't read as fields of this object.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Passes over the failed value's object or array when the current token still
                    // opens it, then reports the error and resumes with the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadActionData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link OnDeviceDownloadActionData}.
     */
    public static class Builder {
        /**
         * Public fields that start as null. Set what is wanted, then call build().
         */
        public String reason;
        public ImmutableList<Message> messages;

        @Nonnull
        public OnDeviceDownloadActionData build() {
            return new OnDeviceDownloadActionData(this);
        }
    }
}
