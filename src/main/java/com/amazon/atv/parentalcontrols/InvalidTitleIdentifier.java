/*
 * Models a JSON error payload with an optional message and an optional title identifier, and
 * parses it. The Parser has a tree route over JsonNode and a streaming route over JsonParser. Each
 * route assigns the recognised keys into a Builder and returns build, where every null string
 * turns into an absent Optional. A ServiceTypesProxy trace surrounds each public parse and is
 * closed in finally. A key that fails its string contract is reported and left unset, and the
 * remaining keys are still parsed.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class InvalidTitleIdentifier
{

    /**
     * Absent when "message" was missing, null, or failed to parse.
     */
    public final Optional< String > message;

    /**
     * Read from the JSON key "titleIdentifier"; absent under the same conditions as message.
     */
    public final Optional< String > titleIdentifier;

    /**
     * Called only from Builder.build; it wraps whatever strings the builder holds at that moment.
     */
    private InvalidTitleIdentifier( @Nonnull final Builder builder )
    {
        message = Optional.fromNullable( builder.message );
        titleIdentifier = Optional.fromNullable( builder.titleIdentifier );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof InvalidTitleIdentifier ) )
        {
            return false;
        }
        final InvalidTitleIdentifier rhs = ( InvalidTitleIdentifier ) obj;
        // Both fields are compared as Optionals, so absent equals absent and present values
        // compare by text.
        return Objects.equal( message, rhs.message ) && Objects.equal( titleIdentifier, rhs.titleIdentifier );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same pair that equals checks.
        return Objects.hashCode( message, titleIdentifier );
    }

    @Override
    public String toString()
    {
        // Prints each field as its Optional wrapper rather than as the raw string.
        return MoreObjects.toStringHelper( this ).add( "message", message )
            .add( "titleIdentifier", titleIdentifier ).toString();
    }

    /**
     * Mutable holder that the parser writes into; any field left null becomes absent in build.
     */
    public static class Builder
    {
        public String message;

        public String titleIdentifier;


        public Builder()
        {
        }

        /**
         * Each call creates a new immutable instance, so one builder can produce several
         * snapshots.
         */
        @Nonnull
        public InvalidTitleIdentifier build()
        {
            return new InvalidTitleIdentifier( this );
        }
    }

    /**
     * Creates a new Builder on every parse, so no result carries over between calls.
     */
    public static class Parser extends JacksonJsonParserBase< InvalidTitleIdentifier >
    {
        /**
         * This parser and the next are the same shared StringParser instance.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
        }

        @Override
        @Nonnull
        public InvalidTitleIdentifier parse( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name marks the tree route, as distinct from the streaming route.
            final Object tracer = proxy.beginTrace( "InvalidTitleIdentifier:ParseTree" );
            try
            {
                return parseInternal( objectNode );
            }
            finally
            {
                // Ends the trace even if parsing throws.
                proxy.endTrace( tracer );
            }
        }

        /**
         * Streaming counterpart of the tree parse above, with its own trace name.
         */
        @Override
        @Nonnull
        public InvalidTitleIdentifier parse( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object tracer = proxy.beginTrace( "InvalidTitleIdentifier:Parse" );
            try
            {
                return parseInternal( jsonParser );
            }
            finally
            {
                proxy.endTrace( tracer );
            }
        }

        @Nonnull
        private InvalidTitleIdentifier parseInternal( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            // Stops with an error when the node is not an object.
            JsonParsingUtils.throwIfNotObject( objectNode, "InvalidTitleIdentifier" );
            final Builder builder = new InvalidTitleIdentifier.Builder();
            // Only "message" and "titleIdentifier" are handled; any other key is ignored.
            for ( final Iterator< String > fieldNameIt = objectNode.fieldNames(); fieldNameIt.hasNext(); )
            {
                final String fieldName = fieldNameIt.next();
                // The value is taken by name, so a key is read once per pass through its iterator.
                final JsonNode fieldValue = objectNode.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        // A JSON null becomes null and then absent, without a call to the string
                        // parser.
                        builder.message = fieldValue.isNull() ? null : merrorMessageParser.parse( fieldValue );
                        break;
                    case "titleIdentifier":
                        builder.titleIdentifier =
                                fieldValue.isNull() ? null : mbasicStringParser.parse( fieldValue );
                        break;
                    }
                }
                catch ( final JsonContractException e )
                {
                    // A failure on one key is logged and the loop goes on, so the other key can
                    // still be filled; exceptions that are not JsonContractException still
                    // propagate.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidTitleIdentifier"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // Keys that never appeared, or that failed, remain null and build as absent.
            return builder.build();
        }

        /**
         * Expects the parser to be positioned on START_OBJECT; it walks tokens until the object
         * ends.
         */
        @Nonnull
        private InvalidTitleIdentifier parseInternal( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            // Fresh state for each call, so values from an earlier parse never leak into this one.
            final Builder builder = new InvalidTitleIdentifier.Builder();
            com.fasterxml.jackson.core.JsonToken currentToken;
            // Fails before reading when the current token is not START_OBJECT.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            // Pulls one token per pass until isInsideObject reports that the token is outside this
            // object.
            while ( JsonValidator.isInsideObject( currentToken = jsonParser.nextToken() ) )
            {
                // Tokens that are not keys are skipped, so the switch only ever sees a key's name.
                if ( currentToken != JsonToken.FIELD_NAME )
                {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves to the value token so the null test and the string parser operate on the
                // value.
                currentToken = jsonParser.nextToken();
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        // Example: {"message":null,"titleIdentifier":"T9"} gives message absent
                        // and titleIdentifier Optional.of("T9"); a repeated key keeps its last
                        // value.
                        builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse( jsonParser );
                        break;
                    case "titleIdentifier":
                        builder.titleIdentifier =
                                currentToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse( jsonParser );
                        break;
                    default:
                        // Skips an unknown key's object or array in full, so parsing continues at
                        // the next key of this object.
                        jsonParser.skipChildren();
                    }
                }
                catch ( final JsonContractException e )
                {
                    // Logs the failing key's name with the exception and continues, leaving that
                    // field absent.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidTitleIdentifier"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // {} yields an instance with both fields absent.
            return builder.build();
        }
    }
}
