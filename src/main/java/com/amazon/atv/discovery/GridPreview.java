/*
 * Builds grid preview objects from JSON, as a subclass of Collection that adds no state of its
 * own. Parser offers two paths, one over a JsonNode tree that is already built and one over a
 * streaming JsonParser. Both paths map each known field name to a numbered case, hand the value to
 * a sub-parser created once per Parser, and store the result on a Builder whose build call makes
 * the GridPreview. A field that breaks its contract is reported through ServiceTypesProxy and left
 * unset, so the other fields still parse. The version and type fields are checked only after the
 * whole object has been read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 *  Contains information about a grid preview UI component.
 */
public class GridPreview extends Collection {
	
    /**
     * Private, so the nested Builder is the only way to get an instance; all state is read from
     * the builder by the superclass.
     */
    private GridPreview(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // Same reference short-circuits before the type check and the superclass comparison.
        if (obj == this) {
            return true;
        }
        // Rejects null and any other Collection subclass, so a GridPreview never equals a plain
        // Collection with the same fields even if the superclass comparison would match.
        if (!(obj instanceof GridPreview)) {
            return false;
        }
        // GridPreview has no fields of its own, so equality beyond the type check is whatever the
        // superclass compares.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava's varargs hashCode wraps the single value in an array, giving 31 +
        // super.hashCode(); for example a superclass hash of 5 yields 36. Objects that are equal
        // through super.equals therefore still share a hash.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so this prints only the simple class name with empty
        // braces, "GridPreview{}", and none of the inherited values.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Builder extends Collection.Builder {
        /**
         * Every field is set directly on the inherited builder fields by Parser before this is
         * called.
         */
        public GridPreview build() {
            return new GridPreview(this);
        }
    }

    /**
     * Parser implementation for {@link GridPreview}
     */
    public static class Parser extends JacksonJsonParserBase<GridPreview> {
    	
        /**
         * All sub-parsers are built once in the constructor and reused for every parse call on
         * this Parser instance.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by both the zoomInLink and zoomOutLink fields.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads a JSON object whose keys are strings and whose values are each a list of actions.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * One shared instance serves the debugAttributes, collectionId, text and subtext fields.
         */
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * The same ObjectMapper is passed to every object sub-parser so they all read with one
         * configuration.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Builds its own Action.Parser rather than reusing the one inside mActionListParser,
            // so the two lists do not share an element parser instance.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Both public entry points wrap the private parseInternal overload that matches their
            // input type, with a differently named trace around each.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("GridPreview:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                // In a finally block so the trace is closed even when parsing throws an
                // IOException or a JsonContractException.
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("GridPreview:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Nonnull
        private GridPreview parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "GridPreview");
            final Builder builder = new Builder();
            // Fields are visited in the tree's own order; the tree holds one value per name, so
            // each known field is set at most once here.
            final Iterator<String> fieldNameIt = rootNode.fieldNames();
            while (fieldNameIt.hasNext()) {
                final String fieldName = fieldNameIt.next();
                final JsonNode node = rootNode.get(fieldName);
                try {
                    // Stays -1 for any name not listed, which routes the value to the default case
                    // below and ignores it.
                    int fieldId = -1;
                    // The name is turned into a number first and then dispatched, so a name maps
                    // to a case only through this table; for example "zoomOutLink" gives 9, which
                    // parses with mNavigationalActionParser into builder.zoomOutLink.
                    switch (fieldName) {
                        case "collectionActionList" :
                            fieldId = 0;
                            break;
                        case "analytics" :
                            fieldId = 1;
                            break;
                        case "itemTypeToActionMap" :
                            fieldId = 2;
                            break;
                        case "actionConsequences" :
                            fieldId = 3;
                            break;
                        case "debugAttributes" :
                            fieldId = 4;
                            break;
                        case "zoomInLink" :
                            fieldId = 5;
                            break;
                        case "presentationData" :
                            fieldId = 6;
                            break;
                        case "collectionId" :
                            fieldId = 7;
                            break;
                        case "timeToLive" :
                            fieldId = 8;
                            break;
                        case "zoomOutLink" :
                            fieldId = 9;
                            break;
                        case "text" :
                            fieldId = 10;
                            break;
                        case "version" :
                            fieldId = 11;
                            break;
                        case "items" :
                            fieldId = 12;
                            break;
                        case "type" :
                            fieldId = 13;
                            break;
                        case "subtext" :
                            fieldId = 14;
                            break;
                        default:
                            break;
                    }
                    switch (fieldId) {

                        case 0:
                            // An explicit JSON null stores null on the builder instead of calling
                            // the sub-parser; the same rule holds for every field except version.
                            builder.collectionActionList = node.isNull() ? null : mActionListParser.parse(node);
                            break;
                        case 1:
                            builder.analytics = node.isNull() ? null : mAnalyticsParser.parse(node);
                            break;
                        case 2:
                            builder.itemTypeToActionMap = node.isNull() ? null : mItemTypeToActionMapParser.parse(node);
                            break;
                        case 3:
                            builder.actionConsequences = node.isNull() ? null : mActionConsequencesParser.parse(node);
                            break;
                        case 4:
                            builder.debugAttributes = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case 5:
                            builder.zoomInLink = node.isNull() ? null : mNavigationalActionParser.parse(node);
                            break;
                        case 6:
                            builder.presentationData = node.isNull() ? null : mPresentationDataParser.parse(node);
                            break;
                        case 7:
                            builder.collectionId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case 8:
                            builder.timeToLive = node.isNull() ? null : mTimeToLiveParser.parse(node);
                            break;
                        case 9:
                            builder.zoomOutLink = node.isNull() ? null : mNavigationalActionParser.parse(node);
                            break;
                        case 10:
                            builder.text = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case 11:
                            // Version is an int on the builder, so a JSON null cannot be stored
                            // and is raised as a contract error instead.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // Parsed as a primitive int, not through a nullable sub-parser like
                            // the other fields.
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case 12:
                            builder.items = node.isNull() ? null : mItemsParser.parse(node);
                            break;
                        case 13:
                            builder.type = node.isNull() ? null : mCollectionTypeParser.parse(node);
                            break;
                        case 14:
                            builder.subtext = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        // Unknown fields need no skipping in the tree path because each value is
                        // already a complete node.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // The error is reported, not rethrown, so one bad field leaves that builder
                    // field unset while the loop moves on; an IOException is not caught and still
                    // ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the loop, so a version that was missing, null
            // or failed to parse is caught here; for example {"version":null,"type":…} reports the
            // null at the field and then meets this check with no version set.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private GridPreview parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave jp on the START_OBJECT of this grid preview, not
            // before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                // Each pass advances exactly one token, so the loop relies on every field branch
                // leaving jp on the last token of the value it read.
                final JsonToken token = jp.nextToken();
                // The first token that isInsideObject rejects ends the loop through the else
                // branch.
                if (JsonValidator.isInsideObject(token)) {
                    // Any other token that is still inside the object is passed over without
                    // action.
                    if (token == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        // Moves from the field name onto the value's first token, which is where
                        // every sub-parser and skipChildren expect to start.
                        jp.nextToken();
                        // Captured once so the null checks below can test the value's first token
                        // before any sub-parser moves jp.
                        final JsonToken nestedToken = jp.getCurrentToken();
                        try {
                            // Same name-to-number table as the tree path; a name not listed keeps
                            // -1 and reaches skipChildren.
                            int fieldId = -1;
                            switch (fieldName) {
                                case "collectionActionList" :
                                    fieldId = 0;
                                    break;
                                case "analytics" :
                                    fieldId = 1;
                                    break;
                                case "itemTypeToActionMap" :
                                    fieldId = 2;
                                    break;
                                case "actionConsequences" :
                                    fieldId = 3;
                                    break;
                                case "debugAttributes" :
                                    fieldId = 4;
                                    break;
                                case "zoomInLink" :
                                    fieldId = 5;
                                    break;
                                case "presentationData" :
                                    fieldId = 6;
                                    break;
                                case "collectionId" :
                                    fieldId = 7;
                                    break;
                                case "timeToLive" :
                                    fieldId = 8;
                                    break;
                                case "zoomOutLink" :
                                    fieldId = 9;
                                    break;
                                case "text" :
                                    fieldId = 10;
                                    break;
                                case "version" :
                                    fieldId = 11;
                                    break;
                                case "items" :
                                    fieldId = 12;
                                    break;
                                case "type" :
                                    fieldId = 13;
                                    break;
                                case "subtext" :
                                    fieldId = 14;
                                    break;
                                default:
                                    break;
                            }
                            switch (fieldId) {

                                case 0:
                                    // VALUE_NULL is a single token, so storing null here needs no
                                    // further reads to stay aligned; a repeated field name in the
                                    // stream overwrites the earlier value, so the last one wins.
                                    builder.collectionActionList = nestedToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(jp);
                                    break;
                                case 1:
                                    builder.analytics = nestedToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                    break;
                                case 2:
                                    builder.itemTypeToActionMap = nestedToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(jp);
                                    break;
                                case 3:
                                    builder.actionConsequences = nestedToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(jp);
                                    break;
                                case 4:
                                    builder.debugAttributes = nestedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case 5:
                                    builder.zoomInLink = nestedToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                    break;
                                case 6:
                                    builder.presentationData = nestedToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(jp);
                                    break;
                                case 7:
                                    builder.collectionId = nestedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case 8:
                                    builder.timeToLive = nestedToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(jp);
                                    break;
                                case 9:
                                    builder.zoomOutLink = nestedToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                    break;
                                case 10:
                                    builder.text = nestedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case 11:
                                    // Same rule as the tree path: a null version is a contract
                                    // error, not a null value.
                                    if (nestedToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    // Reads the current value token as an int, leaving jp on that
                                    // same scalar token.
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                    break;
                                case 12:
                                    builder.items = nestedToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(jp);
                                    break;
                                case 13:
                                    builder.type = nestedToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(jp);
                                    break;
                                case 14:
                                    builder.subtext = nestedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                default:
                                    // Unknown fields must still be consumed: for an object or
                                    // array Jackson skips to the matching end token, and for a
                                    // scalar it does nothing because the value is already a single
                                    // token.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // A contract error in one field is logged and the loop goes on to the
                            // next token; a parse error or IOException from Jackson is not caught
                            // and ends the parse.
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    break;
                }
            }
            // Run after the object ends, so the order of version and type in the stream does not
            // matter, only whether both were set.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }
}
