/*
 * Defines the shared, immutable fields of every discovery collection and the entry point for
 * parsing one from JSON. Concrete collections extend Collection and its abstract Builder and
 * supply build. The protected constructor copies type and version as they are and turns each other
 * nullable Builder field into an Optional. The Parser reads no fields itself: it hands the whole
 * JSON object, with the ObjectMapper, to ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION,
 * which returns the concrete Collection. Streaming input is first read into a tree, so that choice
 * is made from the complete object.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A collection of a discovery page. Its concrete type is chosen by its type and version.
 */
public abstract class Collection {
    @Nonnull
    public final CollectionType type;
    /**
     * A primitive copied as is, so an unset Builder version gives 0.
     */
    public final int version;
    public final Optional<String> text;
    public final Optional<String> subtext;
    public final Optional<Items> items;
    public final Optional<NavigationalAction> zoomInLink;
    public final Optional<NavigationalAction> zoomOutLink;
    public final Optional<TimeToLive> timeToLive;
    public final Optional<String> collectionId;
    public final Optional<PresentationData> presentationData;
    public final Optional<ImmutableList<Action>> collectionActionList;
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;
    public final Optional<ImmutableList<ActionConsequence>> actionConsequences;
    public final Optional<Analytics> analytics;
    public final Optional<String> debugAttributes;

    /**
     * Protected, so instances come only from subclasses through their own Builder; every field
     * except type and version becomes absent when the Builder left it null.
     */
    protected Collection(@Nonnull final Builder builder) {
        type = builder.type;
        version = builder.version;
        text = Optional.fromNullable(builder.text);
        subtext = Optional.fromNullable(builder.subtext);
        items = Optional.fromNullable(builder.items);
        zoomInLink = Optional.fromNullable(builder.zoomInLink);
        zoomOutLink = Optional.fromNullable(builder.zoomOutLink);
        timeToLive = Optional.fromNullable(builder.timeToLive);
        collectionId = Optional.fromNullable(builder.collectionId);
        presentationData = Optional.fromNullable(builder.presentationData);
        collectionActionList = Optional.fromNullable(builder.collectionActionList);
        itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);
        actionConsequences = Optional.fromNullable(builder.actionConsequences);
        analytics = Optional.fromNullable(builder.analytics);
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any Collection subclass, so this comparison alone does not tell apart two
        // subtypes whose fields are all equal.
        if (!(obj instanceof Collection)) {
            return false;
        }
        final Collection other = (Collection) obj;
        // Compares all fifteen fields; Optional fields are equal when both are absent or both hold
        // equal values.
        return Objects.equal(type, other.type)
            && Objects.equal(version, other.version)
            && Objects.equal(text, other.text)
            && Objects.equal(subtext, other.subtext)
            && Objects.equal(items, other.items)
            && Objects.equal(zoomInLink, other.zoomInLink)
            && Objects.equal(zoomOutLink, other.zoomOutLink)
            && Objects.equal(timeToLive, other.timeToLive)
            && Objects.equal(collectionId, other.collectionId)
            && Objects.equal(presentationData, other.presentationData)
            && Objects.equal(collectionActionList, other.collectionActionList)
            && Objects.equal(itemTypeToActionMap, other.itemTypeToActionMap)
            && Objects.equal(actionConsequences, other.actionConsequences)
            && Objects.equal(analytics, other.analytics)
            && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal collections hash alike.
        return Objects.hashCode(type, version, text, subtext, items, zoomInLink, zoomOutLink, timeToLive, collectionId, presentationData, collectionActionList, itemTypeToActionMap, actionConsequences, analytics, debugAttributes);
    }

    @Override
    public String toString() {
        // Prints absent Optionals as such rather than leaving them out, so every field appears in
        // the output.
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
     * JSON parser for {@link Collection}: picks the subtype by the matches of
     * {@link ParserConstants#COLLECTION_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<Collection> {
        /**
         * Holds no state of its own; the mapper goes to the base class, and the calls below pass
         * the inherited mObjectMapper to the dispatch function.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public Collection parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Collection:ParseTree");
            try {
                // Returns whatever subtype the dispatch function builds; this method adds only the
                // trace around it.
                return ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Collection");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Collection parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Collection:Parse");
            try {
                // Requires the parser to be on the opening brace, the same starting position the
                // field-by-field parsers expect.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                // Reads the whole object into a tree, consuming its tokens, because the subtype
                // depends on fields such as type and version that may come after others in the
                // stream; the streaming path therefore costs a full tree build.
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Collection");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link Collection}.
     */
    public abstract static class Builder {
        /**
         * Public and written directly by each subtype's parser; any field left null becomes an
         * absent Optional in the built collection.
         */
        public CollectionType type;
        public int version;
        public String text;
        public String subtext;
        public Items items;
        public NavigationalAction zoomInLink;
        public NavigationalAction zoomOutLink;
        public TimeToLive timeToLive;
        public String collectionId;
        public PresentationData presentationData;
        public ImmutableList<Action> collectionActionList;
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public ImmutableList<ActionConsequence> actionConsequences;
        public Analytics analytics;
        public String debugAttributes;

        /**
         * Each subclass returns its own concrete type, so code holding only a Collection.Builder
         * still gets a usable Collection.
         */
        @Nonnull
        public abstract Collection build();
    }
}
