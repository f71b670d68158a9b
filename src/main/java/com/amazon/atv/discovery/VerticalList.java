/*
 * Builds immutable VerticalList values from JSON and gives them value equality through the
 * Collection base type. VerticalList adds no state of its own, so equals, hashCode and toString
 * only wrap the inherited behaviour. The nested Parser reads either a Jackson tree (JsonNode) or a
 * streaming JsonParser. Both paths fill a fresh Builder field by field, record a per-field
 * JsonContractException and keep going, then check version and type before calling build. Each
 * public parse call is wrapped in a trace that is closed in a finally block, so the trace ends
 * even when parsing throws.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A Collection whose content is held in the inherited fields; the subclass only marks the list as
 * vertical for instanceof checks and equality.
 */
public class VerticalList extends Collection {
    /**
     * All field values come from the inherited Builder fields, which Collection's constructor
     * reads; this constructor only forwards the builder.
     */
    protected VerticalList(final VerticalList.Builder builder) {
        super(builder);
    }

    /**
     * Identity is a shortcut; the instanceof check makes any non-VerticalList unequal even if its
     * inherited fields match, and super.equals then compares those fields.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof VerticalList)) {
            return false;
        } else {
            return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        // There is no extra state to mix in, so the hash derives only from the Collection hash.
        int result = super.hashCode();
        // Guava's varargs hashCode on one value gives 31 plus that value, so a super hash of 10
        // yields 41; equal lists still get equal hashes.
        return Objects.hashCode(result);
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the text is only the simple class name with empty
        // braces, as in VerticalList{}.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        return helper.toString();
    }

    /**
     * Inherits every settable field from Collection.Builder; the Parser writes those fields
     * directly before calling build.
     */
    public static class Builder extends Collection.Builder {
        @Nonnull
        public VerticalList build() {
            // The builder itself is handed to the constructor, so fields changed after build do
            // not matter only if Collection copies them; reuse one builder per list.
            return new VerticalList(this);
        }
    }

    /**
     * Holds one sub-parser per nested JSON type, created once in the constructor and reused for
     * every field and every call.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalList>  {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by both zoomInLink and zoomOutLink, since both hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses a JSON object whose keys are read as strings and whose values are each parsed as
         * a list of Action.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every object-typed sub-parser gets the same ObjectMapper, so tree and stream parsing of
         * nested values use one Jackson configuration.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Builds its own Action list parser for the map values instead of reusing
            // mActionListParser; the two parse the same element type.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public VerticalList parse(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // The trace label ParseTree tells tree parsing apart from the streaming Parse label
            // below.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("VerticalList:ParseTree");

            try {
                return parseInternal(rootNode);
            } finally {
                // Runs whether parseInternal returns or throws, so every beginTrace is matched by
                // one endTrace.
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public VerticalList parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("VerticalList:Parse");

            try {
                // Same trace pattern as the tree overload, around the streaming parseInternal.
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // The root must be a JSON object; any other node kind is rejected here before a
            // builder is made.
            JsonParsingUtils.throwIfNotObject(rootNode, "VerticalList");

            final VerticalList.Builder builder = new VerticalList.Builder();

            // Walks the object's keys in order; a key not matched by the switch falls to the
            // default branch and is ignored.
            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode currentNode = rootNode.get(fieldName);

                // The try wraps one field at a time, so a contract failure in one value loses only
                // that field and the loop moves on to the next key.
                try {
                    switch (fieldName) {
                        case "collectionActionList":
                            // A JSON null sets the builder field to null explicitly rather than
                            // leaving it untouched; the same pattern repeats for every object or
                            // string field below.
                            if (!currentNode.isNull()) {
                                builder.collectionActionList = mActionListParser.parse(currentNode);
                            } else {
                                builder.collectionActionList = null;
                            }
                            break;
                        case "analytics":
                            if (!currentNode.isNull()) {
                                builder.analytics = mAnalyticsParser.parse(currentNode);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case "itemTypeToActionMap":
                            if (!currentNode.isNull()) {
                                builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(currentNode);
                            } else {
                                builder.itemTypeToActionMap = null;
                            }
                            break;
                        case "actionConsequences":
                            if (!currentNode.isNull()) {
                                builder.actionConsequences = mActionConsequencesParser.parse(currentNode);
                            } else {
                                builder.actionConsequences = null;
                            }
                            break;
                        case "debugAttributes":
                            if (!currentNode.isNull()) {
                                builder.debugAttributes = mStringParser.parse(currentNode);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        case "zoomInLink":
                            if (!currentNode.isNull()) {
                                builder.zoomInLink = mNavigationalActionParser.parse(currentNode);
                            } else {
                                builder.zoomInLink = null;
                            }
                            break;
                        case "presentationData":
                            if (!currentNode.isNull()) {
                                builder.presentationData = mPresentationDataParser.parse(currentNode);
                            } else {
                                builder.presentationData = null;
                            }
                            break;
                        case "collectionId":
                            if (!currentNode.isNull()) {
                                builder.collectionId = mStringParser.parse(currentNode);
                            } else {
                                builder.collectionId = null;
                            }
                            break;
                        case "timeToLive":
                            if (!currentNode.isNull()) {
                                builder.timeToLive = mTimeToLiveParser.parse(currentNode);
                            } else {
                                builder.timeToLive = null;
                            }
                            break;
                        case "zoomOutLink":
                            if (!currentNode.isNull()) {
                                builder.zoomOutLink = mNavigationalActionParser.parse(currentNode);
                            } else {
                                builder.zoomOutLink = null;
                            }
                            break;
                        case "text":
                            if (!currentNode.isNull()) {
                                builder.text = mStringParser.parse(currentNode);
                            } else {
                                builder.text = null;
                            }
                            break;
                        // Version is a primitive, so null cannot be stored; the throw here is
                        // caught by the catch below, reported, and version keeps its prior builder
                        // value.
                        case "version":
                            if (!currentNode.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "items":
                            if (!currentNode.isNull()) {
                                builder.items = mItemsParser.parse(currentNode);
                            } else {
                                builder.items = null;
                            }
                            break;
                        case "type":
                            if (!currentNode.isNull()) {
                                // The enum parser maps the JSON value to a CollectionType; type is
                                // one of the two fields checked after the loop.
                                builder.type = mCollectionTypeParser.parse(currentNode);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "subtext":
                            if (!currentNode.isNull()) {
                                builder.subtext = mStringParser.parse(currentNode);
                            } else {
                                builder.subtext = null;
                            }
                            break;
                        // Unknown keys need no action in tree mode because the whole object is
                        // already in memory.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the failure with the field name and does not rethrow, so parsing
                    // continues with the remaining fields.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after all fields are read, so a version or type that was missing, null, or
            // failed to parse is caught here even though the loop kept going.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // Only reached once both required checks pass; every other field may still be null.
            return builder.build();
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final VerticalList.Builder builder = new VerticalList.Builder();
            // The caller must have advanced to START_OBJECT already; any other current token fails
            // here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Reads one token per pass; only FIELD_NAME tokens start work, and the loop stops when
            // isInsideObject reports the token is outside the object.
            while (true) {
                JsonToken token = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(token)) {
                    if (token == JsonToken.FIELD_NAME) {
                        String field = jsonParser.getCurrentName();
                        // Moves from the key to its value, so each sub-parser below starts on the
                        // first token of the value, and VALUE_NULL can be tested first.
                        jsonParser.nextToken();
                        token = jsonParser.getCurrentToken();

                        try {
                            switch (field) {
                                case "collectionActionList":
                                    // A JSON null sets the field to null without calling a
                                    // sub-parser; the same pattern repeats for each field below
                                    // except version.
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.collectionActionList = mActionListParser.parse(jsonParser);
                                    } else {
                                        builder.collectionActionList = null;
                                    }
                                    break;
                                case "analytics":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.analytics = mAnalyticsParser.parse(jsonParser);
                                    } else {
                                        builder.analytics = null;
                                    }
                                    break;
                                case "itemTypeToActionMap":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(jsonParser);
                                    } else {
                                        builder.itemTypeToActionMap = null;
                                    }
                                    break;
                                case "actionConsequences":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.actionConsequences = mActionConsequencesParser.parse(jsonParser);
                                    } else {
                                        builder.actionConsequences = null;
                                    }
                                    break;
                                case "debugAttributes":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.debugAttributes = mStringParser.parse(jsonParser);
                                    } else {
                                        builder.debugAttributes = null;
                                    }
                                    break;
                                case "zoomInLink":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.zoomInLink = mNavigationalActionParser.parse(jsonParser);
                                    } else {
                                        builder.zoomInLink = null;
                                    }
                                    break;
                                case "presentationData":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.presentationData = mPresentationDataParser.parse(jsonParser);
                                    } else {
                                        builder.presentationData = null;
                                    }
                                    break;
                                case "collectionId":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.collectionId = mStringParser.parse(jsonParser);
                                    } else {
                                        builder.collectionId = null;
                                    }
                                    break;
                                case "timeToLive":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.timeToLive = mTimeToLiveParser.parse(jsonParser);
                                    } else {
                                        builder.timeToLive = null;
                                    }
                                    break;
                                case "zoomOutLink":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.zoomOutLink = mNavigationalActionParser.parse(jsonParser);
                                    } else {
                                        builder.zoomOutLink = null;
                                    }
                                    break;
                                case "text":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.text = mStringParser.parse(jsonParser);
                                    } else {
                                        builder.text = null;
                                    }
                                    break;
                                case "version":
                                    // As in tree mode, a null version throws inside the try, the
                                    // catch reports it, and the final check decides whether the
                                    // list is valid.
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                    } else {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    break;
                                case "items":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.items = mItemsParser.parse(jsonParser);
                                    } else {
                                        builder.items = null;
                                    }
                                    break;
                                case "type":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.type = mCollectionTypeParser.parse(jsonParser);
                                    } else {
                                        builder.type = null;
                                    }
                                    break;
                                case "subtext":
                                    if (token != JsonToken.VALUE_NULL) {
                                        builder.subtext = mStringParser.parse(jsonParser);
                                    } else {
                                        builder.subtext = null;
                                    }
                                    break;
                                default:
                                    // Skips a nested object or array for an unknown key so the
                                    // next nextToken lands on the following key; for a scalar
                                    // Jackson skips nothing and the next token read moves past it.
                                    jsonParser.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            // Logs and swallows the contract failure for this one field so the
                            // streaming loop keeps reading.
                            ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // Leaves the loop once the token is no longer inside the object, ending the
                    // field scan.
                    break;
                }
            }

            // Same required-field checks as the tree path, applied after the whole object is
            // consumed.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

    }
}
