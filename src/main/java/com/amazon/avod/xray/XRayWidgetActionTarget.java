/*
 * Models an X-Ray action target that carries a Widget, and parses it from JSON given either a
 * JsonNode tree or a streaming JsonParser. Both parse paths fill a Builder with type, version and
 * widget. They report a field whose value breaks the contract and keep going, then require all
 * three fields before calling build. The type and version fields are inherited on the builder, and
 * the widget is read by Widget's own parser. The constructor rejects a null widget.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Widget;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class XRayWidgetActionTarget extends XRayActionTargetBase {
    public final Widget widget;

    /**
     * Private, so instances come only from Builder.build; throws NullPointerException when the
     * builder's widget is null.
     */
    private XRayWidgetActionTarget(@Nonnull final Builder builder) {
        super(builder);
        this.widget = Preconditions.checkNotNull(builder.widget, "Unexpected null field: widget");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRayWidgetActionTarget)) {
            return false;
        }

        XRayWidgetActionTarget that = (XRayWidgetActionTarget) other;
        // Equal only when the base-class state matches and both widgets are equal.
        return super.equals(other) && Objects.equal(this.widget, that.widget);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the widget hash, so objects that are equal under equals get
        // equal hashes.
        return Objects.hashCode(super.hashCode(), widget);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("widget", this.widget).toString();
    }

    public static class Parser extends JacksonJsonParserBase<XRayWidgetActionTarget> {
        /**
         * Created with the same ObjectMapper this parser receives, and used for the nested widget
         * object.
         */
        private final Widget.Parser mWidgetParser;
        private final SimpleParsers.StringParser mStringParser;

        // Constructor
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mWidgetParser = new Widget.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public XRayWidgetActionTarget parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Wraps the tree parse in a trace span that the finally block closes on both return
            // and exception.
            final Object parseTree = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(parseTree);
            }
        }

        @Nonnull
        @Override
        public XRayWidgetActionTarget parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same tracing as the tree path, under its own label.
            final Object parse = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(parse);
            }
        }

        @Nonnull
        private XRayWidgetActionTarget parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before reading fields.
            JsonParsingUtils.throwIfNotObject(node, "XRayWidgetActionTarget");
            XRayWidgetActionTarget.Builder builder = new XRayWidgetActionTarget.Builder();
            Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    // Unknown field names hit the default branch and are ignored.
                    switch (fieldName) {
                        case "type": {
                            builder.type =
                                    !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        }
                        case "version": {
                            // version is read as a primitive int, so an explicit JSON null becomes
                            // a contract error; the catch below reports it and leaves version as
                            // the builder had it.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            }
                            break;
                        }
                        case "widget": {
                            builder.widget =
                                    !fieldNode.isNull() ? mWidgetParser.parse(fieldNode) : null;
                            break;
                        }
                        default: break;
                    }
                } catch (JsonContractException jce) {
                    // A failed field is reported and parsing continues with the next field;
                    // whether the object can still be built is decided by the required checks
                    // after the loop.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // All three fields are required, and they are checked only once every field has been
            // read, so the input's field order does not matter.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            return builder.build();
        }

        @Nonnull
        private XRayWidgetActionTarget parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            XRayWidgetActionTarget.Builder builder = new XRayWidgetActionTarget.Builder();
            // The parser must already be positioned on START_OBJECT when this method is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Steps through tokens until the object's end, handling only field-name tokens.
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Advances from the field name to its value, so the null tests and sub-parsers
                    // start on the value token.
                    parser.nextToken();
                    jsonToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "type": {
                                builder.type =
                                        jsonToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                                break;
                            }
                            case "version": {
                                // As in the tree path, a null version raises a contract error
                                // instead of being stored.
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                } else {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                }
                                break;
                            }
                            case "widget": {
                                builder.widget =
                                        jsonToken != JsonToken.VALUE_NULL ? mWidgetParser.parse(parser) : null;
                                break;
                            }
                            default: {
                                // Skips the whole value of an unknown field, nested structures
                                // included, so the next step lands on the next field name.
                                parser.skipChildren();
                            }
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.getInstance().exception(jce, currentName + " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            return builder.build();
        }
    }

    public static class Builder extends XRayActionTargetBase.Builder {
        /**
         * Filled by the parsers; build fails if it is still null.
         */
        public Widget widget;

        /**
         * Passes this builder to the private constructor, which throws NullPointerException when
         * widget is null.
         */
        public XRayWidgetActionTarget build() {
            return new XRayWidgetActionTarget(this);
        }
    }
}
