/*
 * Defines Grid, a Collection subtype that adds no fields of its own, along with its Builder and a
 * JSON Parser. The Parser reads a Grid either from a Jackson JsonNode tree or from a streaming
 * JsonParser. Both public entry points wrap the work in a named trace and hand off to a matching
 * parseInternal. Each parseInternal fills a Builder field by field through child parsers created
 * once in the constructor, logs and skips any field whose value breaks the contract, then checks
 * version and type before building. Equality and hashing defer to Collection, with the added rule
 * that a Grid never equals a non-Grid object.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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

public class Grid extends Collection
{
    /**
     * Private, so instances come only from Builder.build, which passes the builder's accumulated
     * values to the Collection constructor.
     */
    private Grid(@Nonnull final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(final Object other)
    {
        // Returns early for the same reference, before any superclass field comparison runs.
        if (other == this)
        {
            return true;
        }
        // Rejects any object that is not a Grid, even one built from identical values through
        // another Collection builder, so equality does not cross Collection subtypes.
        if ((other instanceof Grid) == false)
        {
            return false;
        }
        // Grid contributes no fields, so the rest of the comparison belongs entirely to the
        // superclass.
        return super.equals(other);
    }

    @Override
    public int hashCode()
    {
        // Guava's varargs hashCode wraps the single int in an array, giving 31 + super.hashCode();
        // a superclass hash of 5 yields 36. Objects that are equal still hash alike because both
        // values derive from the same superclass state.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString()
    {
        // No values are added to the helper, so the output is the bare class name with empty
        // braces, "Grid{}", and inherited fields do not appear.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Adds only build; every settable field is inherited from Collection.Builder, and both parse
     * paths assign those fields directly.
     */
    public static class Builder extends Collection.Builder
    {
        @Nonnull
        public Grid build()
        {
            return new Grid(this);
        }
    }

    /**
     * Child parsers are built once per Parser instance and reused for every Grid it reads,
     * including nested values handled by those children.
     */
    public static class Parser extends JacksonJsonParserBase<Grid>
    {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Maps an item-type string to that type's action list; the keys go through the same string
         * parser as the plain text fields.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            // One navigational parser instance serves both zoomInLink and zoomOutLink.
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            // The collection action list and the values of the item-type map each get their own
            // Action.Parser, both built from the same ObjectMapper.
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                ListParser.newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            //metrology start
            final ServiceTypesProxy metrology = ServiceTypesProxy.getInstance();
            // The id returned here must be passed back to endTrace; the finally block ends the
            // trace whether parseInternal returns or throws.
            final Object id = metrology.beginTrace("Grid:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                // metrology end
                metrology.endTrace(id);
            }
        }

        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            //metrology start
            final ServiceTypesProxy metrology = ServiceTypesProxy.getInstance();
            // Uses a different trace name from the tree path, so the two entry points are timed
            // separately.
            final Object id = metrology.beginTrace("Grid:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // metrology end
                metrology.endTrace(id);
            }
        }

        @Nonnull
        private Grid parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // Non-object input fails here, before a Builder exists, so an array or scalar never
            // yields a partial Grid.
            JsonParsingUtils.throwIfNotObject(node, "Grid");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                // Field values are looked up by name from the same node, in the order the node's
                // iterator yields the names.
                final JsonNode fieldValueNode = node.get(fieldName);
                try
                {
                    // An explicit JSON null sets the field to null without calling its parser. The
                    // exception is version, which is read as a primitive int and cannot take null.
                    switch (fieldName)
                    {
                        case "collectionActionList":
                            builder.collectionActionList = fieldValueNode.isNull() ? null : mActionListParser.parse(fieldValueNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldValueNode.isNull() ? null : mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = fieldValueNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldValueNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = fieldValueNode.isNull() ? null : mActionConsequencesParser.parse(fieldValueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = fieldValueNode.isNull() ? null : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "presentationData":
                            builder.presentationData = fieldValueNode.isNull() ? null : mPresentationDataParser.parse(fieldValueNode);
                            break;
                        case "collectionId":
                            builder.collectionId = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = fieldValueNode.isNull() ? null : mTimeToLiveParser.parse(fieldValueNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = fieldValueNode.isNull() ? null : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "text":
                            builder.text = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "version":
                            if (fieldValueNode.isNull())
                            {
                                // Thrown inside the try, so the catch below logs it and leaves
                                // version unassigned. The post-loop check on version then sees
                                // that field as it was before.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        case "items":
                            builder.items = fieldValueNode.isNull() ? null : mItemsParser.parse(fieldValueNode);
                            break;
                        case "type":
                            builder.type = fieldValueNode.isNull() ? null : mCollectionTypeParser.parse(fieldValueNode);
                            break;
                        case "subtext":
                            builder.subtext = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        default:
                            // Ignore unknown fields
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // Contract failures are reported, and the loop moves on to the next field, so
                    // one bad optional field does not discard the whole Grid; the failed field
                    // keeps whatever the builder held before. IOException is not caught and aborts
                    // the parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after every field has been read. Their position in
            // the object therefore does not matter, and a version or type that failed inside the
            // loop is examined here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Builds from the builder as filled, with any unread or failed optional field left at
            // the builder's prior value.
            return builder.build();
        }

        @Nonnull
        private Grid parseInternal(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token; checkEqual
            // validates that before any field is read.
            JsonToken token = jp.getCurrentToken();
            JsonValidator.checkEqual(START_OBJECT, token, jp);
            // The token is reassigned inside the condition, so the FIELD_NAME test below sees the
            // token that was just read.
            while (JsonValidator.isInsideObject(token = jp.nextToken()))
            {
                if (token == FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value. VALUE_NULL is tested on that
                    // token, and every child parser and skipChildren start from it.
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try
                    {
                        // Null handling mirrors the tree path: null assigns null without parsing,
                        // except for version, which is rejected.
                        switch (fieldName)
                        {
                            case "collectionActionList":
                                builder.collectionActionList = token == VALUE_NULL ? null : mActionListParser.parse(jp);
                                break;
                            case "analytics":
                                builder.analytics = token == VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = token == VALUE_NULL ? null : mItemTypeToActionMapParser.parse(jp);
                                break;
                            case "actionConsequences":
                                builder.actionConsequences = token == VALUE_NULL ? null : mActionConsequencesParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = token == VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "zoomInLink":
                                builder.zoomInLink = token == VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                break;
                            case "presentationData":
                                builder.presentationData = token == VALUE_NULL ? null : mPresentationDataParser.parse(jp);
                                break;
                            case "collectionId":
                                builder.collectionId = token == VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "timeToLive":
                                builder.timeToLive = token == VALUE_NULL ? null : mTimeToLiveParser.parse(jp);
                                break;
                            case "zoomOutLink":
                                builder.zoomOutLink = token == VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                break;
                            case "text":
                                builder.text = token == VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "version":
                                if (token == VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // Reads the int from the current value token; a non-null value
                                // that is not a valid int surfaces as a contract failure handled
                                // by the catch below.
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "items":
                                builder.items = token == VALUE_NULL ? null : mItemsParser.parse(jp);
                                break;
                            case "type":
                                builder.type = token == VALUE_NULL ? null : mCollectionTypeParser.parse(jp);
                                break;
                            case "subtext":
                                builder.subtext = token == VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // For an object or array value, skipChildren advances to its
                                // matching end token, so nested field names are not mistaken for
                                // Grid fields; for a scalar it leaves the position unchanged.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // Same recovery as the tree path. If a field name repeats in the stream, a
                        // later successful occurrence overwrites the earlier builder value.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The same two required fields as the tree path are checked, now that the loop has
            // read past the last field of the object.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }
}
