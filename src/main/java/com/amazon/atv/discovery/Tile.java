/*
 * Turns JSON into a Tile, a Collection that adds no state of its own. A nested Parser fills a
 * Builder and calls build. The Parser accepts either a Jackson tree (JsonNode) or a streaming
 * JsonParser. Each public parse opens a trace, delegates to the matching parseInternal, and ends
 * the trace in a finally block. Both parseInternal variants send each known field name to a
 * sub-parser and store the result on the Builder fields inherited from Collection.Builder. They
 * log fields that break their contract and keep going, then check version and type before
 * building.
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
 * Adds no fields, so all data, including every field the parser fills, lives in Collection and
 * Collection.Builder; the Tile type itself affects only equals, hashCode and toString.
 */
public class Tile
extends Collection {

    /**
     * Private, so instances come only from Builder.build; all field copying happens in the
     * Collection constructor this forwards to.
     */
    private Tile(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // The instanceof check makes Tile.equals return false for a plain Collection or any
        // non-Tile subclass, even one holding the same data.
        if ( ! (obj instanceof Tile))
            return false;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava Objects.hashCode wraps the single value in an array and returns Arrays.hashCode of
        // it, which is 31 + h: a super hash of 5 gives 36. Equal Tiles still hash alike whenever
        // Collection's hashCode agrees with its equals, since equality here requires super.equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so this yields only the class name with empty braces,
        // Tile{}, and shows none of the inherited data.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * A parser for {@link Tile}.
     */
    public static class Parser extends JacksonJsonParserBase<Tile>  {

        /**
         * Builds one sub-parser per field kind up front, all sharing the given ObjectMapper, and
         * keeps them in final fields that both parseInternal variants reuse for every field and
         * every call.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            // Turns the type field's value into a CollectionType constant.
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            // Wraps an Action parser in a ListParser for collectionActionList; the map parser
            // below builds its own separate Action parser for its values.
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Keys are read as strings and each value as a list of Action, giving an ImmutableMap
            // from an item type name to that type's actions.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            // One string parser serves the four string fields: debugAttributes, collectionId, text
            // and subtext.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses an {@link Tile} from a JsonNode.
         * @param jsonNode the node to parse.
         * @return a {@link Tile}
         * @throws IOException
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // The tree path traces under Tile:ParseTree and the streaming path under Tile:Parse,
            // keeping the two apart in traces; the finally block ends the trace even when
            // parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("Tile:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parses a {@link Tile} from raw JSON.
         * @param jsonParser a JsonParser used to consume JSON and produce a {@link Tile}.
         * @return a {@link Tile}
         * @throws IOException, JsonParseException
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // Same trace pattern as the tree overload: the token returned by beginTrace must be
            // handed back to endTrace.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceToken = proxy.beginTrace("Tile:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, which are parsed the same way into
         * NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Consumes a JsonNode and produces an {@link Tile}.
         * @param jsonNode a JsonNode to consume.
         * @return an {@link Tile} parsed from jsonNode
         * @throws IOException
         */
        @Nonnull
        private Tile parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any builder field is touched.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Tile");
            final Builder builder = new Builder();
            // Walks the object's names in their stored order; an object node holds each name once,
            // so in this path each builder field is assigned at most once.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = jsonNode.get(fieldName);

                // Lookup and dispatch are split into two switches. The first maps a known name to
                // 0 through 14. Any other name leaves -1, which matches no case in the second
                // switch, so unknown fields are ignored without error and need no skipping, since
                // the tree is already built.
                int tmpId = -1;
                try {
                    switch (fieldName) {
                        case "collectionActionList": tmpId = 0; break;
                        case "analytics": tmpId = 1; break;
                        case "itemTypeToActionMap": tmpId = 2; break;
                        case "actionConsequences": tmpId = 3; break;
                        case "debugAttributes": tmpId = 4; break;
                        case "zoomInLink": tmpId = 5; break;
                        case "presentationData": tmpId = 6; break;
                        case "collectionId": tmpId = 7; break;
                        case "timeToLive": tmpId = 8; break;
                        case "zoomOutLink": tmpId = 9; break;
                        case "text": tmpId = 10; break;
                        case "version": tmpId = 11; break;
                        case "items": tmpId = 12; break;
                        case "type": tmpId = 13; break;
                        case "subtext": tmpId = 14; break;
                    }

                    switch (tmpId) {
                        case 0: //collectionActionList
                        {
                            // Every optional field follows this pattern: a JSON null stores null
                            // on the builder, otherwise the sub-parser's result is stored. For
                            // example, "analytics": null sets builder.analytics to null.
                            ImmutableList<Action> tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mActionListParser.parse(fieldValue);
                            }
                            builder.collectionActionList = tmp;
                            break;
                        }
                        case 1: //analytics
                        {
                            Analytics tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mAnalyticsParser.parse(fieldValue);
                            }
                            builder.analytics = tmp;
                            break;
                        }
                        case 2: //itemTypeToActionMap
                        {
                            ImmutableMap<String, ImmutableList<Action>> tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mItemTypeToActionMapParser.parse(fieldValue);
                            }
                            builder.itemTypeToActionMap = tmp;
                            break;
                        }
                        case 3: //actionConsequences
                        {
                            ImmutableList<ActionConsequence> tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mActionConsequencesParser.parse(fieldValue);
                            }
                            builder.actionConsequences = tmp;
                            break;
                        }
                        case 4: //debugAttributes
                        {
                            String tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mStringParser.parse(fieldValue);
                            }
                            builder.debugAttributes = tmp;
                            break;
                        }
                        case 5: //zoomInLink
                        {
                            NavigationalAction tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mNavigationalActionParser.parse(fieldValue);
                            }
                            builder.zoomInLink = tmp;
                            break;
                        }
                        case 6: //presentationData
                        {
                            PresentationData tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mPresentationDataParser.parse(fieldValue);
                            }
                            builder.presentationData = tmp;
                            break;
                        }
                        case 7: //collectionId
                        {
                            String tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mStringParser.parse(fieldValue);
                            }
                            builder.collectionId = tmp;
                            break;
                        }
                        case 8: //timeToLive
                        {
                            TimeToLive tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mTimeToLiveParser.parse(fieldValue);
                            }
                            builder.timeToLive = tmp;
                            break;
                        }
                        case 9: //zoomOutLink
                        {
                            NavigationalAction tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mNavigationalActionParser.parse(fieldValue);
                            }
                            builder.zoomOutLink = tmp;
                            break;
                        }
                        case 10: //text
                        {
                            String tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mStringParser.parse(fieldValue);
                            }
                            builder.text = tmp;
                            break;
                        }
                        case 11: //version
                        {
                            int tmp = 0;
                            // version is a primitive int, so null has no representation. A null
                            // value throws JsonContractException, which the catch below logs, and
                            // builder.version keeps whatever it held before.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException(
                                    "primitive field " + fieldName + " can't be null");
                            }
                            tmp = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.version = tmp;
                            break;
                        }
                        case 12: //items
                        {
                            Items tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mItemsParser.parse(fieldValue);
                            }
                            builder.items = tmp;
                            break;
                        }
                        case 13: //type
                        {
                            CollectionType tmp = null;
                            if ( ! fieldValue.isNull()) {
                                // Whatever EnumParser throws for a string it cannot map either
                                // lands in the catch below, if it is a JsonContractException, or
                                // leaves this method.
                                tmp = mCollectionTypeParser.parse(fieldValue);
                            }
                            builder.type = tmp;
                            break;
                        }
                        case 14: //subtext
                        {
                            String tmp = null;
                            if ( ! fieldValue.isNull()) {
                                tmp = mStringParser.parse(fieldValue);
                            }
                            builder.subtext = tmp;
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, once per field. The failure is
                    // reported through ServiceTypesProxy and the loop moves on, so one bad field
                    // does not stop the remaining fields from being read. An IOException or any
                    // other exception still leaves the method.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Tile so we may drop " +
                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These run after every field has been seen, so required fields may appear anywhere in
            // the object. A tile whose type was missing, null or failed to parse reaches this
            // check with builder.type still null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Consumes a JsonParser and produces an {@link Tile}.
         * @param jsonParser a JsonParser to consume.
         * @return an {@link Tile} parsed from jsonParser
         * @throws IOException
         */
        @Nonnull
        private Tile parseInternal(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition for the streaming path: the caller must already have moved the parser
            // onto the object's START_OBJECT token; checkEqual verifies this against the current
            // token rather than advancing.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass reads one token and continues while JsonValidator.isInsideObject accepts
            // it, so the loop sees field names and any token a branch left unconsumed.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token reaching here is passed
                // over.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                // Unlike the tree path, a name repeated in the stream is parsed each time, and the
                // last assignment to the builder field wins.
                String fieldName = jsonParser.getCurrentName();
                // Advances to the value's first token, so each sub-parser starts on START_OBJECT,
                // START_ARRAY or a scalar, and fieldValue records which one for the null checks.
                jsonParser.nextToken();
                JsonToken fieldValue = jsonParser.getCurrentToken();

                int tmpId = -1;
                try {
                    switch (fieldName) {
                        case "collectionActionList": tmpId = 0; break;
                        case "analytics": tmpId = 1; break;
                        case "itemTypeToActionMap": tmpId = 2; break;
                        case "actionConsequences": tmpId = 3; break;
                        case "debugAttributes": tmpId = 4; break;
                        case "zoomInLink": tmpId = 5; break;
                        case "presentationData": tmpId = 6; break;
                        case "collectionId": tmpId = 7; break;
                        case "timeToLive": tmpId = 8; break;
                        case "zoomOutLink": tmpId = 9; break;
                        case "text": tmpId = 10; break;
                        case "version": tmpId = 11; break;
                        case "items": tmpId = 12; break;
                        case "type": tmpId = 13; break;
                        case "subtext": tmpId = 14; break;
                    }

                    switch (tmpId) {
                        case 0: //collectionActionList
                        {
                            ImmutableList<Action> tmp = null;
                            // A VALUE_NULL is a single token, so leaving it unconsumed is enough:
                            // the loop's next nextToken moves past it. For the same reason, each
                            // non-null branch relies on its sub-parser finishing on the value's
                            // last token.
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mActionListParser.parse(jsonParser);
                            }
                            builder.collectionActionList = tmp;
                            break;
                        }
                        case 1: //analytics
                        {
                            Analytics tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mAnalyticsParser.parse(jsonParser);
                            }
                            builder.analytics = tmp;
                            break;
                        }
                        case 2: //itemTypeToActionMap
                        {
                            ImmutableMap<String, ImmutableList<Action>> tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mItemTypeToActionMapParser.parse(jsonParser);
                            }
                            builder.itemTypeToActionMap = tmp;
                            break;
                        }
                        case 3: //actionConsequences
                        {
                            ImmutableList<ActionConsequence> tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mActionConsequencesParser.parse(jsonParser);
                            }
                            builder.actionConsequences = tmp;
                            break;
                        }
                        case 4: //debugAttributes
                        {
                            String tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mStringParser.parse(jsonParser);
                            }
                            builder.debugAttributes = tmp;
                            break;
                        }
                        case 5: //zoomInLink
                        {
                            NavigationalAction tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mNavigationalActionParser.parse(jsonParser);
                            }
                            builder.zoomInLink = tmp;
                            break;
                        }
                        case 6: //presentationData
                        {
                            PresentationData tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mPresentationDataParser.parse(jsonParser);
                            }
                            builder.presentationData = tmp;
                            break;
                        }
                        case 7: //collectionId
                        {
                            String tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mStringParser.parse(jsonParser);
                            }
                            builder.collectionId = tmp;
                            break;
                        }
                        case 8: //timeToLive
                        {
                            TimeToLive tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mTimeToLiveParser.parse(jsonParser);
                            }
                            builder.timeToLive = tmp;
                            break;
                        }
                        case 9: //zoomOutLink
                        {
                            NavigationalAction tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mNavigationalActionParser.parse(jsonParser);
                            }
                            builder.zoomOutLink = tmp;
                            break;
                        }
                        case 10: //text
                        {
                            String tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mStringParser.parse(jsonParser);
                            }
                            builder.text = tmp;
                            break;
                        }
                        case 11: //version
                        {
                            int tmp = 0;
                            // As in the tree path, a null version throws and is logged by the
                            // catch. The lone null token needs no skipping.
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                    "primitive field " + fieldName + " can't be null");
                            }
                            tmp = SimpleParsers.parsePrimitiveInt(jsonParser);
                            builder.version = tmp;
                            break;
                        }
                        case 12: //items
                        {
                            Items tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mItemsParser.parse(jsonParser);
                            }
                            builder.items = tmp;
                            break;
                        }
                        case 13: //type
                        {
                            CollectionType tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mCollectionTypeParser.parse(jsonParser);
                            }
                            builder.type = tmp;
                            break;
                        }
                        case 14: //subtext
                        {
                            String tmp = null;
                            if (fieldValue != JsonToken.VALUE_NULL) {
                                tmp = mStringParser.parse(jsonParser);
                            }
                            builder.subtext = tmp;
                            break;
                        }
                        // Unknown fields must be consumed here, unlike the tree path. skipChildren
                        // jumps from START_OBJECT or START_ARRAY to the matching end token and
                        // does nothing on a scalar, so the next nextToken lands on the following
                        // field name. For {"extra":{"a":1},"version":2}, the inner object is
                        // skipped and version is then read.
                        default:
                            // unknown field: skip its value
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Tile so we may " +
                    "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same post-loop checks on version and type as the tree path, applied after the whole
            // object has been streamed.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * A builder for {@link Tile}.
     */
    public static class Builder extends Collection.Builder {

        /**
         * Starts with every inherited field at its default; the parser assigns fields directly
         * instead of through setters.
         */
        public Builder() {
        }

        /**
         * @return A new {@link Tile}.
         */
        public Tile build() {
            // Passes this builder to the private Tile constructor, which forwards it to the
            // Collection constructor.
            return new Tile(this);
        }

    }

} // public class Tile
