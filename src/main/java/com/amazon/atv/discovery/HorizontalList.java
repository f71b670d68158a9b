/*
 * Builds HorizontalList values from JSON, read either from a Jackson tree node or from a streaming
 * JsonParser. Both paths fill one Builder field by field and hand each nested value to a
 * sub-parser that Parser creates once in its constructor. They then check version and type and
 * call build. Each public parse call runs inside a ServiceTypesProxy trace. HorizontalList
 * declares no fields of its own, so its equality and hash rest on Collection, and its Builder adds
 * only build.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Carries no state of its own: each value a parser sets lands on fields of Collection.Builder and
 * is passed up through the super constructor.
 */
public class HorizontalList extends Collection {

  /**
   * Private, so instances come only from Builder.build, which passes itself in after the parser
   * has filled it.
   */
  private HorizontalList(final Builder builder) {
    super(builder);
  }

  @Override
  public boolean equals(final Object obj) {
    // The same reference returns true before any state is compared.
    if (obj == this) {
      return true;
    }
    // Rejects null and anything that is not a HorizontalList, so from this side a bare Collection
    // never equals a HorizontalList; the state comparison itself is left to Collection.
    if (!(obj instanceof HorizontalList)) {
      return false;
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode with one argument hashes a one-element array, giving 31 plus the parent
    // hash, so a parent hash of 10 yields 41; equal lists still share a hash because equals also
    // defers to the parent.
    return com.google.common.base.Objects.hashCode((super.hashCode()));
  }

  @Override
  public String toString() {
    // No values are added to the helper, so the text is only the class name with empty braces, as
    // in HorizontalList{}.
    return com.google.common.base.MoreObjects.toStringHelper(this)
        .toString();
  }

  /**
   * Builder type class for {@link HorizontalList} to help with immutability.
   */
  public static class Builder extends Collection.Builder {

    /**
     * @return a {@link HorizontalList} object.
     */
    @Nonnull
    public HorizontalList build() {
      // Each call constructs a new HorizontalList from this builder.
      return new HorizontalList(this);
    }
  }

  /**
   * Parser type class for {@link HorizontalList}.
   */
  public static class Parser extends JacksonJsonParserBase<HorizontalList> {

    /**
     * Each sub-parser is created once per Parser in the constructor and reused for every parse
     * call, and each handles one nested value type.
     */
    private final com.amazon.avod.util.json.EnumParser<CollectionType> mCollectionTypeParser;

    private final com.amazon.atv.discovery.NavigationalAction.Parser mNavigationalActionParser;

    private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;

    /**
     * Parses a JSON object whose keys stay strings and whose values are each parsed as a list of
     * Action.
     */
    private final com.amazon.avod.util.json.MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

    private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

    private final com.amazon.avod.util.json.ListParser<Action> mActionListParser;

    private final com.amazon.atv.discovery.Items.Parser mItemsParser;

    private final com.amazon.avod.util.json.ListParser<ActionConsequence> mActionConsequencesParser;

    private final com.amazon.atv.discovery.PresentationData.Parser mPresentationDataParser;

    private final com.amazon.atv.discovery.TimeToLive.Parser mTimeToLiveParser;

    /**
     * Assignment order has no effect, since no sub-parser depends on another; the map parser gets
     * its own Action.Parser instead of sharing the one inside mActionListParser.
     */
    public Parser(@Nonnull final ObjectMapper jsonObjectMapper) {
      super(jsonObjectMapper);
      mTimeToLiveParser = new com.amazon.atv.discovery.TimeToLive.Parser(jsonObjectMapper);
      mCollectionTypeParser = com.amazon.avod.util.json.EnumParser.newParser(CollectionType.class);
      mNavigationalActionParser = new com.amazon.atv.discovery.NavigationalAction.Parser(jsonObjectMapper);
      mItemsParser = new com.amazon.atv.discovery.Items.Parser(jsonObjectMapper);
      mActionListParser = com.amazon.avod.util.json.ListParser.newParser(new com.amazon.atv.discovery.Action.Parser(jsonObjectMapper));
      mActionConsequencesParser = com.amazon.avod.util.json.ListParser.newParser(new com.amazon.atv.discovery.ActionConsequence.Parser(jsonObjectMapper));
      mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(jsonObjectMapper);
      mItemTypeToActionMapParser = com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE, com.amazon.avod.util.json.ListParser.newParser(new com.amazon.atv.discovery.Action.Parser(jsonObjectMapper)));
      mPresentationDataParser = new com.amazon.atv.discovery.PresentationData.Parser(jsonObjectMapper);
      mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
    }

    /**
     * Tree entry point: opens a trace named HorizontalList:ParseTree and closes it in finally, so
     * the trace ends whether parsing returns or throws.
     */
    @Nonnull
    public HorizontalList parse(@Nonnull final JsonNode node) throws
        IOException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      final Object token = serviceTypesProxy.beginTrace("HorizontalList:ParseTree");
      try {
        return parseInternal(node);
      } finally {
        serviceTypesProxy.endTrace(token);
      }
    }

    /**
     * Streaming entry point, traced as HorizontalList:Parse; the parser must already sit on the
     * object's START_OBJECT token, as parseInternal checks.
     */
    @Nonnull
    public HorizontalList parse(@Nonnull final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
      final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      final Object token = serviceTypesProxy.beginTrace("HorizontalList:Parse");
      try {
        return parseInternal(parser);
      } finally {
        serviceTypesProxy.endTrace(token);
      }
    }

    @Nonnull
    private HorizontalList parseInternal(@Nonnull final JsonNode node) throws IOException,
        JsonContractException {
      // Fails at once when the node is not a JSON object, before any builder exists.
      com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "HorizontalList");
      final Builder builder = new Builder();
      // Key order in the document does not matter: each name maps to one builder field, and keys
      // not listed in the switch fall to the empty default and are ignored.
      final Iterator<String> fieldNames = node.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode fieldNode = node.get(fieldName);
        try {
          switch (fieldName) {
            case "version":
              // field is a primitive so it can't be null
              if (fieldNode.isNull()) {
                // Thrown inside the per-field try, so the catch below logs it, and version keeps
                // whatever the builder already held instead of the whole parse ending.
                throw new JsonContractException("primitive field version can't be null");
              } else {
                builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(fieldNode);
              }
              break;
            case "type":
              final CollectionType type;
              // An explicit JSON null stores null, the same result as an absent key; each
              // object-valued case below follows this pattern.
              if (!fieldNode.isNull()) {
                type = mCollectionTypeParser.parse(fieldNode);
              } else {
                type = null;
              }
              builder.type = type;
              break;
            case "text":
              final String text;
              if (!fieldNode.isNull()) {
                text = mStringParser.parse(fieldNode);
              } else {
                text = null;
              }
              builder.text = text;
              break;
            case "subtext":
              final String subtext;
              if (!fieldNode.isNull()) {
                subtext = mStringParser.parse(fieldNode);
              } else {
                subtext = null;
              }
              builder.subtext = subtext;
              break;
            case "items":
              final Items items;
              if (!fieldNode.isNull()) {
                items = mItemsParser.parse(fieldNode);
              } else {
                items = null;
              }
              builder.items = items;
              break;
            case "zoomInLink":
              final NavigationalAction zoomInLink;
              if (!fieldNode.isNull()) {
                zoomInLink = mNavigationalActionParser.parse(fieldNode);
              } else {
                zoomInLink = null;
              }
              builder.zoomInLink = zoomInLink;
              break;
            case "zoomOutLink":
              final NavigationalAction zoomOutLink;
              if (!fieldNode.isNull()) {
                zoomOutLink = mNavigationalActionParser.parse(fieldNode);
              } else {
                zoomOutLink = null;
              }
              builder.zoomOutLink = zoomOutLink;
              break;
            case "timeToLive":
              final TimeToLive timeToLive;
              if (!fieldNode.isNull()) {
                timeToLive = mTimeToLiveParser.parse(fieldNode);
              } else {
                timeToLive = null;
              }
              builder.timeToLive = timeToLive;
              break;
            case "collectionId":
              final String collectionId;
              if (!fieldNode.isNull()) {
                collectionId = mStringParser.parse(fieldNode);
              } else {
                collectionId = null;
              }
              builder.collectionId = collectionId;
              break;
            case "presentationData":
              final PresentationData presentationData;
              if (!fieldNode.isNull()) {
                presentationData = mPresentationDataParser.parse(fieldNode);
              } else {
                presentationData = null;
              }
              builder.presentationData = presentationData;
              break;
            case "collectionActionList":
              final ImmutableList<Action> collectionActionList;
              if (!fieldNode.isNull()) {
                collectionActionList = mActionListParser.parse(fieldNode);
              } else {
                collectionActionList = null;
              }
              builder.collectionActionList = collectionActionList;
              break;
            case "itemTypeToActionMap":
              final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
              if (!fieldNode.isNull()) {
                itemTypeToActionMap = mItemTypeToActionMapParser.parse(fieldNode);
              } else {
                itemTypeToActionMap = null;
              }
              builder.itemTypeToActionMap = itemTypeToActionMap;
              break;
            case "actionConsequences":
              final ImmutableList<ActionConsequence> actionConsequences;
              if (!fieldNode.isNull()) {
                actionConsequences = mActionConsequencesParser.parse(fieldNode);
              } else {
                actionConsequences = null;
              }
              builder.actionConsequences = actionConsequences;
              break;
            case "analytics":
              final Analytics analytics;
              if (!fieldNode.isNull()) {
                analytics = mAnalyticsParser.parse(fieldNode);
              } else {
                analytics = null;
              }
              builder.analytics = analytics;
              break;
            case "debugAttributes":
              final String debugAttributes;
              if (!fieldNode.isNull()) {
                debugAttributes = mStringParser.parse(fieldNode);
              } else {
                debugAttributes = null;
              }
              builder.debugAttributes = debugAttributes;
              break;
            default:
          }
        } catch (final JsonContractException e) {
          // A failure in one field is reported with that field's name and the loop moves on, so
          // one malformed value costs only that field; exceptions other than JsonContractException
          // leave the method.
          ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HorizontalList so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Required fields are checked only after every key is read. For example,
      // {"version":2,"text":"x"} sets text, but type stays null and that null is what this check
      // on type receives.
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }

    @Nonnull
    private HorizontalList parseInternal(@Nonnull final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // Precondition: the caller has already moved the parser onto this object's START_OBJECT
      // token.
      com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      JsonToken currentToken;
      // The loop runs while isInsideObject accepts the token just returned by nextToken.
      while (com.amazon.avod.util.json.JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
        // Only a field name starts a case; any other token at this level is passed over.
        if (currentToken != JsonToken.FIELD_NAME) {
          continue;
        }
        final String fieldName = parser.getCurrentName();
        // Moves from the name onto its value, so every case and sub-parser below starts on the
        // value token rather than on the name.
        parser.nextToken();
        currentToken = parser.getCurrentToken();
        try {
          switch (fieldName) {
            case "version":
              // Null is detected by token type because no tree node exists here; the result
              // matches the tree path.
              if (currentToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field version can't be null");
              } else {
                builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(parser);
              }
              break;
            case "type":
              final CollectionType type;
              if (currentToken != JsonToken.VALUE_NULL) {
                type = mCollectionTypeParser.parse(parser);
              } else {
                type = null;
              }
              builder.type = type;
              break;
            case "text":
              final String text;
              if (currentToken != JsonToken.VALUE_NULL) {
                text = mStringParser.parse(parser);
              } else {
                text = null;
              }
              builder.text = text;
              break;
            case "subtext":
              final String subtext;
              if (currentToken != JsonToken.VALUE_NULL) {
                subtext = mStringParser.parse(parser);
              } else {
                subtext = null;
              }
              builder.subtext = subtext;
              break;
            case "items":
              final Items items;
              if (currentToken != JsonToken.VALUE_NULL) {
                items = mItemsParser.parse(parser);
              } else {
                items = null;
              }
              builder.items = items;
              break;
            case "zoomInLink":
              final NavigationalAction zoomInLink;
              if (currentToken != JsonToken.VALUE_NULL) {
                zoomInLink = mNavigationalActionParser.parse(parser);
              } else {
                zoomInLink = null;
              }
              builder.zoomInLink = zoomInLink;
              break;
            case "zoomOutLink":
              final NavigationalAction zoomOutLink;
              if (currentToken != JsonToken.VALUE_NULL) {
                zoomOutLink = mNavigationalActionParser.parse(parser);
              } else {
                zoomOutLink = null;
              }
              builder.zoomOutLink = zoomOutLink;
              break;
            case "timeToLive":
              final TimeToLive timeToLive;
              if (currentToken != JsonToken.VALUE_NULL) {
                timeToLive = mTimeToLiveParser.parse(parser);
              } else {
                timeToLive = null;
              }
              builder.timeToLive = timeToLive;
              break;
            case "collectionId":
              final String collectionId;
              if (currentToken != JsonToken.VALUE_NULL) {
                collectionId = mStringParser.parse(parser);
              } else {
                collectionId = null;
              }
              builder.collectionId = collectionId;
              break;
            case "presentationData":
              final PresentationData presentationData;
              if (currentToken != JsonToken.VALUE_NULL) {
                presentationData = mPresentationDataParser.parse(parser);
              } else {
                presentationData = null;
              }
              builder.presentationData = presentationData;
              break;
            case "collectionActionList":
              final ImmutableList<Action> collectionActionList;
              if (currentToken != JsonToken.VALUE_NULL) {
                collectionActionList = mActionListParser.parse(parser);
              } else {
                collectionActionList = null;
              }
              builder.collectionActionList = collectionActionList;
              break;
            case "itemTypeToActionMap":
              final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
              if (currentToken != JsonToken.VALUE_NULL) {
                itemTypeToActionMap = mItemTypeToActionMapParser.parse(parser);
              } else {
                itemTypeToActionMap = null;
              }
              builder.itemTypeToActionMap = itemTypeToActionMap;
              break;
            case "actionConsequences":
              final ImmutableList<ActionConsequence> actionConsequences;
              if (currentToken != JsonToken.VALUE_NULL) {
                actionConsequences = mActionConsequencesParser.parse(parser);
              } else {
                actionConsequences = null;
              }
              builder.actionConsequences = actionConsequences;
              break;
            case "analytics":
              final Analytics analytics;
              if (currentToken != JsonToken.VALUE_NULL) {
                analytics = mAnalyticsParser.parse(parser);
              } else {
                analytics = null;
              }
              builder.analytics = analytics;
              break;
            case "debugAttributes":
              final String debugAttributes;
              if (currentToken != JsonToken.VALUE_NULL) {
                debugAttributes = mStringParser.parse(parser);
              } else {
                debugAttributes = null;
              }
              builder.debugAttributes = debugAttributes;
              break;
            default:
              // Unknown keys must be skipped by hand in streaming mode: skipChildren jumps past a
              // nested object or array and does nothing for a scalar, so the next nextToken
              // reaches the following field.
              parser.skipChildren();
              break;
          }
        } catch (final JsonContractException e) {
          // Same per-field recovery as the tree path; if a key appears twice in the stream, the
          // later value overwrites the builder field set by the earlier one.
          ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HorizontalList so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Same required-field checks as the tree path, run once the loop has left the object.
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");
      com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }
  }
}
