/*
 * Models a collection of text links that also carries the index of the selected link, and turns
 * JSON into that model. Parser reads either a JsonNode tree or a streaming JsonParser. Both routes
 * switch on each field name, write the decoded value into a Builder, and finish with build(),
 * which hands the Builder to the private constructor. The common collection fields live in the
 * Collection base and its Builder; selected is the only field added here. A failure on one field
 * is reported to ServiceTypesProxy and parsing moves on, so a result can still be built when some
 * fields failed.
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
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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
import javax.annotation.Nullable;

/**
 * Collection used to create text links. Adds the index of the selected link
 * to the common collection fields.
 */
public class SelectableTextLinks extends Collection {

    /**
     * Returns the selected index
     */
    public final int selected;

    /**
     * Only reachable through Builder.build(). The superclass constructor reads the common fields
     * from the same Builder, and selected is then taken as is, so a selected that was never set
     * ends up as 0, the int default.
     */
    private SelectableTextLinks(@Nonnull final SelectableTextLinks.Builder builder) {
        super(builder);

        this.selected = builder.selected;
    }

    /**
     * Two instances are equal only when the inherited Collection fields match under super.equals
     * and selected is the same index. The instanceof test also rejects null before any field is
     * read.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SelectableTextLinks)) {
            return false;
        } else if (!super.equals(o)) {
            return false;
        }

        final SelectableTextLinks other = (SelectableTextLinks) o;

        // Objects.equal boxes both ints; since neither box can be null, this is a plain value
        // comparison of the two indexes.
        return Objects.equal(this.selected, other.selected);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with selected, so objects that are equal under equals also share a
        // hash code.
        return Objects.hashCode(super.hashCode(),
            this.selected);
    }

    @Override
    public String toString() {
        // Prints only selected; the inherited collection fields do not appear in this output.
        return MoreObjects.toStringHelper(this)
            .add("selected", this.selected)
            .toString();

    }

    /**
     * Parses JsonNode tree or parser stream data into a SelectableTextLinks object.
     */
    public static class Parser extends JacksonJsonParserBase<SelectableTextLinks> {
        /**
         * Builds every sub-parser once from the given mapper, so each later call to parse reuses
         * them instead of creating new ones per field.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            // The type field is decoded as a CollectionType enum constant.
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            // collectionActionList is a JSON array whose elements are each parsed as an Action.
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            // itemTypeToActionMap has string keys mapped to lists of Action, and it uses its own
            // Action.Parser instance, separate from the one inside mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            // One StringParser instance serves subtext, debugAttributes, text and collectionId.
            mStringParser = StringParser.INSTANCE;
        }

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final StringParser mStringParser;

        /**
         * Tree entry point. The finally block ends the trace even when parseInternal throws, so
         * every begun trace is closed.
         */
        @Override
        @Nonnull
        public SelectableTextLinks parse(@Nonnull final JsonNode jObject)
                throws IOException, JsonContractException {
            // getInstance supplies both the trace here and the error sink used for per-field
            // failures.
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _trace = proxy.beginTrace("SelectableTextLinks:ParseTree");
            try {
                return parseInternal(jObject);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        /**
         * Walks the object's fields in the node's own order. A known name routes its value to the
         * matching sub-parser; an unknown name is ignored, with nothing to skip because the tree
         * is already fully built.
         */
        @Nonnull
        private SelectableTextLinks parseInternal(@Nonnull final JsonNode jObject)
                throws IOException, JsonContractException {
            // The input must be a JSON object; any other node kind is rejected before a Builder is
            // made.
            JsonParsingUtils.throwIfNotObject(jObject, "SelectableTextLinks");

            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();

            final Iterator<String> fieldNameIterator = jObject.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldValue = jObject.get(fieldName);
                // The try wraps a single field, so a JsonContractException from one value is
                // logged and the loop carries on with the next name.
                try {
                    switch (fieldName) {
                        case "type": {
                            // An explicit JSON null leaves the field null without calling the enum
                            // parser; every object-typed field below follows the same pattern.
                            final CollectionType value = !fieldValue.isNull() ? mCollectionTypeParser.parse(fieldValue) : null;
                            builder.type = value;
                            break;
                        }
                        case "analytics": {
                            final Analytics value = !fieldValue.isNull() ? mAnalyticsParser.parse(fieldValue) : null;
                            builder.analytics = value;
                            break;
                        }
                        case "zoomOutLink": {
                            final NavigationalAction value = !fieldValue.isNull() ? mNavigationalActionParser.parse(fieldValue) : null;
                            builder.zoomOutLink = value;
                            break;
                        }
                        case "subtext": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.subtext = value;
                            break;
                        }
                        case "zoomInLink": {
                            final NavigationalAction value = !fieldValue.isNull() ? mNavigationalActionParser.parse(fieldValue) : null;
                            builder.zoomInLink = value;
                            break;
                        }
                        case "timeToLive": {
                            final TimeToLive value = !fieldValue.isNull() ? mTimeToLiveParser.parse(fieldValue) : null;
                            builder.timeToLive = value;
                            break;
                        }
                        case "actionConsequences": {
                            final ImmutableList<ActionConsequence> value = !fieldValue.isNull() ? mActionConsequencesParser.parse(fieldValue) : null;
                            builder.actionConsequences = value;
                            break;
                        }
                        case "debugAttributes": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.debugAttributes = value;
                            break;
                        }
                        case "text": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.text = value;
                            break;
                        }
                        case "collectionId": {
                            final String value = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            builder.collectionId = value;
                            break;
                        }
                        case "collectionActionList": {
                            final ImmutableList<Action> value = !fieldValue.isNull() ? mActionListParser.parse(fieldValue) : null;
                            builder.collectionActionList = value;
                            break;
                        }
                        case "items": {
                            final Items value = !fieldValue.isNull() ? mItemsParser.parse(fieldValue) : null;
                            builder.items = value;
                            break;
                        }
                        case "version": {
                            // version is read with parsePrimitiveInt as a primitive, so a JSON
                            // null cannot be stored and is turned into a contract error. The catch
                            // below logs it and moves past, and version keeps its previous value.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.version = value;
                            break;
                        }
                        case "itemTypeToActionMap": {
                            final ImmutableMap<String, ImmutableList<Action>> value = !fieldValue.isNull() ? mItemTypeToActionMapParser.parse(fieldValue) : null;
                            builder.itemTypeToActionMap = value;
                            break;
                        }
                        case "selected": {
                            // Same rule as version. For {"selected": null} the contract error is
                            // absorbed by the catch, so the Builder keeps selected at 0 unless it
                            // had already been set.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.selected = value;
                            break;
                        }
                        case "presentationData": {
                            final PresentationData value = !fieldValue.isNull() ? mPresentationDataParser.parse(fieldValue) : null;
                            builder.presentationData = value;
                            break;
                        }
                        // Unrecognised names are ignored, so extra fields in the JSON never fail
                        // the parse on their own.
                        default:
                            break;
                    }
                } catch(JsonContractException exception) {
                    // The field name goes into the message so the log shows which key failed; the
                    // exception is not rethrown.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(exception, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // Runs after the loop so it sees the final Builder state. version and type are the two
            // fields passed to this check, while selected and the rest are not.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Streaming entry point, traced separately from the tree path. The parser must already sit
         * on the START_OBJECT token of the object to read.
         */
        @Override
        @Nonnull
        public SelectableTextLinks parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object _trace = proxy.beginTrace("SelectableTextLinks:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        /**
         * Reads tokens until the end of this object and handles each field as the tree path does,
         * except that values come from the live token stream rather than from a node.
         */
        @Nonnull
        private SelectableTextLinks parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();

            // Fails at once unless the current token is START_OBJECT, so the caller has to
            // position the parser before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // isInsideObject decides when the loop ends. nextToken is called once per pass to move
            // past whatever token was last handled.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a new entry; any other token met at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so token holds the value's first
                // token, for example START_ARRAY for collectionActionList or a number token for
                // version. Both the null test and the sub-parser rely on that position.
                token = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "type": {
                            final CollectionType value = token != JsonToken.VALUE_NULL ? mCollectionTypeParser.parse(parser) : null;
                            builder.type = value;
                            break;
                        }
                        case "analytics": {
                            final Analytics value = token != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(parser) : null;
                            builder.analytics = value;
                            break;
                        }
                        case "zoomOutLink": {
                            final NavigationalAction value = token != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(parser) : null;
                            builder.zoomOutLink = value;
                            break;
                        }
                        case "subtext": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.subtext = value;
                            break;
                        }
                        case "zoomInLink": {
                            final NavigationalAction value = token != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(parser) : null;
                            builder.zoomInLink = value;
                            break;
                        }
                        case "timeToLive": {
                            final TimeToLive value = token != JsonToken.VALUE_NULL ? mTimeToLiveParser.parse(parser) : null;
                            builder.timeToLive = value;
                            break;
                        }
                        case "actionConsequences": {
                            final ImmutableList<ActionConsequence> value = token != JsonToken.VALUE_NULL ? mActionConsequencesParser.parse(parser) : null;
                            builder.actionConsequences = value;
                            break;
                        }
                        case "debugAttributes": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.debugAttributes = value;
                            break;
                        }
                        case "text": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.text = value;
                            break;
                        }
                        case "collectionId": {
                            final String value = token != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            builder.collectionId = value;
                            break;
                        }
                        case "collectionActionList": {
                            final ImmutableList<Action> value = token != JsonToken.VALUE_NULL ? mActionListParser.parse(parser) : null;
                            builder.collectionActionList = value;
                            break;
                        }
                        case "items": {
                            final Items value = token != JsonToken.VALUE_NULL ? mItemsParser.parse(parser) : null;
                            builder.items = value;
                            break;
                        }
                        case "version": {
                            // Null is detected from the token rather than from a node, but the
                            // result matches the tree path: a null version becomes a logged
                            // contract error.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(parser);
                            builder.version = value;
                            break;
                        }
                        case "itemTypeToActionMap": {
                            final ImmutableMap<String, ImmutableList<Action>> value = token != JsonToken.VALUE_NULL ? mItemTypeToActionMapParser.parse(parser) : null;
                            builder.itemTypeToActionMap = value;
                            break;
                        }
                        case "selected": {
                            // For "selected": null the error is logged and selected keeps its
                            // earlier value, 0 by default. If the key appears twice in the stream,
                            // the later valid value overwrites the earlier one.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }

                            final int value = SimpleParsers.parsePrimitiveInt(parser);
                            builder.selected = value;
                            break;
                        }
                        case "presentationData": {
                            final PresentationData value = token != JsonToken.VALUE_NULL ? mPresentationDataParser.parse(parser) : null;
                            builder.presentationData = value;
                            break;
                        }
                        default:
                            // Unknown values may be whole objects or arrays. skipChildren jumps to
                            // their closing token so nested field names are not read as fields of
                            // this object; for a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch(JsonContractException exception) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(exception, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // Mirrors the tree path, so both routes apply the same post-loop check to version and
            // type.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }

    /**
     * Builder for {@link SelectableTextLinks}, use
     * {@link Builder#build} to create the immutable {@link SelectableTextLinks} object.
     *
     */
    public static class Builder extends Collection.Builder {
        /**
         * Stays 0 when the JSON has no selected field or its value failed to parse.
         */
        public int selected;

        /** Returns an immutable {@link SelectableTextLinks} based on the current values in the Builder */
        public SelectableTextLinks build() {
            // Each call creates a new object from the current values, so one Builder can be
            // changed and built again.
            return new SelectableTextLinks(this);
        }
    }
}
