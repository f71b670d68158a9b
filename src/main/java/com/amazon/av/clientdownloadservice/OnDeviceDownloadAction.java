/*
 * Models one instruction from the download service about a title: its id, an action name, optional
 * action data, a status string and an error code, each kept as a Guava Optional. The nested Parser
 * reads the object from a Jackson tree or token stream into a Builder. It hands actionData to
 * OnDeviceDownloadActionData.Parser, which in turn parses its messages with Message.Parser.
 * Builder.build then wraps every field, turning null into absent. A field that fails to parse is
 * reported through ServiceTypesProxy and dropped, while the rest of the object is still read.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * The action the download service asks the device to take for one title.
 */
public class OnDeviceDownloadAction {
    /**
     * None of these is ever null. Each is absent when the JSON lacked the field, gave it null, or
     * it failed to parse.
     */
    public final Optional<String> titleId;
    /**
     * action and status are plain strings, not enums, so whatever text the service sends is kept
     * as it is.
     */
    public final Optional<String> action;
    public final Optional<OnDeviceDownloadActionData> actionData;
    public final Optional<String> status;
    /**
     * ErrorCodeType declares no constants, so no instance of it can exist, and this field can only
     * ever be absent.
     */
    public final Optional<ErrorCodeType> errorCode;

    /**
     * Reads each builder field once. Later changes to the builder don't reach this object.
     */
    private OnDeviceDownloadAction(@Nonnull final Builder builder) {
        titleId = Optional.fromNullable(builder.titleId);
        action = Optional.fromNullable(builder.action);
        actionData = Optional.fromNullable(builder.actionData);
        status = Optional.fromNullable(builder.status);
        errorCode = Optional.fromNullable(builder.errorCode);
    }

    /**
     * Compares all five fields. actionData is compared by OnDeviceDownloadActionData.equals, which
     * in turn compares reason and messages.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OnDeviceDownloadAction)) {
            return false;
        }
        final OnDeviceDownloadAction other = (OnDeviceDownloadAction) obj;
        return Objects.equal(titleId, other.titleId)
            && Objects.equal(action, other.action)
            && Objects.equal(actionData, other.actionData)
            && Objects.equal(status, other.status)
            && Objects.equal(errorCode, other.errorCode);
    }

    /**
     * Uses the same five fields as equals, so objects that compare equal hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(titleId, action, actionData, status, errorCode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("titleId", titleId)
            .add("action", action)
            .add("actionData", actionData)
            .add("status", status)
            .add("errorCode", errorCode)
            .toString();
    }

    /**
     * JSON parser for {@link OnDeviceDownloadAction}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadAction> {
        private final SimpleParsers.StringParser mtitleIdParser;
        private final SimpleParsers.StringParser mactionParser;
        /**
         * Created once per Parser with the same mapper and reused for every actionData value this
         * parser meets.
         */
        private final OnDeviceDownloadActionData.Parser mactionDataParser;
        private final SimpleParsers.StringParser mstatusParser;
        /**
         * Built for ErrorCodeType, which has no constants, so there is nothing this parser can map
         * a value to.
         */
        private final EnumParser<ErrorCodeType> merrorCodeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtitleIdParser = SimpleParsers.StringParser.INSTANCE;
            mactionParser = SimpleParsers.StringParser.INSTANCE;
            mactionDataParser = new OnDeviceDownloadActionData.Parser(mapper);
            mstatusParser = SimpleParsers.StringParser.INSTANCE;
            merrorCodeParser = EnumParser.newParser(ErrorCodeType.class);
        }

        @Override
        @Nonnull
        public OnDeviceDownloadAction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Ending the trace in finally keeps begin and end paired when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("OnDeviceDownloadAction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OnDeviceDownloadAction parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The stream path gets its own trace name, apart from the tree path's "ParseTree".
            final Object trace = proxy.beginTrace("OnDeviceDownloadAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private OnDeviceDownloadAction parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object before its fields are read.
            JsonParsingUtils.throwIfNotObject(node, "OnDeviceDownloadAction");
            final Builder builder = new Builder();
            // A tree keeps one value per name, so each field is set at most once, and unknown
            // names fall to the default branch and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "titleId":
                            // A JSON null skips the sub-parser and leaves the field null. Example:
                            // {"titleId":null,"action":"x"} gives titleId absent and action "x".
                            builder.titleId = value.isNull() ? null : mtitleIdParser.parse(value);
                            break;
                        case "action":
                            builder.action = value.isNull() ? null : mactionParser.parse(value);
                            break;
                        case "actionData":
                            // The nested parser is given the subtree. Field errors inside it are
                            // caught there, so actionData stays present with only the bad inner
                            // fields absent.
                            builder.actionData = value.isNull() ? null : mactionDataParser.parse(value);
                            break;
                        case "status":
                            builder.status = value.isNull() ? null : mstatusParser.parse(value);
                            break;
                        case "errorCode":
                            builder.errorCode = value.isNull() ? null : merrorCodeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A rejected value is reported and its field keeps its earlier value, null
                    // here. The other fields are still read, while an IOException still ends the
                    // parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private OnDeviceDownloadAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the stream on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Reads token by token until JsonValidator.isInsideObject says the object has closed.
            // Any token that is not a field name is passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value, so the sub-parser starts on its first token, and a null
                // value is found without calling it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    // Fields are applied in stream order, so a repeated name ends with its last
                    // value that parsed.
                    switch (currentName) {
                        case "titleId":
                            builder.titleId = isNull ? null : mtitleIdParser.parse(parser);
                            break;
                        case "action":
                            builder.action = isNull ? null : mactionParser.parse(parser);
                            break;
                        case "actionData":
                            // The nested parser's loop stops on the nested object's closing token,
                            // so this loop's next nextToken lands on the following field.
                            builder.actionData = isNull ? null : mactionDataParser.parse(parser);
                            break;
                        case "status":
                            builder.status = isNull ? null : mstatusParser.parse(parser);
                            break;
                        case "errorCode":
                            builder.errorCode = isNull ? null : merrorCodeParser.parse(parser);
                            break;
                        default:
                            // Skips a whole nested object or array under an unknown name, so its
                            // inner names aren't matched against this object's fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failed value's object or array is still open at the current token, it
                    // is skipped first, so the loop carries on at a field of this object.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing OnDeviceDownloadAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link OnDeviceDownloadAction}.
     */
    public static class Builder {
        /**
         * Public fields that start as null. Set the wanted ones and call build(); any field left
         * null becomes absent.
         */
        public String titleId;
        public String action;
        public OnDeviceDownloadActionData actionData;
        public String status;
        public ErrorCodeType errorCode;

        @Nonnull
        public OnDeviceDownloadAction build() {
            return new OnDeviceDownloadAction(this);
        }
    }
}
