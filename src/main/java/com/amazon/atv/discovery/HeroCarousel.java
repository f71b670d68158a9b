/*
 * Defines a carousel type that adds no state to Collection, plus a Jackson-based parser that
 * builds it from JSON. The parser accepts either an already-read JsonNode tree or a streaming
 * JsonParser. Each public parse entry point opens a ServiceTypesProxy trace, calls the matching
 * parseInternal, and closes the trace in a finally block. Each parseInternal maps every JSON field
 * name to a small integer, passes the value to a sub-parser created once in the Parser
 * constructor, and writes the result straight into a HeroCarousel.Builder. A field that breaks its
 * contract is reported and skipped, and version and type are checked with
 * JsonParsingUtils.checkNotNull before build() runs.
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
 * All data lives in Collection; this subclass lets the type be told apart in equals and gives it
 * its own Builder and Parser.
 */
public class HeroCarousel extends Collection {

    /**
     * Private, so instances come only from Builder.build(); the builder is handed whole to the
     * Collection constructor, which holds every value.
     */
    private HeroCarousel(final Builder builder) {
        super(builder);
    }

    /** ---------- Standard Methods ---------- **/

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut: the same reference is equal without comparing any inherited state.
        if (obj == this) {
            return true;
        }

        // Rejects null and any object that is not a HeroCarousel, including a plain Collection
        // with identical contents, before the inherited comparison runs.
        if (!(obj instanceof HeroCarousel)) {
            return false;
        }

        // Once the type matches, equality is decided entirely by Collection's comparison.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode hashes its arguments as an array, which gives 31 plus the
        // inherited hash; for example, an inherited hash of 5 yields 36.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only the class name with empty
        // braces, HeroCarousel{}, and no inherited values appear.
        return MoreObjects.toStringHelper(this).toString();
    }


    /** ---------- Builder ---------- **/

    public static class Builder extends Collection.Builder {

        /**
         * The only way to obtain a HeroCarousel. Every value on this builder comes from
         * Collection.Builder, and the parser below assigns those fields directly before calling
         * this.
         */
        public HeroCarousel build() {
            return new HeroCarousel(this);
        }
    }


    /** ---------- Parser ---------- **/

    public static class Parser extends JacksonJsonParserBase<HeroCarousel> {

        /**
         * Like every sub-parser below, this is built once per Parser and reused for each parse
         * call, so one Parser instance can read many carousels.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        /**
         * Turns the JSON value into a CollectionType constant for the required type field.
         */
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        /**
         * Wraps an Action parser so that a JSON array becomes an ImmutableList of Action; used for
         * collectionActionList.
         */
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads a JSON object keyed by string. Each value is an array of actions, so the result
         * maps each key to its own ImmutableList of Action.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by the four string fields: debugAttributes, collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Create a JsonParser for this type.
         * @param inMapper The ObjectMapper to use when parsing.
         */
        public Parser(final @Nonnull ObjectMapper inMapper) {
            // The base class gets the same mapper that every object sub-parser receives, so nested
            // types are read with one configuration.
            super(inMapper);
            mTimeToLiveParser = new TimeToLive.Parser(inMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(inMapper);
            mItemsParser = new Items.Parser(inMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(inMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(inMapper));
            mAnalyticsParser = new Analytics.Parser(inMapper);
            // Builds its own Action.Parser rather than reusing the one inside mActionListParser.
            // Keys go through the shared string singleton, and each value goes through a separate
            // list parser.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(inMapper)));
            mPresentationDataParser = new PresentationData.Parser(inMapper);
            // The same singleton already used as the map's key parser above, so no new instance is
            // made here.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public @Nonnull HeroCarousel parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace label separates the tree path, "HeroCarousel:ParseTree", from the
            // streaming path, "HeroCarousel:Parse".
            final Object context = proxy.beginTrace("HeroCarousel:ParseTree");

            // The finally block ends the trace on every exit, including an IOException or
            // JsonContractException thrown out of parseInternal, so no trace context is left open.
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(context);
            }
        }

        @Override
        public @Nonnull HeroCarousel parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same trace pattern as the tree overload, with its own label so the two input forms
            // can be told apart.
            final Object context = proxy.beginTrace("HeroCarousel:Parse");

            // The finally block ends the trace even when parseInternal throws partway through the
            // stream.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(context);
            }
        }

        /**
         * Fields are handled in the order the node yields them. An absent field leaves the builder
         * untouched, while an explicit JSON null stores null.
         */
        private @Nonnull HeroCarousel parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before iteration starts; the
            // "HeroCarousel" label names the type in that report.
            JsonParsingUtils.throwIfNotObject(node, "HeroCarousel");
            // Fully qualified so that it names HeroCarousel.Builder rather than the inherited
            // Collection.Builder, which makes build() return a HeroCarousel.
            final com.amazon.atv.discovery.HeroCarousel.Builder builder = new com.amazon.atv.discovery.HeroCarousel.Builder();

            // Each name is looked up again with get, so the value handled is always the one the
            // node holds under that name.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode subNode = node.get(fieldName);

                final int result;
                // Turns the field name into an index for the next switch; the numbers only pair
                // each name with a case. For example, "version" gives 11, which reaches the
                // primitive-int branch, and "collectionActionList" gives 0.
                switch (fieldName) {
                    case "presentationData":
                        result = 6;
                        break;
                    case "subtext":
                        result = 14;
                        break;
                    case "analytics":
                        result = 1;
                        break;
                    case "debugAttributes":
                        result = 4;
                        break;
                    case "zoomOutLink":
                        result = 9;
                        break;
                    case "itemTypeToActionMap":
                        result = 2;
                        break;
                    case "zoomInLink":
                        result = 5;
                        break;
                    case "actionConsequences":
                        result = 3;
                        break;
                    case "text":
                        result = 10;
                        break;
                    case "collectionId":
                        result = 7;
                        break;
                    case "type":
                        result = 13;
                        break;
                    case "items":
                        result = 12;
                        break;
                    case "timeToLive":
                        result = 8;
                        break;
                    case "version":
                        result = 11;
                        break;
                    case "collectionActionList":
                        result = 0;
                        break;
                    // Any name not listed gets -1, which matches no case below, so unknown fields
                    // in the tree are ignored without error.
                    default:
                        result = -1;
                        break;
                }

                // The try covers one field at a time. A contract failure is reported, and the loop
                // moves on to the next name instead of abandoning the whole object.
                try {
                    switch (result) {
                        case 0:
                            // --- collectionActionList ---
                            ImmutableList<Action> collectionActionList = null;
                            // A JSON null is never passed to the sub-parser; null is stored on the
                            // builder instead. Every nullable field below follows this same
                            // pattern.
                            if (!subNode.isNull()) {
                                collectionActionList = mActionListParser.parse(subNode);
                            }
                            builder.collectionActionList = collectionActionList;
                            break;
                        case 1:
                            // --- analytics ---
                            Analytics analytics = null;
                            if (!subNode.isNull()) {
                                analytics = mAnalyticsParser.parse(subNode);
                            }
                            builder.analytics = analytics;
                            break;
                        case 2:
                            // --- itemTypeToActionMap ---
                            ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = null;
                            if (!subNode.isNull()) {
                                itemTypeToActionMap = mItemTypeToActionMapParser.parse(subNode);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            break;
                        case 3:
                            // --- actionConsequences ---
                            ImmutableList<com.amazon.atv.discovery.ActionConsequence> actionConsequences = null;
                            if (!subNode.isNull()) {
                                actionConsequences = mActionConsequencesParser.parse(subNode);
                            }
                            builder.actionConsequences = actionConsequences;
                            break;
                        case 4:
                            // --- debugAttributes ---
                            String debugAttributes = null;
                            if (!subNode.isNull()) {
                                debugAttributes = mStringParser.parse(subNode);
                            }
                            builder.debugAttributes = debugAttributes;
                            break;
                        case 5:
                            // --- zoomInLink ---
                            NavigationalAction zoomInLink = null;
                            if (!subNode.isNull()) {
                                zoomInLink = mNavigationalActionParser.parse(subNode);
                            }
                            builder.zoomInLink = zoomInLink;
                            break;
                        case 6:
                            // --- presentationData ---
                            PresentationData presentationData = null;
                            if (!subNode.isNull()) {
                                presentationData = mPresentationDataParser.parse(subNode);
                            }
                            builder.presentationData = presentationData;
                            break;
                        case 7:
                            // --- collectionId ---
                            String collectionId = null;
                            if (!subNode.isNull()) {
                                collectionId = mStringParser.parse(subNode);
                            }
                            builder.collectionId = collectionId;
                            break;
                        case 8:
                            // --- timeToLive ---
                            TimeToLive timeToLive = null;
                            if (!subNode.isNull()) {
                                timeToLive = mTimeToLiveParser.parse(subNode);
                            }
                            builder.timeToLive = timeToLive;
                            break;
                        case 9:
                            // --- zoomOutLink ---
                            NavigationalAction zoomOutLink = null;
                            if (!subNode.isNull()) {
                                zoomOutLink = mNavigationalActionParser.parse(subNode);
                            }
                            builder.zoomOutLink = zoomOutLink;
                            break;
                        case 10:
                            // --- text ---
                            String text = null;
                            if (!subNode.isNull()) {
                                text = mStringParser.parse(subNode);
                            }
                            builder.text = text;
                            break;
                        case 11:
                            // --- version ---
                            if (subNode.isNull()) {
                                // The contract has version as a primitive int, so null has no
                                // valid meaning. The exception is caught below and logged, and
                                // builder.version is left as it was for the check after the loop.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // Unlike the other fields, version is read with a static helper rather
                            // than a parser held in a field.
                            builder.version = SimpleParsers.parsePrimitiveInt(subNode);
                            break;
                        case 12:
                            // --- items ---
                            Items items = null;
                            if (!subNode.isNull()) {
                                items = mItemsParser.parse(subNode);
                            }
                            builder.items = items;
                            break;
                        case 13:
                            // --- type ---
                            CollectionType type = null;
                            if (!subNode.isNull()) {
                                type = mCollectionTypeParser.parse(subNode);
                            }
                            builder.type = type;
                            break;
                        case 14:
                            // --- subtext ---
                            String subtext = null;
                            if (!subNode.isNull()) {
                                subtext = mStringParser.parse(subNode);
                            }
                            builder.subtext = subtext;
                            break;
                        // Index -1 lands here; the tree is already fully read, so there is nothing
                        // to consume.
                        default:
                            break;
                    }

                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so an IOException from a sub-parser
                    // still leaves the method. The message includes the failing field's name so
                    // the report can be traced back to it.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // version and type are the two fields this parser requires. They are checked only
            // after every field has been tried, so a missing, null or unparseable value for either
            // reaches this check whatever order the fields arrived in.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Streaming version of the tree method, with the same field indices, null rules and
         * required checks. Values are read token by token, so the parser must be sitting on the
         * object's START_OBJECT token when this is called.
         */
        private @Nonnull HeroCarousel parseInternal(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Fully qualified for the same reason as in the tree method, so build() yields a
            // HeroCarousel.
            final com.amazon.atv.discovery.HeroCarousel.Builder builder = new com.amazon.atv.discovery.HeroCarousel.Builder();

            // Expect that this parser is on a START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Advances one token per pass; JsonValidator.isInsideObject decides when the object
            // has ended and the loop stops.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Only a FIELD_NAME token starts a field; any other token reaching this test is
                // passed over.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so subToken shows whether it is JSON null and each
                    // sub-parser starts at the value's first token.
                    parser.nextToken(); //Move to value
                    JsonToken subToken = parser.getCurrentToken();

                    final int result;
                    // Same name-to-index table as the tree method; both tables and both case lists
                    // must change together when a field is added or renamed.
                    switch (fieldName) {
                        case "presentationData":
                            result = 6;
                            break;
                        case "subtext":
                            result = 14;
                            break;
                        case "analytics":
                            result = 1;
                            break;
                        case "debugAttributes":
                            result = 4;
                            break;
                        case "zoomOutLink":
                            result = 9;
                            break;
                        case "itemTypeToActionMap":
                            result = 2;
                            break;
                        case "zoomInLink":
                            result = 5;
                            break;
                        case "actionConsequences":
                            result = 3;
                            break;
                        case "text":
                            result = 10;
                            break;
                        case "collectionId":
                            result = 7;
                            break;
                        case "type":
                            result = 13;
                            break;
                        case "items":
                            result = 12;
                            break;
                        case "timeToLive":
                            result = 8;
                            break;
                        case "version":
                            result = 11;
                            break;
                        case "collectionActionList":
                            result = 0;
                            break;
                        // Unknown names get -1, which falls to the default case below, where the
                        // value is skipped rather than parsed.
                        default:
                            result = -1;
                            break;
                    }

                    // As in the tree form, each field gets its own try, so one bad value does not
                    // stop the fields after it.
                    try {
                        switch (result) {
                            case 0:
                                // --- collectionActionList ---
                                ImmutableList<Action> collectionActionList = null;
                                // The null check reads the current token, not a node. On
                                // VALUE_NULL nothing more needs reading, because that single token
                                // is the whole value.
                                if (subToken != JsonToken.VALUE_NULL) {
                                    collectionActionList = mActionListParser.parse(parser);
                                }
                                // When a name appears twice in the stream, the later value
                                // replaces the earlier one on the builder, even if the later value
                                // is null.
                                builder.collectionActionList = collectionActionList;
                                break;
                            case 1:
                                // --- analytics ---
                                Analytics analytics = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    analytics = mAnalyticsParser.parse(parser);
                                }
                                builder.analytics = analytics;
                                break;
                            case 2:
                                // --- itemTypeToActionMap ---
                                ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    itemTypeToActionMap = mItemTypeToActionMapParser.parse(parser);
                                }
                                builder.itemTypeToActionMap = itemTypeToActionMap;
                                break;
                            case 3:
                                // --- actionConsequences ---
                                ImmutableList<com.amazon.atv.discovery.ActionConsequence> actionConsequences = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    actionConsequences = mActionConsequencesParser.parse(parser);
                                }
                                builder.actionConsequences = actionConsequences;
                                break;
                            case 4:
                                // --- debugAttributes ---
                                String debugAttributes = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    debugAttributes = mStringParser.parse(parser);
                                }
                                builder.debugAttributes = debugAttributes;
                                break;
                            case 5:
                                // --- zoomInLink ---
                                NavigationalAction zoomInLink = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    zoomInLink = mNavigationalActionParser.parse(parser);
                                }
                                builder.zoomInLink = zoomInLink;
                                break;
                            case 6:
                                // --- presentationData ---
                                PresentationData presentationData = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    presentationData = mPresentationDataParser.parse(parser);
                                }
                                builder.presentationData = presentationData;
                                break;
                            case 7:
                                // --- collectionId ---
                                String collectionId = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    collectionId = mStringParser.parse(parser);
                                }
                                builder.collectionId = collectionId;
                                break;
                            case 8:
                                // --- timeToLive ---
                                TimeToLive timeToLive = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    timeToLive = mTimeToLiveParser.parse(parser);
                                }
                                builder.timeToLive = timeToLive;
                                break;
                            case 9:
                                // --- zoomOutLink ---
                                NavigationalAction zoomOutLink = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    zoomOutLink = mNavigationalActionParser.parse(parser);
                                }
                                builder.zoomOutLink = zoomOutLink;
                                break;
                            case 10:
                                // --- text ---
                                String text = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    text = mStringParser.parse(parser);
                                }
                                builder.text = text;
                                break;
                            case 11:
                                // --- version ---
                                if (subToken == JsonToken.VALUE_NULL) {
                                    // Same rule as the tree form: a null version is reported and
                                    // skipped, and the required check after the loop still
                                    // applies.
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // Reads the int from the parser's current value token.
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case 12:
                                // --- items ---
                                Items items = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    items = mItemsParser.parse(parser);
                                }
                                builder.items = items;
                                break;
                            case 13:
                                // --- type ---
                                CollectionType type = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    type = mCollectionTypeParser.parse(parser);
                                }
                                builder.type = type;
                                break;
                            case 14:
                                // --- subtext ---
                                String subtext = null;
                                if (subToken != JsonToken.VALUE_NULL) {
                                    subtext = mStringParser.parse(parser);
                                }
                                builder.subtext = subtext;
                                break;
                            default:
                                // Unknown field: skip its value, including any nested content
                                parser.skipChildren();
                                break;
                        }

                    } catch (final JsonContractException e) {
                        // Reports the field by name and continues with the next token, matching
                        // the tree form's handling of contract failures.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same two required checks as the tree form, run once the stream has reached the
            // end of the object.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }
}
