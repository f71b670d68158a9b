/*
 * Models a carousel of ads as a Collection subtype that adds no fields of its own, and builds it
 * from JSON. The nested Parser accepts either a Jackson tree node or a streaming JsonParser. Both
 * paths open a trace, walk the object's fields, hand each known field to a sub-parser created once
 * in the constructor, and write the result straight into an AdsCarousel.Builder. A field whose
 * sub-parser throws JsonContractException is reported and skipped so the rest of the object still
 * loads. Only after all fields are read are version and type passed to
 * JsonParsingUtils.checkNotNull, and then build() creates the instance.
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
 * Holds no state beyond Collection, and the constructor is private, so instances come only from
 * Builder.build().
 */
public class AdsCarousel extends Collection
{
    private AdsCarousel( final Builder builder )
    {
        // Every value this object carries is in the builder's inherited fields, which are handed
        // to the Collection constructor.
        super( builder );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        // The instanceof test also rejects null. It rejects a plain Collection or any other
        // Collection subclass even when their inherited fields match, so from this side only
        // another AdsCarousel can compare equal.
        if( !( obj instanceof AdsCarousel ) )
        {
            return false;
        }
        final AdsCarousel other = (AdsCarousel)obj;
        // With no fields of its own, equality comes down to the inherited comparison.
        return super.equals( other );
    }

    @Override
    public int hashCode()
    {
        // Guava's varargs hashCode wraps the single value in a one-element array, so the result is
        // 31 + super.hashCode(), with int overflow wrapping. For example, an inherited hash of 10
        // gives 41. Objects that are equal here are equal under super.equals, so they still get
        // equal hashes.
        return Objects.hashCode( super.hashCode() );
    }

    @Override
    public String toString()
    {
        // No values are added to the helper, so the output is just the simple class name with
        // empty braces, "AdsCarousel{}", and none of the inherited fields appear.
        return MoreObjects.toStringHelper( this ).toString();
    }

    /**
     * Adds only build(). The parser assigns the inherited fields directly on the builder before
     * calling it.
     */
    public static class Builder extends Collection.Builder
    {
        public AdsCarousel build()
        {
            return new AdsCarousel( this );
        }
    }

    /**
     * All sub-parsers are created once in the constructor and kept in final fields, so one Parser
     * can be reused across many parse calls.
     */
    public static class Parser extends JacksonJsonParserBase<AdsCarousel>
    {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Keys are parsed as strings and each value as a list of Action.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
            mTimeToLiveParser = new TimeToLive.Parser( objectMapper );
            mCollectionTypeParser = EnumParser.newParser( CollectionType.class );
            mNavigationalActionParser = new NavigationalAction.Parser( objectMapper );
            mItemsParser = new Items.Parser( objectMapper );
            mActionListParser = ListParser.newParser( new Action.Parser( objectMapper ) );
            mActionConsequencesParser = ListParser.newParser( new ActionConsequence.Parser( objectMapper ) );
            mAnalyticsParser = new Analytics.Parser( objectMapper );
            // This map gets its own Action.Parser instead of sharing the one wrapped inside
            // mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser( SimpleParsers.StringParser.INSTANCE, ListParser.newParser( new Action.Parser( objectMapper ) ) );
            mPresentationDataParser = new PresentationData.Parser( objectMapper );
            // Shared singleton used for the four plain string fields: debugAttributes,
            // collectionId, text and subtext.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AdsCarousel parse( @Nonnull final JsonNode jsonNode ) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The token returned by beginTrace must be passed back to endTrace. The finally block
            // closes the trace whether parseInternal returns or throws.
            final Object traceToken = serviceTypesProxy.beginTrace( "AdsCarousel:ParseTree" );
            try
            {
                return parseInternal( jsonNode );
            }
            finally
            {
                serviceTypesProxy.endTrace( traceToken );
            }
        }

        @Override
        @Nonnull
        public AdsCarousel parse( @Nonnull final JsonParser jsonParser ) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a different trace label from the tree entry point, so the two paths can be told
            // apart.
            final Object traceToken = serviceTypesProxy.beginTrace( "AdsCarousel:Parse" );
            try
            {
                return parseInternal( jsonParser );
            }
            finally
            {
                serviceTypesProxy.endTrace( traceToken );
            }
        }

        @Nonnull
        private AdsCarousel parseInternal( @Nonnull final JsonNode jsonNode ) throws IOException, JsonContractException
        {
            // Rejects anything but a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject( jsonNode, "AdsCarousel" );

            final AdsCarousel.Builder builder = new AdsCarousel.Builder();

            // Field order does not matter, because each case writes its own builder field.
            final Iterator<String> fieldNameItr = jsonNode.fieldNames();
            while( fieldNameItr.hasNext() )
            {
                final String fieldName = fieldNameItr.next();
                final JsonNode fieldNode = jsonNode.get( fieldName );
                try
                {
                    switch( fieldName )
                    {
                        case "version":
                        {
                            // A null version throws here, but the catch below absorbs it. Version
                            // then stays unset and is caught by the checkNotNull after the loop.
                            if( fieldNode.isNull() )
                            {
                                throw new JsonContractException( "primitive field version can't be null" );
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt( fieldNode );
                            break;
                        }
                        case "type":
                        {
                            // For this and each later field, an explicit JSON null stores null in
                            // the builder, the same as leaving the field out. Only a non-null
                            // value reaches the sub-parser; for example, "type": null leaves
                            // builder.type null, which then fails the required check after the
                            // loop.
                            builder.type = fieldNode.isNull() ? null : mCollectionTypeParser.parse( fieldNode );
                            break;
                        }
                        case "timeToLive":
                        {
                            builder.timeToLive = fieldNode.isNull() ? null : mTimeToLiveParser.parse( fieldNode );
                            break;
                        }
                        case "debugAttributes":
                        {
                            builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse( fieldNode );
                            break;
                        }
                        case "collectionId":
                        {
                            builder.collectionId = fieldNode.isNull() ? null : mStringParser.parse( fieldNode );
                            break;
                        }
                        case "text":
                        {
                            builder.text = fieldNode.isNull() ? null : mStringParser.parse( fieldNode );
                            break;
                        }
                        case "subtext":
                        {
                            builder.subtext = fieldNode.isNull() ? null : mStringParser.parse( fieldNode );
                            break;
                        }
                        case "collectionActionList":
                        {
                            builder.collectionActionList = fieldNode.isNull() ? null : mActionListParser.parse( fieldNode );
                            break;
                        }
                        case "itemTypeToActionMap":
                        {
                            builder.itemTypeToActionMap = fieldNode.isNull() ? null : mItemTypeToActionMapParser.parse( fieldNode );
                            break;
                        }
                        case "zoomInLink":
                        {
                            builder.zoomInLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse( fieldNode );
                            break;
                        }
                        case "zoomOutLink":
                        {
                            builder.zoomOutLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse( fieldNode );
                            break;
                        }
                        case "items":
                        {
                            builder.items = fieldNode.isNull() ? null : mItemsParser.parse( fieldNode );
                            break;
                        }
                        case "actionConsequences":
                        {
                            builder.actionConsequences = fieldNode.isNull() ? null : mActionConsequencesParser.parse( fieldNode );
                            break;
                        }
                        case "analytics":
                        {
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse( fieldNode );
                            break;
                        }
                        case "presentationData":
                        {
                            builder.presentationData = fieldNode.isNull() ? null : mPresentationDataParser.parse( fieldNode );
                            break;
                        }
                        // The tree is already fully built, so an unknown field needs no skipping
                        // here.
                        default:
                            // Skip unknown fields
                    }
                }
                catch( JsonContractException ex )
                {
                    // Only JsonContractException is caught per field. An IOException from a
                    // sub-parser still propagates and ends the parse. The reported message names
                    // the failing field, for example "items failed to parse when parsing
                    // AdsCarousel ...".
                    ServiceTypesProxy.getInstance().exception( ex, fieldName
                            + " failed to parse when parsing "
                            + "AdsCarousel" + " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Version and type are the only fields checked here. A failed optional field just
            // keeps its builder value, while a failed or missing required one reaches these
            // checks.
            JsonParsingUtils.checkNotNull( builder.version, this, "version" );
            JsonParsingUtils.checkNotNull( builder.type, this, "type" );

            return builder.build();
        }

        @Nonnull
        private AdsCarousel parseInternal( @Nonnull final JsonParser jsonParser ) throws IOException, JsonParseException, JsonContractException
        {
            final AdsCarousel.Builder builder = new AdsCarousel.Builder();

            // Precondition: the caller must have the parser positioned on the object's
            // START_OBJECT token. The parser is passed along so checkEqual can report where it
            // was.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            JsonToken token;
            // Each pass advances one token, and the loop runs while isInsideObject accepts that
            // token, so reading stops where JsonValidator says the object ends.
            while( JsonValidator.isInsideObject( token = jsonParser.nextToken() ) )
            {
                // Must be at the start of a field
                if( token != JsonToken.FIELD_NAME )
                {
                    // Tokens that are not field names are passed over, so each switch pass starts
                    // from a name.
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value token. This lets fieldToken be tested for VALUE_NULL
                // without consuming more, and it lets each sub-parser start on the first token of
                // its value.
                final JsonToken fieldToken = jsonParser.nextToken();
                try
                {
                    // A key that appears twice is parsed twice, and the later value overwrites the
                    // earlier one in the builder.
                    switch( fieldName )
                    {
                        case "version":
                        {
                            // As in the tree path, this throw is absorbed by the catch below,
                            // leaving version unset for the required check. The parser stays on
                            // the single VALUE_NULL token, so the next nextToken moves on cleanly.
                            if( fieldToken == JsonToken.VALUE_NULL )
                            {
                                throw new JsonContractException( "primitive field version can't be null" );
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt( jsonParser );
                            break;
                        }
                        case "type":
                        {
                            // A null value is a single token, so skipping the sub-parser leaves
                            // nothing unread before the next field.
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse( jsonParser );
                            break;
                        }
                        case "timeToLive":
                        {
                            builder.timeToLive = fieldToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse( jsonParser );
                            break;
                        }
                        case "debugAttributes":
                        {
                            builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse( jsonParser );
                            break;
                        }
                        case "collectionId":
                        {
                            builder.collectionId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse( jsonParser );
                            break;
                        }
                        case "text":
                        {
                            builder.text = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse( jsonParser );
                            break;
                        }
                        case "subtext":
                        {
                            builder.subtext = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse( jsonParser );
                            break;
                        }
                        case "collectionActionList":
                        {
                            builder.collectionActionList = fieldToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse( jsonParser );
                            break;
                        }
                        case "itemTypeToActionMap":
                        {
                            builder.itemTypeToActionMap = fieldToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse( jsonParser );
                            break;
                        }
                        case "zoomInLink":
                        {
                            builder.zoomInLink = fieldToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse( jsonParser );
                            break;
                        }
                        case "zoomOutLink":
                        {
                            builder.zoomOutLink = fieldToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse( jsonParser );
                            break;
                        }
                        case "items":
                        {
                            builder.items = fieldToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse( jsonParser );
                            break;
                        }
                        case "actionConsequences":
                        {
                            builder.actionConsequences = fieldToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse( jsonParser );
                            break;
                        }
                        case "analytics":
                        {
                            builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse( jsonParser );
                            break;
                        }
                        case "presentationData":
                        {
                            builder.presentationData = fieldToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse( jsonParser );
                            break;
                        }
                        // skipChildren jumps past the nested object or array of an unknown field,
                        // so its inner FIELD_NAME tokens are not read as this object's fields. On
                        // a scalar value it does nothing, and the next nextToken simply moves to
                        // the following field.
                        default:
                            // Skip unknown fields
                            jsonParser.skipChildren();
                    }
                }
                catch( JsonContractException ex )
                {
                    // Same reporting as the tree path. After it, the loop resumes from wherever
                    // the failed sub-parser left the token stream.
                    ServiceTypesProxy.getInstance().exception( ex, fieldName
                            + " failed to parse when parsing "
                            + "AdsCarousel" + " so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // The required checks run only after the whole object has been read. For example,
            // input {"version":1} with no "type" reaches this point with type still null.
            JsonParsingUtils.checkNotNull( builder.version, this, "version" );
            JsonParsingUtils.checkNotNull( builder.type, this, "type" );

            // Optional fields never assigned, whether absent, null or failed, are built with
            // whatever value the builder already holds for them.
            return builder.build();
        }
    }
}
