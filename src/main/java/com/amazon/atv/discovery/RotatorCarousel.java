/*
 * RotatorCarousel is a Collection subtype that adds no state of its own; all of its data sits in
 * the Collection part and is filled through a Builder that extends Collection.Builder. A nested
 * Parser reads one from JSON in two ways: from a Jackson tree (JsonNode) or from a streaming
 * JsonParser. Each public parse wraps a private parseInternal in a ServiceTypesProxy trace.
 * parseInternal creates a Builder, assigns its inherited fields one JSON key at a time using
 * sub-parsers built once in the Parser constructor, checks that version and type are set, and then
 * builds.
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

public class RotatorCarousel extends Collection {
    /**
     * The constructor is private, so instances come only from Builder.build, and every value is
     * taken from the builder by the Collection constructor.
     */
    private RotatorCarousel( @Nonnull final Builder builder) {
        super(builder);
    }
    


    /**
     * The instanceof test limits equality to RotatorCarousel instances; Collection.equals then
     * compares the shared state, since this class has no fields of its own.
     */
    @Override
    
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof RotatorCarousel)) {
            return false;
        }

        return  super.equals(obj);
    }

    /**
     * Guava Objects.hashCode over a single value gives 31 + that value's hash. For example, if
     * super.hashCode() is 10, the result is 31 * 1 + 10 = 41, so equal carousels still hash
     * equally.
     */
    @Override
    
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode()
        );
    }

    /**
     * No fields are added to the helper, so the output is just the simple class name with empty
     * braces, "RotatorCarousel{}", and none of the inherited Collection state appears.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }
    
    /**
     * Adds only build(); the parser writes straight into the fields inherited from
     * Collection.Builder.
     */
    public static class Builder extends Collection.Builder  {
        
        public RotatorCarousel build() {
            return new RotatorCarousel(this);
        }
    }

    /**
     * Parser for {@link RotatorCarousel}
     */
    public static class Parser extends JacksonJsonParserBase<RotatorCarousel> {
        
        /**
         * Sub-parsers are created once per Parser and reused for every object it parses; each
         * handles one field's value type.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * A single NavigationalAction parser serves both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads a JSON object whose string keys map to lists of actions; it gets its own
         * Action.Parser instead of sharing the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by debugAttributes, collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every mapper-dependent sub-parser gets the same ObjectMapper as this parser; the enum
         * parser needs only the CollectionType class.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mItemTypeToActionMapParser = MapParser.newParser( com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree entry point; the finally block ends the trace even when parseInternal throws.
         */
        @Override
        @Nonnull
        public RotatorCarousel parse(@Nonnull JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object rotatorCarouselTrace = serviceTypesProxy.beginTrace("RotatorCarousel:ParseTree");

            try {  
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(rotatorCarouselTrace);
            }
        }

        /**
         * Streaming entry point with the same trace handling as the tree version under a different
         * trace name.
         */
        @Override
        @Nonnull
        public RotatorCarousel parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object rotatorCarouselTrace = serviceTypesProxy.beginTrace("RotatorCarousel:Parse");

            try { 
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(rotatorCarouselTrace);
            }
        }

        @Nonnull
        private RotatorCarousel parseInternal(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any builder field is touched.
            JsonParsingUtils.throwIfNotObject(root, "RotatorCarousel");

            final Builder b = new Builder();
            // Each key of the object is looked at once. For every key, a JSON null sets the
            // builder field to null without calling the sub-parser, and any other value is
            // delegated to that field's sub-parser.
            for (Iterator<String> it = root.fieldNames(); it.hasNext(); ) {
                final String currentName = it.next();
                final JsonNode currentValue = root.get(currentName);

                try {
                    switch (currentName) {
                    
                        case "collectionActionList":
                            b.collectionActionList = (currentValue.isNull()) ?
                                    null : mActionListParser.parse(currentValue);
                            break;
                        case "analytics":
                            b.analytics = (currentValue.isNull()) ?
                                    null : mAnalyticsParser.parse(currentValue);
                            break;
                        case "itemTypeToActionMap":
                            b.itemTypeToActionMap = (currentValue.isNull()) ?
                                    null : mItemTypeToActionMapParser.parse(currentValue);
                            break;
                        case "actionConsequences":
                            b.actionConsequences = (currentValue.isNull()) ?
                                    null : mActionConsequencesParser.parse(currentValue);
                            break;
                        case "debugAttributes":
                            b.debugAttributes = (currentValue.isNull()) ?
                                    null : mStringParser.parse(currentValue);
                            break;
                        case "zoomInLink":
                            b.zoomInLink = (currentValue.isNull()) ?
                                    null : mNavigationalActionParser.parse(currentValue);
                            break;
                        case "presentationData":
                            b.presentationData = (currentValue.isNull()) ?
                                    null : mPresentationDataParser.parse(currentValue);
                            break;
                        case "collectionId":
                            b.collectionId = (currentValue.isNull()) ?
                                    null : mStringParser.parse(currentValue);
                            break;
                        case "timeToLive":
                            b.timeToLive = (currentValue.isNull()) ?
                                    null : mTimeToLiveParser.parse(currentValue);
                            break;
                        case "zoomOutLink":
                            b.zoomOutLink = (currentValue.isNull()) ?
                                    null : mNavigationalActionParser.parse(currentValue);
                            break;
                        case "text":
                            b.text = (currentValue.isNull()) ?
                                    null : mStringParser.parse(currentValue);
                            break;
                        // version is an int with no null form, so a JSON null is treated as a
                        // contract error. The catch below only reports it, and version is left as
                        // it was, normally unset, for the check after the loop.
                        case "version":
                            if (currentValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            b.version = SimpleParsers.parsePrimitiveInt(currentValue);
                            break;
                        case "items":
                            b.items = (currentValue.isNull()) ?
                                    null : mItemsParser.parse(currentValue);
                            break;
                        case "type":
                            b.type = (currentValue.isNull()) ?
                                    null : mCollectionTypeParser.parse(currentValue);
                            break;
                        case "subtext":
                            b.subtext = (currentValue.isNull()) ?
                                    null : mStringParser.parse(currentValue);
                            break;
                        // Unknown keys fall through with nothing to do, because in the tree each
                        // value is a separate node and needs no skipping.
                        default:
                            //lenient parsing. Skipping an unknown field.
                    }
                } catch (JsonContractException ex){
                    ServiceTypesProxy.getInstance().exception(ex, currentName
                            + " failed to parse when parsing RotatorCarousel so we may drop this"
                            + " from the response (if field was required). Will try to continue parsing.");
                }

            }
            
            // These checks run after the loop, so a missing key, an explicit null, or a reported
            // failure on version or type all reach JsonParsingUtils.checkNotNull, and they happen
            // before build().
            JsonParsingUtils.checkNotNull(b.version, this, "version");
            
            JsonParsingUtils.checkNotNull(b.type, this, "type");
            
            return b.build();
        }

        @Nonnull
        private RotatorCarousel parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The caller must hand over a parser already positioned on the object's START_OBJECT
            // token; checkEqual verifies this before the loop reads anything.
            final Builder b = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken nextToken;
            
            // Each pass advances one token, and the loop runs for as long as JsonValidator reports
            // the parser is still inside this object.
            while (JsonValidator.isInsideObject(nextToken = jp.nextToken())) {
                // Any token other than a field name is passed over. Values never reach this test,
                // because each case consumes its own value.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String currentName = jp.getCurrentName();
                // Moves onto the value's first token so that the null test and the sub-parser both
                // see the value and not the name. For {"text": null}, currentToken becomes
                // VALUE_NULL and text is set to null.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (currentName) {
                    
                        // A key that appears twice is assigned on each occurrence, so its last
                        // value is the one kept.
                        case "collectionActionList":
                            b.collectionActionList = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mActionListParser.parse(jp);
                            break;
                        case "analytics":
                            b.analytics = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mAnalyticsParser.parse(jp);
                            break;
                        case "itemTypeToActionMap":
                            b.itemTypeToActionMap = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mItemTypeToActionMapParser.parse(jp);
                            break;
                        case "actionConsequences":
                            b.actionConsequences = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mActionConsequencesParser.parse(jp);
                            break;
                        case "debugAttributes":
                            b.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(jp);
                            break;
                        case "zoomInLink":
                            b.zoomInLink = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mNavigationalActionParser.parse(jp);
                            break;
                        case "presentationData":
                            b.presentationData = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mPresentationDataParser.parse(jp);
                            break;
                        case "collectionId":
                            b.collectionId = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(jp);
                            break;
                        case "timeToLive":
                            b.timeToLive = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mTimeToLiveParser.parse(jp);
                            break;
                        case "zoomOutLink":
                            b.zoomOutLink = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mNavigationalActionParser.parse(jp);
                            break;
                        case "text":
                            b.text = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(jp);
                            break;
                        // As in the tree version, a null version throws inside the try, is
                        // reported by the catch, and the final check then deals with the field
                        // still being unset.
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            b.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "items":
                            b.items = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mItemsParser.parse(jp);
                            break;
                        case "type":
                            b.type = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mCollectionTypeParser.parse(jp);
                            break;
                        case "subtext":
                            b.subtext = (currentToken == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(jp);
                            break;
                        // skipChildren jumps past the whole nested structure of an unknown object
                        // or array value. For a scalar it does nothing, and the next nextToken
                        // call moves past it.
                        default:
                            //lenient parsing. Skipping an unknown field.
                            jp.skipChildren();
                    }
                } catch (JsonContractException ex){
                    // The report and continue-parsing behaviour here matches the tree version, so
                    // both entry points handle a bad field the same way.
                    ServiceTypesProxy.getInstance().exception(ex, currentName
                            + " failed to parse when parsing RotatorCarousel so we may drop this"
                            + " from the response (if field was required). Will try to continue parsing.");
                }

            }
            
            // Required fields are checked the same way as in the tree version once the object has
            // been read in full.
            JsonParsingUtils.checkNotNull(b.version, this, "version");
            
            JsonParsingUtils.checkNotNull(b.type, this, "type");
            
            return b.build();
        }

    }
}
