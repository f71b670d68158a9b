/*
 * Defines a grid preview that adds no state to Collection, with a parser that fills the
 * Collection-shaped builder from JSON. The parser's constructor makes one sub-parser per field and
 * reuses them for every parse. The sub-parsers cover an enum, strings, nested objects, lists and a
 * string-to-list map. Each public parse opens a trace and delegates to a tree or streaming
 * parseInternal. That method matches fields in any order, turns a JSON null into a null field,
 * reports a field that fails and moves on. After the loop, type is checked before build hands the
 * builder to the private constructor.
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
 * A grid preview built from a seed. The app reads none of its own fields.
 */
public class SeededGridPreview extends Collection {
    /**
     * Every field is copied by the Collection constructor; nothing is stored here.
     */
    private SeededGridPreview(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Returns false for any object that isn't a SeededGridPreview before Collection.equals
        // compares the fields.
        if (!(obj instanceof SeededGridPreview)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the Collection hash in a one-element array hash, so a base hash h becomes 31 + h
        // and equal previews still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Lists the fifteen inherited fields in the same order as the parser's cases.
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .add("text", text)
            .add("subtext", subtext)
            .add("items", items)
            .add("zoomInLink", zoomInLink)
            .add("zoomOutLink", zoomOutLink)
            .add("timeToLive", timeToLive)
            .add("collectionId", collectionId)
            .add("presentationData", presentationData)
            .add("collectionActionList", collectionActionList)
            .add("itemTypeToActionMap", itemTypeToActionMap)
            .add("actionConsequences", actionConsequences)
            .add("analytics", analytics)
            .add("debugAttributes", debugAttributes)
            .toString();
    }

    /**
     * JSON parser for {@link SeededGridPreview}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SeededGridPreview> {
        /**
         * Sub-parsers are built once in the constructor and shared by the tree and streaming
         * paths, so one Parser can serve many parses.
         */
        private final EnumParser<CollectionType> mtypeParser;
        /**
         * text, subtext, collectionId and debugAttributes all hold the same shared
         * StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mtextParser;
        private final SimpleParsers.StringParser msubtextParser;
        private final Items.Parser mitemsParser;
        private final NavigationalAction.Parser mzoomInLinkParser;
        private final NavigationalAction.Parser mzoomOutLinkParser;
        private final TimeToLive.Parser mtimeToLiveParser;
        private final SimpleParsers.StringParser mcollectionIdParser;
        private final PresentationData.Parser mpresentationDataParser;
        /**
         * Reads each array element with one Action parser made for this field.
         */
        private final ListParser<Action> mcollectionActionListParser;
        /**
         * Keys are read as strings and each value as a list of actions, through a second Action
         * parser separate from the one the action list uses.
         */
        private final MapParser<String, ImmutableList<Action>> mitemTypeToActionMapParser;
        private final ListParser<ActionConsequence> mactionConsequencesParser;
        private final Analytics.Parser manalyticsParser;
        private final SimpleParsers.StringParser mdebugAttributesParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Built from CollectionType, so the type field is read as one of that enum's
            // constants.
            mtypeParser = EnumParser.newParser(CollectionType.class);
            mtextParser = SimpleParsers.StringParser.INSTANCE;
            msubtextParser = SimpleParsers.StringParser.INSTANCE;
            mitemsParser = new Items.Parser(mapper);
            mzoomInLinkParser = new NavigationalAction.Parser(mapper);
            // zoomInLink and zoomOutLink each get their own NavigationalAction parser, though both
            // read the same shape.
            mzoomOutLinkParser = new NavigationalAction.Parser(mapper);
            mtimeToLiveParser = new TimeToLive.Parser(mapper);
            mcollectionIdParser = SimpleParsers.StringParser.INSTANCE;
            mpresentationDataParser = new PresentationData.Parser(mapper);
            mcollectionActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mitemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mactionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            manalyticsParser = new Analytics.Parser(mapper);
            mdebugAttributesParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public SeededGridPreview parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SeededGridPreview:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                // Runs on both return and throw, so every beginTrace here is matched by one
                // endTrace.
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SeededGridPreview parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name tells streaming parses apart from tree parses.
            final Object trace = proxy.beginTrace("SeededGridPreview:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SeededGridPreview parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SeededGridPreview");
            // A fresh builder per call keeps one parse's values out of the next.
            final Builder builder = new Builder();
            // Field order in the JSON doesn't matter; names not matched below reach the default
            // case and are dropped.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "type":
                            // A JSON null is stored as null without calling the sub-parser; every
                            // non-int field below follows this pattern.
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "version":
                            // version is an int and can't hold null, so null is reported and
                            // version stays at its default of 0, as it does when the field is
                            // missing.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "text":
                            builder.text = value.isNull() ? null : mtextParser.parse(value);
                            break;
                        case "subtext":
                            builder.subtext = value.isNull() ? null : msubtextParser.parse(value);
                            break;
                        case "items":
                            builder.items = value.isNull() ? null : mitemsParser.parse(value);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = value.isNull() ? null : mzoomInLinkParser.parse(value);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = value.isNull() ? null : mzoomOutLinkParser.parse(value);
                            break;
                        case "timeToLive":
                            builder.timeToLive = value.isNull() ? null : mtimeToLiveParser.parse(value);
                            break;
                        case "collectionId":
                            builder.collectionId = value.isNull() ? null : mcollectionIdParser.parse(value);
                            break;
                        case "presentationData":
                            builder.presentationData = value.isNull() ? null : mpresentationDataParser.parse(value);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList = value.isNull() ? null : mcollectionActionListParser.parse(value);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = value.isNull() ? null : mitemTypeToActionMapParser.parse(value);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = value.isNull() ? null : mactionConsequencesParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : manalyticsParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null : mdebugAttributesParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught per field, so a bad field leaves its
                    // builder slot as it was, while an IOException from a sub-parser ends the
                    // whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the loop because a type that was null, missing or failed to parse was
            // only left null inside it. For {"version": 2} the loop sets version to 2 and leaves
            // type null, so this check sees null.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Any optional field not set above reaches build as null, or 0 for version.
            return builder.build();
        }

        @Nonnull
        private SeededGridPreview parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must have moved the parser onto this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Reads one token at a time while isInsideObject holds; tokens that aren't field names
            // are passed over just below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value before any case runs, so each sub-parser starts at the
                // value's first token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "type":
                            // As in the tree path, null is kept as null without calling the
                            // sub-parser; a scalar null has no children to skip.
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "version":
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // parsePrimitiveInt reads the current value token that the nextToken
                            // call above moved to.
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "text":
                            builder.text = isNull ? null : mtextParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = isNull ? null : msubtextParser.parse(parser);
                            break;
                        case "items":
                            builder.items = isNull ? null : mitemsParser.parse(parser);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = isNull ? null : mzoomInLinkParser.parse(parser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = isNull ? null : mzoomOutLinkParser.parse(parser);
                            break;
                        case "timeToLive":
                            builder.timeToLive = isNull ? null : mtimeToLiveParser.parse(parser);
                            break;
                        case "collectionId":
                            builder.collectionId = isNull ? null : mcollectionIdParser.parse(parser);
                            break;
                        case "presentationData":
                            builder.presentationData = isNull ? null : mpresentationDataParser.parse(parser);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList = isNull ? null : mcollectionActionListParser.parse(parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = isNull ? null : mitemTypeToActionMapParser.parse(parser);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = isNull ? null : mactionConsequencesParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = isNull ? null : manalyticsParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = isNull ? null : mdebugAttributesParser.parse(parser);
                            break;
                        default:
                            // Unlike the tree path, unknown fields must be consumed here:
                            // skipChildren jumps over a nested object or array so the next
                            // nextToken lands on the following field name, and it does nothing on
                            // a scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // One failing field doesn't stop the loop; its builder slot keeps its previous
                    // value.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Both entry points apply the same required check on type after reading all fields.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link SeededGridPreview}.
     */
    public static class Builder extends Collection.Builder {

        @Nonnull
        public SeededGridPreview build() {
            // Each call builds a new preview from the builder's current fields, so one builder can
            // yield several previews.
            return new SeededGridPreview(this);
        }
    }
}
