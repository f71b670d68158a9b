/*
 * Defines an immutable carousel value that adds facet data to the fields it inherits from
 * Carousel, plus a parser that builds it from JSON. The facet data is an optional string map of
 * images, optional alternate and descriptive text, and a required offer type. Parsing goes through
 * the nested Builder: the Parser reads each known JSON key, hands its value to a sub-parser
 * created once in the Parser's constructor, stores the result on the builder's public fields, then
 * checks the required fields and calls build. There are two entry points, one for a streaming
 * JsonParser and one for an already-built JsonNode tree, and both wrap their work in a
 * ServiceTypesProxy trace. A single field whose value breaks its contract is reported and skipped,
 * and the rest of the object is still read.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Equality and hashing combine the inherited Carousel state with the four facet fields. The
 * constructor is protected and reads a Builder, so code outside this package and its subclasses
 * creates instances through Builder.build.
 */
public class FacetedCarousel extends Carousel {
    /**
     * Optional
     * <p>
     * Map of facet images.
     */
    public final Optional<ImmutableMap<String, String>> facetImageMap;
    /**
     * Optional
     * <p>
     * Alternate text for the facet image.
     */
    public final Optional<String> facetAlternateText;
    /**
     * Required
     * <p>
     * Type of the offer represented by this facet.
     */
    public final OfferType facetType;
    /**
     * Optional
     * <p>
     * Text describing the facet.
     */
    public final Optional<String> facetText;

    /**
     * The superclass takes its share of the builder first, then the four facet fields are read
     * into final fields; this constructor keeps no reference to the builder itself.
     */
    protected FacetedCarousel(final @Nonnull Builder builder) {
        super(builder);
        // A null map, meaning the key was absent or JSON null, becomes Optional.absent rather than
        // an empty map, so callers can tell a missing map from a present one.
        facetImageMap = Optional.fromNullable(builder.facetImageMap);
        facetAlternateText = Optional.fromNullable(builder.facetAlternateText);
        // facetType is the one required facet field: a null here throws NullPointerException with
        // this message, so build fails even if a caller fills the builder by hand and skips the
        // parser's required-field checks.
        facetType = Preconditions.checkNotNull(builder.facetType, "Unexpected null field: facetType");
        facetText = Optional.fromNullable(builder.facetText);
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity short-cut before any field comparison.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof FacetedCarousel)) {
            return false;
        }

        final FacetedCarousel other = (FacetedCarousel) obj;
        // The inherited fields are compared by Carousel.equals first, so two carousels with equal
        // facets but different base fields are unequal. Optional.equals compares contents, so two
        // absent values match and two present values match when their wrapped values are equal.
        return super.equals(obj) &&
                Objects.equal(this.facetImageMap, other.facetImageMap) &&
                Objects.equal(this.facetAlternateText, other.facetAlternateText) &&
                Objects.equal(this.facetType, other.facetType) &&
                Objects.equal(this.facetText, other.facetText);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with super.hashCode standing in for the
        // inherited ones, so equal objects get equal hashes.
        return Objects.hashCode(super.hashCode(), facetImageMap, facetAlternateText,
                facetType, facetText);
    }

    @Override
    public String toString() {
        // The output names the class and the four facet fields, each Optional printed in its own
        // absent or wrapped form.
        return MoreObjects.toStringHelper(this)
                .add("facetImageMap", facetImageMap)
                .add("facetAlternateText", facetAlternateText)
                .add("facetType", facetType)
                .add("facetText", facetText)
                .toString();
    }

    /**
     * Mutable staging area shared by the parser and the constructor. Every field starts null, the
     * parser overwrites it once per JSON key it sees, and build hands the whole builder to the
     * constructor, which turns nulls into absent Optionals or, for facetType, into an exception.
     */
    public static class Builder extends Carousel.Builder {
        /**
         * Left null, this ends up as an absent Optional on the built carousel.
         */
        public ImmutableMap<String, String> facetImageMap;

        public String facetAlternateText;

        /**
         * Must be set before build; if it is left null the constructor throws.
         */
        public OfferType facetType;

        public String facetText;

        /**
         * Returns the FacetedCarousel type, so callers of this builder get the subtype without a
         * cast.
         */
        @Override
        public FacetedCarousel build() {
            return new FacetedCarousel(this);
        }
    }

    /**
     * Holds one sub-parser per value type. Each field is assigned once in the constructor and
     * reused for every object parsed, and all per-object state lives in the local builder of each
     * parseInternal call.
     */
    public static class Parser extends JacksonJsonParserBase<FacetedCarousel> {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Reused for both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<OfferType> mOfferTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        /**
         * Used only for facetImageMap: string keys and string values.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * String keys, each mapped to a list of actions parsed by its own Action.Parser, separate
         * from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by text, subtext, debugAttributes, collectionId, facetText and
         * facetAlternateText.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The same ObjectMapper is passed to every object-type sub-parser; the enum and string
         * parsers take none.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mOfferTypeParser = EnumParser.newParser(OfferType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            // Both the key parser and the value parser are the shared string parser instance.
            mStringMapParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                            ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point. The parser must already be positioned on this object's
         * START_OBJECT token.
         */
        @Override
        public @Nonnull FacetedCarousel parse(final @Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the trace is closed whether parsing returns or throws.
            Object trace = serviceTypesProxy.beginTrace("FacetedCarousel:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point. Its trace label differs from the streaming one, so the two paths show
         * up separately in traces.
         */
        @Override
        public @Nonnull FacetedCarousel parse(final @Nonnull JsonNode jn)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("FacetedCarousel:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
        /**
         * Reads tokens up to the end of this object and dispatches on each field name into the
         * local builder.
         */
        private @Nonnull FacetedCarousel parseInternal(final @Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final FacetedCarousel.Builder builder = new FacetedCarousel.Builder();
            // Fails unless the current token is START_OBJECT, so a caller that has already
            // advanced past the opening brace is rejected here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Parse object fields
            JsonToken token;
            // Each pass advances exactly one token, and the isInsideObject check on that token
            // decides when this object's fields are finished.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Only a field name starts a case; any other token is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value, so each sub-parser starts at its value's first token and
                // valueToken can be tested for JSON null.
                jp.nextToken();
                final JsonToken valueToken = jp.getCurrentToken();
                try {
                    // Every case follows one pattern: a JSON null stores null on the builder, and
                    // anything else goes to that field's sub-parser. A repeated key overwrites the
                    // earlier value, so {"text":"a","text":null} ends with text null. Only
                    // JsonContractException is caught, per field; IOException and
                    // JsonParseException escape and abort the whole object.
                    switch (fieldName) {
                        case "type":
                            CollectionType typeToSet = null;
                            // Example: {"type": null} leaves builder.type null, and the
                            // required-field check after the loop then reports it.
                            if (valueToken != JsonToken.VALUE_NULL) {
                                typeToSet = mCollectionTypeParser.parse(jp);
                            }
                            builder.type = typeToSet;
                            break;
                        case "collectionActionList":
                            ImmutableList<Action> collectionActionListToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                collectionActionListToSet = mActionListParser.parse(jp);
                            }
                            builder.collectionActionList = collectionActionListToSet;
                            break;
                        case "zoomOutLink":
                            NavigationalAction zoomOutLinkToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                zoomOutLinkToSet = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomOutLink = zoomOutLinkToSet;
                            break;
                        // facetType is required. If its sub-parser throws, the assignment below
                        // never runs and the builder keeps its earlier value, which is null unless
                        // the key appeared before.
                        case "facetType":
                            OfferType facetTypeToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                facetTypeToSet = mOfferTypeParser.parse(jp);
                            }
                            builder.facetType = facetTypeToSet;
                            break;
                        case "facetImageMap":
                            ImmutableMap<String, String> facetImageMapToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                facetImageMapToSet = mStringMapParser.parse(jp);
                            }
                            builder.facetImageMap = facetImageMapToSet;
                            break;
                        case "zoomInLink":
                            NavigationalAction zoomInLinkToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                zoomInLinkToSet = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomInLink = zoomInLinkToSet;
                            break;
                        case "facetText":
                            String facetTextToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                facetTextToSet = mStringParser.parse(jp);
                            }
                            builder.facetText = facetTextToSet;
                            break;
                        case "facetAlternateText":
                            String facetAlternateTextToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                facetAlternateTextToSet = mStringParser.parse(jp);
                            }
                            builder.facetAlternateText = facetAlternateTextToSet;
                            break;
                        case "itemTypeToActionMap":
                            ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMapToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                itemTypeToActionMapToSet = mItemTypeToActionMapParser.parse(jp);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMapToSet;
                            break;
                        case "timeToLive":
                            TimeToLive timeToLiveToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                timeToLiveToSet = mTimeToLiveParser.parse(jp);
                            }
                            builder.timeToLive = timeToLiveToSet;
                            break;
                        case "actionConsequences":
                            ImmutableList<ActionConsequence> actionConsequencesToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                actionConsequencesToSet = mActionConsequencesParser.parse(jp);
                            }
                            builder.actionConsequences = actionConsequencesToSet;
                            break;
                        case "analytics":
                            Analytics analyticsToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                analyticsToSet = mAnalyticsParser.parse(jp);
                            }
                            builder.analytics = analyticsToSet;
                            break;
                        case "presentationData":
                            PresentationData presentationDataToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                presentationDataToSet = mPresentationDataParser.parse(jp);
                            }
                            builder.presentationData = presentationDataToSet;
                            break;
                        // version is a primitive, so JSON null is rejected outright instead of
                        // being stored. The exception lands in the catch below, and the field
                        // keeps whatever value it had.
                        case "version":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // parsePrimitiveInt reads the current value token as an int.
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "items":
                            Items itemsToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                itemsToSet = mItemsParser.parse(jp);
                            }
                            builder.items = itemsToSet;
                            break;
                        case "text":
                            String textToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                textToSet = mStringParser.parse(jp);
                            }
                            builder.text = textToSet;
                            break;
                        case "subtext":
                            String subtextToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                subtextToSet = mStringParser.parse(jp);
                            }
                            builder.subtext = subtextToSet;
                            break;
                        case "debugAttributes":
                            String debugAttributesToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                debugAttributesToSet = mStringParser.parse(jp);
                            }
                            builder.debugAttributes = debugAttributesToSet;
                            break;
                        case "collectionId":
                            String collectionIdToSet = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                collectionIdToSet = mStringParser.parse(jp);
                            }
                            builder.collectionId = collectionIdToSet;
                            break;
                        // For an unknown key, skipChildren moves past a nested object or array so
                        // the loop resumes at the next sibling key. For a scalar value it leaves
                        // the parser where it is, and the next nextToken moves on.
                        default:
                            jp.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    // report the broken field and keep parsing the remaining ones
                    ServiceTypesProxy.getInstance().exception(jce,
                            fieldName + " failed to parse when parsing FacetedCarousel so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }

            // required fields
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            // The facetType check above, this one and the type check below run after the loop, so
            // the final value of each required field is what counts after any repeats or failed
            // fields. facetType is also rejected again by the constructor.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // build turns the remaining nulls in the optional facet fields into absent Optionals.
            return builder.build();
        }

        /**
         * Tree counterpart of the streaming method, with the same field cases and null handling.
         * Values are whole JsonNode subtrees, so no token positioning or skipping is involved.
         */
        private @Nonnull FacetedCarousel parseInternal(final @Nonnull JsonNode jn)
                throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "FacetedCarousel");

            final FacetedCarousel.Builder builder = new FacetedCarousel.Builder();
            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // fieldValue is a node even for an explicit JSON null, so the cases below use
                // isNull rather than a Java null check.
                final JsonNode fieldValue = jn.get(fieldName);

                try {
                    // This switch has no default case: unknown keys are ignored, since nothing has
                    // to be consumed from a tree.
                    switch (fieldName) {
                        case "type":
                            CollectionType typeToSet = null;
                            if (!fieldValue.isNull()) {
                                typeToSet = mCollectionTypeParser.parse(fieldValue);
                            }
                            builder.type = typeToSet;
                            break;
                        case "collectionActionList":
                            ImmutableList<Action> collectionActionListToSet = null;
                            if (!fieldValue.isNull()) {
                                collectionActionListToSet = mActionListParser.parse(fieldValue);
                            }
                            builder.collectionActionList = collectionActionListToSet;
                            break;
                        case "zoomOutLink":
                            NavigationalAction zoomOutLinkToSet = null;
                            if (!fieldValue.isNull()) {
                                zoomOutLinkToSet = mNavigationalActionParser.parse(fieldValue);
                            }
                            builder.zoomOutLink = zoomOutLinkToSet;
                            break;
                        case "facetType":
                            OfferType facetTypeToSet = null;
                            if (!fieldValue.isNull()) {
                                facetTypeToSet = mOfferTypeParser.parse(fieldValue);
                            }
                            builder.facetType = facetTypeToSet;
                            break;
                        case "facetImageMap":
                            ImmutableMap<String, String> facetImageMapToSet = null;
                            if (!fieldValue.isNull()) {
                                facetImageMapToSet = mStringMapParser.parse(fieldValue);
                            }
                            builder.facetImageMap = facetImageMapToSet;
                            break;
                        case "zoomInLink":
                            NavigationalAction zoomInLinkToSet = null;
                            if (!fieldValue.isNull()) {
                                zoomInLinkToSet = mNavigationalActionParser.parse(fieldValue);
                            }
                            builder.zoomInLink = zoomInLinkToSet;
                            break;
                        case "facetText":
                            String facetTextToSet = null;
                            if (!fieldValue.isNull()) {
                                facetTextToSet = mStringParser.parse(fieldValue);
                            }
                            builder.facetText = facetTextToSet;
                            break;
                        case "facetAlternateText":
                            String facetAlternateTextToSet = null;
                            if (!fieldValue.isNull()) {
                                facetAlternateTextToSet = mStringParser.parse(fieldValue);
                            }
                            builder.facetAlternateText = facetAlternateTextToSet;
                            break;
                        case "itemTypeToActionMap":
                            ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMapToSet = null;
                            if (!fieldValue.isNull()) {
                                itemTypeToActionMapToSet = mItemTypeToActionMapParser.parse(fieldValue);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMapToSet;
                            break;
                        case "timeToLive":
                            TimeToLive timeToLiveToSet = null;
                            if (!fieldValue.isNull()) {
                                timeToLiveToSet = mTimeToLiveParser.parse(fieldValue);
                            }
                            builder.timeToLive = timeToLiveToSet;
                            break;
                        case "actionConsequences":
                            ImmutableList<ActionConsequence> actionConsequencesToSet = null;
                            if (!fieldValue.isNull()) {
                                actionConsequencesToSet = mActionConsequencesParser.parse(fieldValue);
                            }
                            builder.actionConsequences = actionConsequencesToSet;
                            break;
                        case "analytics":
                            Analytics analyticsToSet = null;
                            if (!fieldValue.isNull()) {
                                analyticsToSet = mAnalyticsParser.parse(fieldValue);
                            }
                            builder.analytics = analyticsToSet;
                            break;
                        case "presentationData":
                            PresentationData presentationDataToSet = null;
                            if (!fieldValue.isNull()) {
                                presentationDataToSet = mPresentationDataParser.parse(fieldValue);
                            }
                            builder.presentationData = presentationDataToSet;
                            break;
                        case "version":
                            // Same rule as in the streaming path: a null version throws, is caught
                            // below, and leaves the builder's version as it was.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "items":
                            Items itemsToSet = null;
                            if (!fieldValue.isNull()) {
                                itemsToSet = mItemsParser.parse(fieldValue);
                            }
                            builder.items = itemsToSet;
                            break;
                        case "text":
                            String textToSet = null;
                            if (!fieldValue.isNull()) {
                                textToSet = mStringParser.parse(fieldValue);
                            }
                            builder.text = textToSet;
                            break;
                        case "subtext":
                            String subtextToSet = null;
                            if (!fieldValue.isNull()) {
                                subtextToSet = mStringParser.parse(fieldValue);
                            }
                            builder.subtext = subtextToSet;
                            break;
                        case "debugAttributes":
                            String debugAttributesToSet = null;
                            if (!fieldValue.isNull()) {
                                debugAttributesToSet = mStringParser.parse(fieldValue);
                            }
                            builder.debugAttributes = debugAttributesToSet;
                            break;
                        case "collectionId":
                            String collectionIdToSet = null;
                            if (!fieldValue.isNull()) {
                                collectionIdToSet = mStringParser.parse(fieldValue);
                            }
                            builder.collectionId = collectionIdToSet;
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // report the broken field and keep parsing the remaining ones
                    ServiceTypesProxy.getInstance().exception(jce,
                            fieldName + " failed to parse when parsing FacetedCarousel so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }

            // required fields
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            // As in the streaming path, required fields are checked only after every key has been
            // visited, so a failed or null facetType, version or type is caught here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Same build step as the streaming path, reached with the same builder contents for
            // equivalent input.
            return builder.build();
        }
    }
}
