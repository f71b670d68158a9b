/*
 * Pairs an immutable list of XRayBaseAction values with a long sourceTime and builds that pair
 * from JSON. Parser owns a ListParser built over XRayBaseAction.Parser, so the actionList value is
 * handed to that nested parser, which shares the same ObjectMapper. Both parse entry points wrap
 * their work in a trace and fill a per-call Builder one field at a time. A field that fails to
 * parse is logged and skipped, and a null actionList is rejected before build.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class XRayActions {

    /**
     * Never null after construction. It is an ImmutableList, so callers cannot change it.
     */
    public final ImmutableList<XRayBaseAction> actionList;

    /**
     * This is a primitive, so an absent or rejected sourceTime leaves the Builder default of 0
     * rather than null.
     */
    public final long sourceTime;

    private XRayActions(@Nonnull final Builder builder) {
        // Only actionList is checked. sourceTime is copied as is, since a long cannot be null.
        actionList = Preconditions.checkNotNull(builder.actionList, "Unexpected null field: actionList");
        sourceTime = builder.sourceTime;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof XRayActions)) {
            return false;
        }

        final XRayActions other = (XRayActions) obj;
        // Objects.equal boxes the two longs and compares them by value. The fields compared here
        // must stay the same as those hashed in hashCode.
        return Objects.equal(actionList, other.actionList) && Objects.equal(sourceTime, other.sourceTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actionList, sourceTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("actionList", actionList)
                .add("sourceTime", sourceTime)
                .toString();
    }

    /** Parses JSON into an instance of {@code XRayActions}. This class is thread-safe. */
    public static class Parser extends JacksonJsonParserBase<XRayActions> {

        /**
         * Built once in the constructor and reused by every parse call on this Parser.
         */
        private final ListParser<XRayBaseAction> mActionListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The nested action parser receives the same ObjectMapper as this one.
            mActionListParser = ListParser.newParser(new XRayBaseAction.Parser(mapper));
        }

        @Override
        @Nonnull
        public XRayActions parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally block, so the trace opened here is closed even when
            // parseInternal throws.
            final Object token = proxy.beginTrace("XRayActions:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Override
        @Nonnull
        public XRayActions parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("XRayActions:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }

        }

        @Nonnull
        private XRayActions parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {

            // Rejects a non-object node before its field names are iterated.
            JsonParsingUtils.throwIfNotObject(tree, "XRayActions");

            final Builder builder = new Builder();

            for (Iterator<String> iter = tree.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode node = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "actionList":
                            // A JSON null leaves actionList null, which the check after the loop
                            // turns into a rejection of the whole object.
                            builder.actionList = node.isNull() ? null : mActionListParser.parse(node);
                            break;
                        case "sourceTime":
                            // A null sourceTime is turned into an exception so it is reported like
                            // any other bad field. The catch below logs it and sourceTime keeps
                            // its earlier value. For example, with a valid actionList and
                            // "sourceTime": null, the built object has sourceTime 0.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field sourceTime can't be null");
                            }

                            builder.sourceTime = SimpleParsers.parsePrimitiveLong(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    // If the nested list parser throws JsonContractException, actionList stays
                    // null and the check after the loop rejects the whole object. An IOException
                    // is not caught here.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayActions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs once after all fields are read. A key that appears twice keeps the last value
            // that parsed.
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");

            return builder.build();

        }

        @Nonnull
        private XRayActions parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // Precondition: the parser must already sit on this object's START_OBJECT token when
            // parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {

                if (token != JsonToken.FIELD_NAME)
                    continue;

                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                // After the nextToken call above, this is the value's token, which is what the
                // null checks below test.
                final JsonToken fieldNameToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "actionList":
                            // A JSON null skips the list parser entirely and leaves actionList
                            // null for the final check.
                            builder.actionList = fieldNameToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                            break;
                        case "sourceTime":
                            if (fieldNameToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field sourceTime can't be null");
                            }

                            // The null case was handled just above, so the parser sits on a
                            // non-null value here.
                            builder.sourceTime = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Consumes an unknown member's whole value, including nested objects
                            // or arrays, so that the loop resumes at the next field of this
                            // object.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayActions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            // As in the tree path, this check runs after every field has been read or skipped.
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");

            return builder.build();

        }
    }

    public static class Builder {
        public ImmutableList<XRayBaseAction> actionList;

        public long sourceTime;

        @Nonnull
        public XRayActions build() {
            return new XRayActions(this);
        }
    }
}
