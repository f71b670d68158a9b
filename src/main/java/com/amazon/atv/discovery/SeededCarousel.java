/*
 * Represents a collection that carries a required Seed on top of what Collection holds, and reads
 * it from JSON either as a Jackson tree or from a streaming token parser. Both public Parser entry
 * points open a trace, delegate to the matching parseInternal, and close the trace in a finally
 * block. Each parseInternal fills a fresh Builder key by key, logging per-field contract failures
 * instead of aborting, then checks that seed, version and type were set before calling build().
 * build() hands the Builder to the private constructor, which passes the inherited fields to
 * Collection's constructor and rejects a null seed.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Adds a single field, seed, to Collection; equality and hashing combine Collection's own result
 * with seed.
 */
public class SeededCarousel extends Collection
{
    /**
     * Every field holds a sub-parser created once in the constructor, and each parse call works on
     * its own new Builder, so this class keeps no per-document state between calls.
     */
    public static class Parser extends JacksonJsonParserBase<SeededCarousel>
    {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, since both keys hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads a JSON object whose string keys each map to a list of Action, so {"k": [a, b]}
         * becomes a one-entry ImmutableMap from "k" to a two-element list.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * The same StringParser instance handles debugAttributes, collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final Seed.Parser mSeedParser;

        public Parser(@Nonnull ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Every sub-parser that needs mapping gets the same ObjectMapper; the list parser and
            // the map parser each wrap their own new Action.Parser, one for collectionActionList
            // and another for the map's values.
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper); mCollectionTypeParser = EnumParser.newParser(CollectionType.class); mNavigationalActionParser = new NavigationalAction.Parser(objectMapper); mItemsParser = new Items.Parser(objectMapper); mActionListParser = ListParser.newParser(new Action.Parser(objectMapper)); mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper)); mAnalyticsParser = new Analytics.Parser(objectMapper); mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper))); mPresentationDataParser = new PresentationData.Parser(objectMapper); mStringParser = SimpleParsers.StringParser.INSTANCE; mSeedParser = new Seed.Parser(objectMapper);
        }

        /*
         * Parsing of SeededCarousel from a JsonNode
         */
        @Override
        @Nonnull
        public SeededCarousel parse(@Nonnull final JsonNode _jsonNode) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace begun here is closed in the finally block, so it ends even when
            // parseInternal throws IOException or JsonContractException; the label distinguishes
            // tree parsing from streaming.
            final Object trace = serviceTypesProxy.beginTrace("SeededCarousel:ParseTree");
            try
            {
                return parseInternal(_jsonNode);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /*
         * Parsing of SeededCarousel directly from a JsonParser.
         */
        @Override
        @Nonnull
        public SeededCarousel parse(@Nonnull final JsonParser _parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same begin/end pairing as the tree path, under a separate label, so streaming parses
            // are traced apart from tree parses.
            final Object trace = serviceTypesProxy.beginTrace("SeededCarousel:Parse");
            try
            {
                return parseInternal(_parser);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree path: the whole object is already in memory, so each value is fetched by key name
         * and unknown keys need no skipping.
         */
        @Nonnull
        private SeededCarousel parseInternal(@Nonnull final JsonNode _jsonNode) throws IOException, JsonContractException
        {
            // Rejects any node that is not a JSON object before a Builder is made.
            JsonParsingUtils.throwIfNotObject(_jsonNode, "SeededCarousel");

            final SeededCarousel.Builder builder = new SeededCarousel.Builder();

            // Visits keys in the node's own order; because the required-field checks come after
            // the loop, the order of keys in the input does not matter.
            final Iterator<String> fieldNames = _jsonNode.fieldNames();
            while( fieldNames.hasNext() )
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = _jsonNode.get(fieldName);

                // Only JsonContractException is caught per field; an IOException from a sub-parser
                // escapes and aborts the whole parse.
                try
                {
                    switch( fieldName )
                    {
                        case "collectionActionList":
                        {
                            // An explicit JSON null leaves the builder field null, the same as
                            // omitting the key; any other value goes to the sub-parser, which may
                            // throw a contract exception handled by the catch below.
                            final ImmutableList<Action> collectionActionList = fieldValue.isNull() ? null : mActionListParser.parse(fieldValue);
                            builder.collectionActionList = collectionActionList;
                            break;
                        }
                        case "analytics":
                        {
                            final Analytics analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                            builder.analytics = analytics;
                            break;
                        }
                        case "itemTypeToActionMap":
                        {
                            final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = fieldValue.isNull() ? null : mItemTypeToActionMapParser.parse(fieldValue);
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            break;
                        }
                        case "actionConsequences":
                        {
                            final ImmutableList<ActionConsequence> actionConsequences = fieldValue.isNull() ? null : mActionConsequencesParser.parse(fieldValue);
                            builder.actionConsequences = actionConsequences;
                            break;
                        }
                        case "debugAttributes":
                        {
                            final String debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            builder.debugAttributes = debugAttributes;
                            break;
                        }
                        case "zoomInLink":
                        {
                            final NavigationalAction zoomInLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
                            builder.zoomInLink = zoomInLink;
                            break;
                        }
                        case "presentationData":
                        {
                            final PresentationData presentationData = fieldValue.isNull() ? null : mPresentationDataParser.parse(fieldValue);
                            builder.presentationData = presentationData;
                            break;
                        }
                        case "collectionId":
                        {
                            final String CollectionId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            builder.collectionId = CollectionId;
                            break;
                        }
                        case "timeToLive":
                        {
                            final TimeToLive timeToLive = fieldValue.isNull() ? null : mTimeToLiveParser.parse(fieldValue);
                            builder.timeToLive = timeToLive;
                            break;
                        }
                        case "seed":
                        {
                            final Seed seed = fieldValue.isNull() ? null : mSeedParser.parse(fieldValue);
                            builder.seed = seed;
                            break;
                        }
                        case "zoomOutLink":
                        {
                            final NavigationalAction zoomOutLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
                            builder.zoomOutLink = zoomOutLink;
                            break;
                        }
                        case "text":
                        {
                            final String text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            builder.text = text;
                            break;
                        }
                        case "version":
                        {
                            // version is the one field that rejects an explicit null, because it
                            // is read as a primitive int; the exception thrown here is caught
                            // below, logged, and parsing moves on to the next key.
                            if ( fieldValue.isNull() )
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // For {"version": 3} this stores 3 in builder.version.
                            final int version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            builder.version = version;
                            break;
                        }
                        case "items":
                        {
                            final Items items = fieldValue.isNull() ? null : mItemsParser.parse(fieldValue);
                            builder.items = items;
                            break;
                        }
                        case "type":
                        {
                            final CollectionType type = fieldValue.isNull() ? null : mCollectionTypeParser.parse(fieldValue);
                            builder.type = type;
                            break;
                        }
                        case "subtext":
                        {
                            final String subtext = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            builder.subtext = subtext;
                            break;
                        }
                        // Unknown keys are ignored, so extra fields in the input do not fail
                        // parsing.
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (JsonContractException e)
                {
                    // Reports the failure and continues with the next key, leaving this builder
                    // field unassigned by the failed key; whether a missing value matters is
                    // decided by the checks after the loop.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The three required fields are checked only after every key has been read, so a
            // required field that was absent, null, or failed to parse (and was logged above) is
            // detected here rather than inside the loop; all other fields may stay null.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // build() runs the constructor, which checks seed again with Preconditions, so a
            // Builder filled outside this parser still cannot yield a null seed.
            return builder.build();
        }

        /**
         * Streaming path: reads one object starting at its START_OBJECT token and consumes tokens
         * until isInsideObject reports that the object has ended.
         */
        @Nonnull
        private SeededCarousel parseInternal(@Nonnull final JsonParser _parser) throws IOException, JsonParseException, JsonContractException
        {
            final SeededCarousel.Builder builder = new SeededCarousel.Builder();
            // Fails unless the current token is START_OBJECT, so callers must advance the parser
            // onto the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, _parser.getCurrentToken(), _parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = _parser.nextToken()))
            {
                // Only FIELD_NAME tokens start a field; value tokens are consumed by the
                // sub-parsers or by skipChildren, so any other token seen here is passed over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String fieldName = _parser.getCurrentName();
                // Position at the value for this field
                _parser.nextToken();
                // The current token is now the field's value; each sub-parser starts from this
                // token, and VALUE_NULL is tested on it instead of on a node.
                final JsonToken fieldValueToken = _parser.getCurrentToken();

                try
                {
                    switch( fieldName )
                    {
                        case "collectionActionList":
                        {
                            // A VALUE_NULL value is never handed to a sub-parser; being a scalar
                            // token, it is stepped past by the nextToken call in the loop
                            // condition.
                            final ImmutableList<Action> collectionActionList = fieldValueToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(_parser);
                            builder.collectionActionList = collectionActionList;
                            break;
                        }
                        case "analytics":
                        {
                            final Analytics analytics = fieldValueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(_parser);
                            builder.analytics = analytics;
                            break;
                        }
                        case "itemTypeToActionMap":
                        {
                            final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(_parser);
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            break;
                        }
                        case "actionConsequences":
                        {
                            final ImmutableList<ActionConsequence> actionConsequences = fieldValueToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(_parser);
                            builder.actionConsequences = actionConsequences;
                            break;
                        }
                        case "debugAttributes":
                        {
                            final String debugAttributes = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            builder.debugAttributes = debugAttributes;
                            break;
                        }
                        case "zoomInLink":
                        {
                            final NavigationalAction zoomInLink = fieldValueToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(_parser);
                            builder.zoomInLink = zoomInLink;
                            break;
                        }
                        case "presentationData":
                        {
                            final PresentationData presentationData = fieldValueToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(_parser);
                            builder.presentationData = presentationData;
                            break;
                        }
                        case "collectionId":
                        {
                            final String CollectionId = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            builder.collectionId = CollectionId;
                            break;
                        }
                        case "timeToLive":
                        {
                            final TimeToLive timeToLive = fieldValueToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(_parser);
                            builder.timeToLive = timeToLive;
                            break;
                        }
                        case "seed":
                        {
                            final Seed seed = fieldValueToken == JsonToken.VALUE_NULL ? null : mSeedParser.parse(_parser);
                            // If a key appears twice in the stream, each occurrence is parsed and
                            // the later one overwrites the builder field.
                            builder.seed = seed;
                            break;
                        }
                        case "zoomOutLink":
                        {
                            final NavigationalAction zoomOutLink = fieldValueToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(_parser);
                            builder.zoomOutLink = zoomOutLink;
                            break;
                        }
                        case "text":
                        {
                            final String text = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            builder.text = text;
                            break;
                        }
                        case "version":
                        {
                            // Same rule as the tree path: a null version throws, the catch logs
                            // it, and the missing value is then judged by the post-loop checks.
                            if ( fieldValueToken == JsonToken.VALUE_NULL )
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            final int version = SimpleParsers.parsePrimitiveInt(_parser);
                            builder.version = version;
                            break;
                        }
                        case "items":
                        {
                            final Items items = fieldValueToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(_parser);
                            builder.items = items;
                            break;
                        }
                        case "type":
                        {
                            final CollectionType type = fieldValueToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(_parser);
                            builder.type = type;
                            break;
                        }
                        case "subtext":
                        {
                            final String subtext = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(_parser);
                            builder.subtext = subtext;
                            break;
                        }
                        default:
                        {
                            // Unknown keys must be skipped explicitly here: for an object or array
                            // value skipChildren moves to its closing token, so the loop's next
                            // nextToken lands on the following key; for a scalar it does nothing
                            // and the scalar is passed over the same way.
                            _parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException e)
                {
                    // Only JsonContractException is recovered from; JsonParseException and other
                    // IOExceptions propagate and end the parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked the same way as in the tree path, once the whole object
            // has been read.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * Extends Collection.Builder with one public, mutable seed field; the parser writes builder
     * fields directly and creates a new Builder for each parse.
     */
    public static class Builder
        extends Collection.Builder
    {
        public Seed seed;

        /**
         * Each call creates a new SeededCarousel from the builder's current values, and throws
         * NullPointerException when seed is null.
         */
        public SeededCarousel build()
        {
            return new SeededCarousel( this );
        }
    }

    /**
     * Never null on a constructed instance, because the constructor rejects a null builder.seed.
     */
    public final Seed seed;

    private SeededCarousel( @Nonnull final SeededCarousel.Builder builder )
    {
        // The super call comes first, as Java requires, so seed is checked only after Collection's
        // constructor has run.
        super( builder );
        // Preconditions.checkNotNull throws NullPointerException with this message when
        // builder.seed is null, and otherwise returns it for assignment.
        this.seed = Preconditions.checkNotNull( builder.seed, "Unexpected null field: seed" );
    }

    @Override
    public boolean equals( final Object _o )
    {
        if( this == _o )
        {
            return true;
        }
        // instanceof returns false for null and admits subclasses of SeededCarousel.
        if( !(_o instanceof SeededCarousel ))
        {
            return false;
        }
        final SeededCarousel that = (SeededCarousel) _o;
        // Equal only when Collection's equality holds and the seeds are equal by Objects.equal,
        // which treats two nulls as equal.
        return super.equals( _o ) &&
           Objects.equal( this.seed, that.seed );
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode hashes the two values as an array, so instances that are equal (same
        // Collection hash and equal seeds) give the same result, matching equals.
        return Objects.hashCode( super.hashCode(), seed );
    }

    @Override
    public String toString()
    {
        // Only seed appears in the output; the fields inherited from Collection are not included,
        // giving text of the form SeededCarousel{seed=...}.
        return MoreObjects.toStringHelper(this)
            .add( "seed", seed )
            .toString();
    }
}
