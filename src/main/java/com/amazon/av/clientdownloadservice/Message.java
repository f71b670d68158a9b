/*
 * Holds the optional title, body, screen location and action list of a download message shown to
 * the user, and reads it from JSON. The nested Parser fills a Builder one field at a time, from
 * either a Jackson tree or a token stream. Builder.build then hands the builder to the private
 * constructor, which wraps each field in a Guava Optional, so a field that is missing, null or
 * unparsable ends up absent. OnDeviceDownloadActionData's parser uses this Parser for each element
 * of its messages list.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.util.json.EnumParser;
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
 * A message about a download to show to the user.
 */
public class Message {
    /**
     * None of these fields is ever null. The constructor turns a null builder value into
     * Optional.absent(), so callers test isPresent() and never compare with null.
     */
    public final Optional<String> title;
    public final Optional<String> body;
    public final Optional<DownloadDisplayMessage.MessageLocation> location;
    /**
     * The ImmutableList type means holders of a Message can't change its actions.
     */
    public final Optional<ImmutableList<DownloadDisplayMessage.MessageAction>> actions;

    /**
     * Reads the builder's fields once. Changing the builder after build() does not change this
     * object.
     */
    private Message(@Nonnull final Builder builder) {
        title = Optional.fromNullable(builder.title);
        body = Optional.fromNullable(builder.body);
        location = Optional.fromNullable(builder.location);
        actions = Optional.fromNullable(builder.actions);
    }

    /**
     * Two messages are equal when all four Optionals match. Absent equals absent, and a present
     * value is compared by its own equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Message)) {
            return false;
        }
        final Message other = (Message) obj;
        return Objects.equal(title, other.title)
            && Objects.equal(body, other.body)
            && Objects.equal(location, other.location)
            && Objects.equal(actions, other.actions);
    }

    /**
     * Hashes the same four fields that equals compares, so equal messages get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(title, body, location, actions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("title", title)
            .add("body", body)
            .add("location", location)
            .add("actions", actions)
            .toString();
    }

    /**
     * JSON parser for {@link Message}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Message> {
        /**
         * The string parsers are a static INSTANCE. The enum and list parsers are built once per
         * Parser and reused for every object it reads.
         */
        private final SimpleParsers.StringParser mtitleParser;
        private final SimpleParsers.StringParser mbodyParser;
        private final EnumParser<DownloadDisplayMessage.MessageLocation> mlocationParser;
        private final ListParser<DownloadDisplayMessage.MessageAction> mactionsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtitleParser = SimpleParsers.StringParser.INSTANCE;
            mbodyParser = SimpleParsers.StringParser.INSTANCE;
            mlocationParser = EnumParser.newParser(DownloadDisplayMessage.MessageLocation.class);
            // actions is read as a JSON array, and each element is parsed as a MessageAction enum
            // value.
            mactionsParser = ListParser.newParser(EnumParser.newParser(DownloadDisplayMessage.MessageAction.class));
        }

        @Override
        @Nonnull
        public Message parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The trace is ended in finally, so each beginTrace gets its endTrace even when
            // parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Message:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Message parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Uses a different trace name from the tree overload, so the two paths show up apart
            // in traces.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Message:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Message parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Message");
            final Builder builder = new Builder();
            // A tree keeps one value per field name, so each known field is set at most once here,
            // and names other than the four below are ignored. Example:
            // {"title":"Hi","location":null,"extra":1} gives title "Hi" and leaves body, location
            // and actions absent.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "title":
                            // An explicit JSON null is never passed to the sub-parser. It leaves
                            // the field null, which the constructor turns into absent.
                            builder.title = value.isNull() ? null : mtitleParser.parse(value);
                            break;
                        case "body":
                            builder.body = value.isNull() ? null : mbodyParser.parse(value);
                            break;
                        case "location":
                            builder.location = value.isNull() ? null : mlocationParser.parse(value);
                            break;
                        case "actions":
                            builder.actions = value.isNull() ? null : mactionsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A field whose value its parser rejects is reported, and the builder keeps
                    // its earlier value for that field, null here, so the field comes out absent.
                    // The loop then reads the remaining fields. IOException is not caught and ends
                    // the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Message so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private Message parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the stream must be on this object's START_OBJECT token. The loop below
            // then reads tokens until JsonValidator.isInsideObject says the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only a field name starts a step. Any other token reached here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the field's value, so each sub-parser starts on the value's first
                // token, and the null check reads that same token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    // Fields are handled in stream order, so a repeated name overwrites the
                    // earlier value. If the later value fails to parse, the earlier value stays.
                    switch (currentName) {
                        case "title":
                            builder.title = isNull ? null : mtitleParser.parse(parser);
                            break;
                        case "body":
                            builder.body = isNull ? null : mbodyParser.parse(parser);
                            break;
                        case "location":
                            builder.location = isNull ? null : mlocationParser.parse(parser);
                            break;
                        case "actions":
                            builder.actions = isNull ? null : mactionsParser.parse(parser);
                            break;
                        default:
                            // An unknown field is skipped whole. skipChildren passes a nested
                            // object or array, so its inner field names are not read as this
                            // object's fields; for a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the current token still opens the failed value's object or array, this
                    // moves past it before the loop reads the next token, so parsing resumes at a
                    // field of this object.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Message so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Message}.
     */
    public static class Builder {
        /**
         * These fields are public and start as null. Set only the ones to include, then call
         * build(); any field left null becomes absent.
         */
        public String title;
        public String body;
        public DownloadDisplayMessage.MessageLocation location;
        public ImmutableList<DownloadDisplayMessage.MessageAction> actions;

        @Nonnull
        public Message build() {
            return new Message(this);
        }
    }
}
