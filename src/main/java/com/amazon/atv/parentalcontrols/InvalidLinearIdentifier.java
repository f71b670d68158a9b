/*
 * Models a JSON error payload that holds an optional message and an optional identifier string,
 * and turns JSON into it. The Parser accepts a JsonNode tree or a streaming JsonParser. Each route
 * copies the two known keys into a Builder and finishes with build, which maps null to an absent
 * Optional. Both public entry points open a ServiceTypesProxy trace around the matching private
 * parseInternal and close it in finally. A value that fails string parsing is logged through the
 * proxy and skipped, and reading continues with the next key.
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

public class InvalidLinearIdentifier
{

    /**
     * Absent when "message" was missing, null, or failed to parse.
     */
    public final Optional< String > message;

    /**
     * Filled from the JSON key "identifier"; absent under the same conditions as message.
     */
    public final Optional< String > identifier;

    /**
     * Private so that instances come only from Builder.build.
     */
    private InvalidLinearIdentifier( @Nonnull final Builder builder )
    {
        message = Optional.fromNullable( builder.message );
        identifier = Optional.fromNullable( builder.identifier );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof InvalidLinearIdentifier ) )
        {
            return false;
        }
        final InvalidLinearIdentifier rhs = ( InvalidLinearIdentifier ) obj;
        // Optional equality makes two absent fields equal, and present fields compare by string
        // value.
        return Objects.equal( message, rhs.message ) && Objects.equal( identifier, rhs.identifier );
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so objects that are equal hash alike.
        return Objects.hashCode( message, identifier );
    }

    @Override
    public String toString()
    {
        // Each field is printed as its Optional wrapper, so a missing value shows as absent and
        // not as null.
        return MoreObjects.toStringHelper( this ).add( "message", message ).add( "identifier", identifier ).toString();
    }

    /**
     * Public mutable fields that the parser assigns directly; anything left null becomes absent at
     * build time.
     */
    public static class Builder
    {
        public String message;

        public String identifier;


        public Builder()
        {
        }

        @Nonnull
        public InvalidLinearIdentifier build()
        {
            return new InvalidLinearIdentifier( this );
        }
    }

    public static class Parser extends JacksonJsonParserBase< InvalidLinearIdentifier >
    {
        /**
         * This field and the one below share the single StringParser instance.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
        }

        @Override
        @Nonnull
        public InvalidLinearIdentifier parse( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name separates this tree route from the streaming route's trace name.
            final Object tracer = proxy.beginTrace( "InvalidLinearIdentifier:ParseTree" );
            try
            {
                return parseInternal( objectNode );
            }
            finally
            {
                // Runs even when parsing throws, so every started trace is ended.
                proxy.endTrace( tracer );
            }
        }

        @Override
        @Nonnull
        public InvalidLinearIdentifier parse( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object tracer = proxy.beginTrace( "InvalidLinearIdentifier:Parse" );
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
        private InvalidLinearIdentifier parseInternal( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            // Fails fast when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject( objectNode, "InvalidLinearIdentifier" );
            final Builder builder = new InvalidLinearIdentifier.Builder();
            // Keys the switch does not name, such as an extra "code" key, are ignored.
            for ( final Iterator< String > fieldNameIt = objectNode.fieldNames(); fieldNameIt.hasNext(); )
            {
                final String fieldName = fieldNameIt.next();
                final JsonNode fieldValue = objectNode.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        // A JSON null yields null here, and later absent, without calling the
                        // string parser.
                        builder.message = fieldValue.isNull() ? null : merrorMessageParser.parse( fieldValue );
                        break;
                    case "identifier":
                        builder.identifier = fieldValue.isNull() ? null : mbasicStringParser.parse( fieldValue );
                        break;
                    }
                }
                catch ( final JsonContractException e )
                {
                    // Logging replaces a throw, so a bad "message" value still lets "identifier"
                    // from the same object be kept; other exception types are not caught.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidLinearIdentifier"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // Known keys that never appeared leave their builder fields null, and build turns them
            // into absent.
            return builder.build();
        }

        @Nonnull
        private InvalidLinearIdentifier parseInternal( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new InvalidLinearIdentifier.Builder();
            com.fasterxml.jackson.core.JsonToken currentToken;
            // Requires the parser to sit on START_OBJECT before reading starts.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            // Each iteration reads the next token until isInsideObject says the token is outside
            // this object.
            while ( JsonValidator.isInsideObject( currentToken = jsonParser.nextToken() ) )
            {
                // Ignores any token that is not a key, so a value is read only right after its
                // key.
                if ( currentToken != JsonToken.FIELD_NAME )
                {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps from the key to its value token before the null check below.
                currentToken = jsonParser.nextToken();
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse( jsonParser );
                        break;
                    case "identifier":
                        // Example: {"identifier":"L1","message":null} leaves identifier
                        // Optional.of("L1") and message absent; a repeated key keeps its last
                        // value.
                        builder.identifier = currentToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse( jsonParser );
                        break;
                    default:
                        // Consumes the nested object or array of an unknown key as a whole, so the
                        // loop resumes at this object's next key.
                        jsonParser.skipChildren();
                    }
                }
                catch ( final JsonContractException e )
                {
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidLinearIdentifier"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // {} produces an instance with both fields absent.
            return builder.build();
        }
    }
}
