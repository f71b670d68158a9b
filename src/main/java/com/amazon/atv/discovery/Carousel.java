/*
 * Defines Carousel, which declares no fields of its own beyond those inherited from Collection. It
 * also provides a Jackson-based Parser that fills a Carousel.Builder from JSON, read either as a
 * JsonNode tree or as a streaming JsonParser. Both public parse methods wrap a private
 * parseInternal in a ServiceTypesProxy trace. Both internals dispatch on the field name to one of
 * the sub-parsers that the Parser constructor builds once. A field that fails with
 * JsonContractException is reported and parsing goes on with the next field. Only version and type
 * are checked for null, and only after every field has been read, before build() creates the
 * Carousel.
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
 * All data lives in the parent, because Carousel and its Builder declare no fields and the parser
 * writes the inherited Collection.Builder fields.
 */
public class Carousel extends Collection {

    /**
     * Protected, so instances come from Builder.build() or a subclass; the builder is passed
     * straight to Collection.
     */
    protected Carousel(Builder builder) {
        super(builder);
    }

    /**
     * Declares no fields of its own, so the parser sets the inherited Collection.Builder fields
     * directly and then calls build().
     */
    public static class Builder extends Collection.Builder {
        public Carousel build() {
            return new Carousel(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check returns before the type test and the parent comparison run.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Carousel)) {
            return false;
        }

        // Because of the instanceof test above, a Collection that is not a Carousel never compares
        // equal here, even when its inherited data matches; comparing the data itself is left to
        // Collection.equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode over a single element yields 31 + super.hashCode(), so a parent
        // hash of 5 gives 36; equal parent hashes therefore give equal Carousel hashes.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output names only the class, for example
        // Carousel{}, and shows none of the inherited data.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Every field is a final sub-parser assigned once in the constructor, and each call keeps its
     * parsing state in a local builder.
     */
    public static class Parser extends JacksonJsonParserBase<Carousel> {

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * The same navigational-action parser serves both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses a JSON object whose keys are strings and whose values are each a list of Action
         * objects.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by collectionId, text, subtext and debugAttributes, which are all read as plain
         * strings.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Carousel parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parseInternal throws, so each beginTrace
            // is paired with exactly one endTrace; the ParseTree label separates tree parsing from
            // the streaming path.
            final Object timerContext = serviceTypesProxy.beginTrace("Carousel:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(timerContext);
            }
        }

        @Override
        @Nonnull
        public Carousel parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses the same begin/end pairing as the tree variant, under the Parse label.
            final Object timerContext = serviceTypesProxy.beginTrace("Carousel:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(timerContext);
            }
        }

        @Nonnull
        private Carousel parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read or any builder
            // field is set.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Carousel");

            final Carousel.Builder builder = new Carousel.Builder();

            // Field names that match no case fall through the switch without effect, so extra
            // fields in the tree are ignored and need no skipping.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "collectionActionList":
                            // An explicit JSON null stores null instead of calling the sub-parser,
                            // so no sub-parser is ever handed a null node; every nullable field
                            // below follows this pattern.
                            builder.collectionActionList = !fieldValue.isNull() ? mActionListParser.parse(fieldValue) : null;
                            break;
                        case "analytics":
                            builder.analytics = !fieldValue.isNull() ? mAnalyticsParser.parse(fieldValue) : null;
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = !fieldValue.isNull() ? mItemTypeToActionMapParser.parse(fieldValue) : null;
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = !fieldValue.isNull() ? mActionConsequencesParser.parse(fieldValue) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = !fieldValue.isNull() ? mNavigationalActionParser.parse(fieldValue) : null;
                            break;
                        case "presentationData":
                            builder.presentationData = !fieldValue.isNull() ? mPresentationDataParser.parse(fieldValue) : null;
                            break;
                        case "collectionId":
                            builder.collectionId = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                        case "timeToLive":
                            builder.timeToLive = !fieldValue.isNull() ? mTimeToLiveParser.parse(fieldValue) : null;
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = !fieldValue.isNull() ? mNavigationalActionParser.parse(fieldValue) : null;
                            break;
                        case "text":
                            builder.text = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                        case "version":
                            // version is read as a primitive int, so a JSON null is refused here;
                            // the thrown JsonContractException is caught below like any other
                            // field failure, leaving builder.version as it was for the check after
                            // the loop.
                            if (fieldValue.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "items":
                            builder.items = !fieldValue.isNull() ? mItemsParser.parse(fieldValue) : null;
                            break;
                        case "type":
                            builder.type = !fieldValue.isNull() ? mCollectionTypeParser.parse(fieldValue) : null;
                            break;
                        case "subtext":
                            builder.subtext = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                    }
                } catch (JsonContractException t) {
                    // Logs the failure and goes on to the next field, so one malformed optional
                    // field, such as a bad analytics object, does not discard the whole carousel.
                    ServiceTypesProxy.getInstance().exception(t,
                            fieldName + " failed to parse when parsing Carousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only once every field has been tried, so a failure
            // caught in the loop for version or type is acted on here rather than inside the loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        private Carousel parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {

            final Carousel.Builder builder = new Carousel.Builder();

            // The stream must be positioned on this object's START_OBJECT when the method is
            // called; the loop then reads tokens until isInsideObject returns false.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jsonParser.nextToken())) {

                // In this branch, currentToken is always one of START_OBJECT, START_ARRAY, FIELD_NAME, or VALUE_*.
                // This is guaranteed by the isInsideObject method above.
                //
                // If the token is not a FIELD_NAME, then it is either a VALUE_* token or the start token for a class,
                // Either way, those values will be consumed by the code that handles the field names.
                //
                // So we only need to process FIELD_NAME tokens here to determine the value token type and decode it.

                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();

                // Moves onto the first token of the value, so each sub-parser starts on the value
                // it must consume, and VALUE_NULL can be tested without reading further.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                try {
                    // A field name that appears twice is handled twice, so the later value
                    // overwrites the earlier one in the builder.
                    switch (fieldName) {
                        case "collectionActionList":
                            // On VALUE_NULL nothing is consumed; the nextToken call at the top of
                            // the next iteration steps past the null token.
                            builder.collectionActionList = currentToken != JsonToken.VALUE_NULL ? mActionListParser.parse(jsonParser) : null;
                            break;
                        case "analytics":
                            builder.analytics = currentToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jsonParser) : null;
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = currentToken != JsonToken.VALUE_NULL ? mItemTypeToActionMapParser.parse(jsonParser) : null;
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = currentToken != JsonToken.VALUE_NULL ? mActionConsequencesParser.parse(jsonParser) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = currentToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(jsonParser) : null;
                            break;
                        case "presentationData":
                            builder.presentationData = currentToken != JsonToken.VALUE_NULL ? mPresentationDataParser.parse(jsonParser) : null;
                            break;
                        case "collectionId":
                            builder.collectionId = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        case "timeToLive":
                            builder.timeToLive = currentToken != JsonToken.VALUE_NULL ? mTimeToLiveParser.parse(jsonParser) : null;
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = currentToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(jsonParser) : null;
                            break;
                        case "text":
                            builder.text = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        case "version":
                            // As in the tree path, a null version raises a JsonContractException
                            // that the catch below logs, leaving builder.version unchanged.
                            if (currentToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        case "items":
                            builder.items = currentToken != JsonToken.VALUE_NULL ? mItemsParser.parse(jsonParser) : null;
                            break;
                        case "type":
                            builder.type = currentToken != JsonToken.VALUE_NULL ? mCollectionTypeParser.parse(jsonParser) : null;
                            break;
                        case "subtext":
                            builder.subtext = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        default:
                            // skipChildren jumps over the whole nested object or array of an
                            // unknown field, so in "extra": {"version": 9} the inner version is
                            // never read as the carousel's; on a scalar value the stream stays
                            // put, and the next nextToken moves past it.
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException t) {
                    // Recovers the same way as the tree path: log the field failure and keep
                    // reading from the next token.
                    ServiceTypesProxy.getInstance().exception(t,
                            fieldName + " failed to parse when parsing Carousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same post-loop requirement on version and type applies as in the tree path.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}
