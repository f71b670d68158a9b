/*
 * Models a link record read from JSON, with nine string fields. Four of them (widgetId, pageType,
 * serviceToken, pageId) are required and five are optional. Parser reads either a JsonNode tree or
 * a streaming JsonParser into a mutable Builder, one field at a time, then checks the required
 * fields and calls build. The private constructor wraps optional fields in Optional and rejects
 * nulls among the required ones. A field whose value fails to parse is reported through
 * ServiceTypesProxy and left unset, so parsing continues and only a missing required field stops
 * the object from being built.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Link model
 */
public class XrayLink  {
    /**
     * Builder for XrayLink.
     */
    public static class Builder {
        /**
         * Public slots that the parsers fill in directly, where null means "not given" and all
         * nine start null. widgetId, pageType, serviceToken and pageId must be non-null by the
         * time build is called.
         */
        public String widgetId;
        public String pageType;
        public String pageSize;
        public String itemId;
        public String sectionType;
        public String startIndex;
        public String serviceToken;
        public String instanceId;
        public String pageId;

        /**
         * @return A new instance of XrayLink.
         */
        public XrayLink build() {
            // Each call creates a new instance from the current field values, so one Builder can
            // yield several links. It throws NullPointerException naming the field if a required
            // one is still null.
            return new XrayLink(this);
        }
    }

    /**
     * Private constructor.
     */
    private XrayLink(final Builder builder) {
        // Null optional fields become Optional.absent, and required ones go through checkNotNull,
        // so a built XrayLink never holds a null reference. For example, a builder with itemId
        // null and pageId "p" gives itemId absent and pageId "p".
        pageSize = Optional.fromNullable(builder.pageSize);
        widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: widgetId");
        itemId = Optional.fromNullable(builder.itemId);
        sectionType = Optional.fromNullable(builder.sectionType);
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        serviceToken = Preconditions.checkNotNull(builder.serviceToken, "Unexpected null field: serviceToken");
        startIndex = Optional.fromNullable(builder.startIndex);
        instanceId = Optional.fromNullable(builder.instanceId);
        pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
    }

    /**
     * Value equality over all nine fields: Optional fields match when both are absent or both hold
     * equal strings. A field added or removed must be changed here, in hashCode and in toString
     * together.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof XrayLink)) {
            return false;
        }

        final XrayLink other = (XrayLink)o;
        return Objects.equal(pageSize, other.pageSize)
            && Objects.equal(widgetId, other.widgetId)
            && Objects.equal(itemId, other.itemId)
            && Objects.equal(sectionType, other.sectionType)
            && Objects.equal(pageType, other.pageType)
            && Objects.equal(serviceToken, other.serviceToken)
            && Objects.equal(startIndex, other.startIndex)
            && Objects.equal(instanceId, other.instanceId)
            && Objects.equal(pageId, other.pageId);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal links always share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(pageSize, widgetId, itemId, sectionType, pageType, serviceToken, startIndex, instanceId, pageId);
    }

    /**
     * Lists every field by name, serviceToken included, so the resulting text contains that
     * token's value.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pageSize", pageSize)
            .add("widgetId", widgetId)
            .add("itemId", itemId)
            .add("sectionType", sectionType)
            .add("pageType", pageType)
            .add("serviceToken", serviceToken)
            .add("startIndex", startIndex)
            .add("instanceId", instanceId)
            .add("pageId", pageId)
            .toString();
    }

    /**
     * Parser for XrayLink.
     */
    public static class Parser extends JacksonJsonParserBase<XrayLink> {
        // Parsers for concrete types
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The ObjectMapper is only passed to JacksonJsonParserBase and is not used directly in
         * this class.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Runs the tree parse inside a trace named "XrayLink:ParseTree". endTrace sits in finally,
         * so the trace token is closed even when parsing throws.
         */
        @Override
        @Nonnull
        public XrayLink parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("XrayLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming counterpart of the tree parse, traced as "XrayLink:Parse". The JsonParser must
         * already be positioned on the object's START_OBJECT token.
         */
        @Override
        @Nonnull
        public XrayLink parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("XrayLink:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private XrayLink parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before a Builder is created.
            JsonParsingUtils.throwIfNotObject(rootNode, "XrayLink");

            final Builder builder = new Builder();

            // Visits field names in the order the node yields them. Names with no matching case
            // fall through the switch with no effect, so unknown fields are ignored.
            for (final Iterator<String> fieldNameIterator = rootNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "pageSize":
                            // A JSON null leaves the field null, the same as a missing key. Any
                            // other value goes through the string parser, whose
                            // JsonContractException is caught below.
                            builder.pageSize = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "widgetId":
                            builder.widgetId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "itemId":
                            builder.itemId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "sectionType":
                            builder.sectionType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "pageType":
                            builder.pageType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "serviceToken":
                            builder.serviceToken = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "startIndex":
                            builder.startIndex = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "instanceId":
                            builder.instanceId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "pageId":
                            builder.pageId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A failure in one field is reported and swallowed, and that builder field
                    // keeps its earlier value. A required field left null this way fails the
                    // checks after the loop, while an optional one simply comes out absent.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XrayLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Required fields are checked only after every key has been read, because keys may
            // arrive in any order. Without these checks, build would still throw, from the
            // constructor's Preconditions instead.
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
            JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
            JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");

            return builder.build();
        }

        @Nonnull
        private XrayLink parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on START_OBJECT; any other current token fails here
            // before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Advances one token at a time while JsonValidator.isInsideObject accepts the token,
            // and passes over anything that is not a FIELD_NAME.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves from the name onto its value, so fieldToken is the value's first token and
                // the string parser reads from there. A VALUE_NULL is a single token and needs no
                // further read.
                jsonParser.nextToken();
                final JsonToken fieldToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "pageSize":
                            builder.pageSize = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "widgetId":
                            // If a key appears twice in the stream, each occurrence is assigned in
                            // turn and the last one wins.
                            builder.widgetId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "itemId":
                            builder.itemId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "sectionType":
                            builder.sectionType = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "pageType":
                            builder.pageType = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "serviceToken":
                            builder.serviceToken = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "startIndex":
                            builder.startIndex = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "instanceId":
                            builder.instanceId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "pageId":
                            builder.pageId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;


                        default:
                            // Unknown fields must be consumed because the loop walks raw tokens.
                            // skipChildren jumps past a nested object or array, while a scalar is
                            // already one token. Without this, {"extra":{"pageId":"x"}} would see
                            // the inner pageId as a field of this object and set it to "x".
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XrayLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // Applies the same required-field rule as the tree path, so a link missing pageId
            // fails whichever input form was used.
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
            JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
            JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");

            return builder.build();
        }
    }

    /**
     * Absent when the JSON had no pageSize, had null, or its value failed to parse; otherwise
     * holds the string as given.
     */
    public final Optional<String> pageSize;

    /**
     * Required and never null in a built instance; the same holds for pageType, serviceToken and
     * pageId.
     */
    public final String widgetId;

    public final Optional<String> itemId;

    public final Optional<String> sectionType;

    public final String pageType;

    public final String serviceToken;

    public final Optional<String> startIndex;

    public final Optional<String> instanceId;

    public final String pageId;

}
