/*
 * Models a banner carousel as a Collection subtype that declares no fields of its own, and reads
 * one from JSON. Builder inherits every field from Collection.Builder, and the private constructor
 * passes it to the Collection constructor; equals and hashCode build on the superclass's results.
 * Parser creates one sub-parser per value kind from the ObjectMapper it is given, then fills a
 * fresh Builder from either a Jackson tree node or a streaming JsonParser. Both paths map the same
 * keys, treat an explicit null the same way, and report and skip fields that break their contract.
 * After the last key, both pass version and type to JsonParsingUtils.checkNotNull and then build.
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

public class BannerCarousel extends Collection {

    /**
     * Use {@link BannerCarousel.Builder} or {@link BannerCarousel.Parser} to obtain instance
     */
    private BannerCarousel(@Nonnull final Builder builder) {
        // All state lives in Collection, which reads the inherited builder fields through
        // super(builder).
        super(builder);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Requires a BannerCarousel, so from this side a plain Collection with the same field
        // values is not equal. The remaining comparison is delegated to super.equals.
        if (!(o instanceof BannerCarousel)) {
            return false;
        }
        final BannerCarousel other = (BannerCarousel)o;
        return super.equals(other) &&
                true;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode puts the single value into an array and hashes that, which
        // gives 31 + h. For example, a superclass hash of 5 becomes 36. Equal values of h
        // therefore still give equal results.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is only the simple class name with
        // empty braces, "BannerCarousel{}", and no inherited field values appear.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Only build() is defined here; every field assigned by Parser is declared in
     * Collection.Builder.
     */
    public static class Builder extends Collection.Builder {
        public BannerCarousel build() {
            return new BannerCarousel(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<BannerCarousel> {

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * One NavigationalAction parser is shared by zoomInLink and zoomOutLink, because both keys
         * hold the same value type.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads an object whose string keys each map to a list of Action values. It is built with
         * its own Action.Parser instance, separate from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * A single string parser serves debugAttributes, collectionId, text and subtext.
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

        @Nonnull
        @Override
        public BannerCarousel parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException  {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The label "ParseTree" separates tree-based parses from the streaming path's "Parse".
            // The finally block closes the span even if parseInternal throws.
            final Object traceToken = servicesProxy.beginTrace("BannerCarousel:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                servicesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public BannerCarousel parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = servicesProxy.beginTrace("BannerCarousel:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private BannerCarousel parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException  {
            // A root that is not an object fails the whole parse here, before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "BannerCarousel");
            final Builder builder = new Builder();
            for (Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode value = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "collectionActionList":
                            // Every non-primitive key follows the same pattern: a non-null value
                            // goes through its sub-parser, and an explicit null stores null and
                            // clears any earlier value.
                            if (!value.isNull()) {
                                builder.collectionActionList = mActionListParser.parse(value);
                            } else {
                                builder.collectionActionList = null;
                            }
                            break;
                        case "analytics":
                            if (!value.isNull()) {
                                builder.analytics = mAnalyticsParser.parse(value);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case "itemTypeToActionMap":
                            if (!value.isNull()) {
                                builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(value);
                            } else {
                                builder.itemTypeToActionMap = null;
                            }
                            break;
                        case "actionConsequences":
                            if (!value.isNull()) {
                                builder.actionConsequences = mActionConsequencesParser.parse(value);
                            } else {
                                builder.actionConsequences = null;
                            }
                            break;
                        case "debugAttributes":
                            if (!value.isNull()) {
                                builder.debugAttributes = mStringParser.parse(value);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        case "zoomInLink":
                            if (!value.isNull()) {
                                builder.zoomInLink = mNavigationalActionParser.parse(value);
                            } else {
                                builder.zoomInLink = null;
                            }
                            break;
                        case "presentationData":
                            if (!value.isNull()) {
                                builder.presentationData = mPresentationDataParser.parse(value);
                            } else {
                                builder.presentationData = null;
                            }
                            break;
                        case "collectionId":
                            if (!value.isNull()) {
                                builder.collectionId = mStringParser.parse(value);
                            } else {
                                builder.collectionId = null;
                            }
                            break;
                        case "timeToLive":
                            if (!value.isNull()) {
                                builder.timeToLive = mTimeToLiveParser.parse(value);
                            } else {
                                builder.timeToLive = null;
                            }
                            break;
                        case "zoomOutLink":
                            if (!value.isNull()) {
                                builder.zoomOutLink = mNavigationalActionParser.parse(value);
                            } else {
                                builder.zoomOutLink = null;
                            }
                            break;
                        case "text":
                            if (!value.isNull()) {
                                builder.text = mStringParser.parse(value);
                            } else {
                                builder.text = null;
                            }
                            break;
                        case "version":
                            if (!value.isNull()) {
                                // Unlike the other keys, version is read with parsePrimitiveInt.
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            } else {
                                // This throw happens inside the try, so the catch below reports it
                                // and parsing continues. builder.version keeps whatever value it
                                // already had, and the check after the loop sees that value.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "items":
                            if (!value.isNull()) {
                                builder.items = mItemsParser.parse(value);
                            } else {
                                builder.items = null;
                            }
                            break;
                        case "type":
                            if (!value.isNull()) {
                                builder.type = mCollectionTypeParser.parse(value);
                            } else {
                                // A null type is stored as null here. The type check after the
                                // loop runs on that value.
                                builder.type = null;
                            }
                            break;
                        case "subtext":
                            if (!value.isNull()) {
                                builder.subtext = mStringParser.parse(value);
                            } else {
                                builder.subtext = null;
                            }
                            break;
                        // Unknown keys are ignored, because the tree has already been read in
                        // full.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
                    servicesProxy.exception(jce, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop, so they see the final values whatever the key
            // order, including values cleared by a null or left unset by a failure. They sit
            // outside the per-field catch, so anything they throw leaves parse.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        private BannerCarousel parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException  {
            final Builder builder = new Builder();
            // Precondition: the parser must already be on this object's START_OBJECT token. This
            // method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Advances one token per pass until isInsideObject rejects the token, and skips any
            // token that is not a field name.
            for (JsonToken token; JsonValidator.isInsideObject(token = jsonParser.nextToken());) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the key to its value, so each sub-parser starts on the value's first
                // token and currentToken is the value's own token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch(fieldName) {
                        // If a key is repeated, the later occurrence overwrites the earlier one in
                        // the builder.
                        case "collectionActionList":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.collectionActionList = mActionListParser.parse(jsonParser);
                            } else {
                                builder.collectionActionList = null;
                            }
                            break;
                        case "analytics":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.analytics = mAnalyticsParser.parse(jsonParser);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case "itemTypeToActionMap":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(jsonParser);
                            } else {
                                builder.itemTypeToActionMap = null;
                            }
                            break;
                        case "actionConsequences":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.actionConsequences = mActionConsequencesParser.parse(jsonParser);
                            } else {
                                builder.actionConsequences = null;
                            }
                            break;
                        case "debugAttributes":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.debugAttributes = mStringParser.parse(jsonParser);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        case "zoomInLink":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.zoomInLink = mNavigationalActionParser.parse(jsonParser);
                            } else {
                                builder.zoomInLink = null;
                            }
                            break;
                        case "presentationData":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.presentationData = mPresentationDataParser.parse(jsonParser);
                            } else {
                                builder.presentationData = null;
                            }
                            break;
                        case "collectionId":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.collectionId = mStringParser.parse(jsonParser);
                            } else {
                                builder.collectionId = null;
                            }
                            break;
                        case "timeToLive":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.timeToLive = mTimeToLiveParser.parse(jsonParser);
                            } else {
                                builder.timeToLive = null;
                            }
                            break;
                        case "zoomOutLink":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.zoomOutLink = mNavigationalActionParser.parse(jsonParser);
                            } else {
                                builder.zoomOutLink = null;
                            }
                            break;
                        case "text":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.text = mStringParser.parse(jsonParser);
                            } else {
                                builder.text = null;
                            }
                            break;
                        case "version":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                // Reads version with the streaming parsePrimitiveInt, from the
                                // token the parser is currently on.
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            } else {
                                // Thrown inside the try and caught below, so a null version is
                                // reported and the loop moves on to the next key.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "items":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.items = mItemsParser.parse(jsonParser);
                            } else {
                                builder.items = null;
                            }
                            break;
                        case "type":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.type = mCollectionTypeParser.parse(jsonParser);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "subtext":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.subtext = mStringParser.parse(jsonParser);
                            } else {
                                builder.subtext = null;
                            }
                            break;
                        default:
                            // Consumes the nested object or array of an unknown key so that the
                            // next loop token is the following key or the end of the object. For a
                            // scalar, skipChildren does nothing, because the value is a single
                            // token.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
                    servicesProxy.exception(jce, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same post-loop checks as the tree path, applied to the final builder
            // state after every key has been read.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}
