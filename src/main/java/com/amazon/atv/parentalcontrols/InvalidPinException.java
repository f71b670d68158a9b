/*
 * Models a JSON error payload with a single optional pin string and parses it from JSON. The
 * Parser offers a tree route over JsonNode and a streaming route over JsonParser. Both routes
 * collect the value in a Builder and call build, which turns null into an absent Optional. Each
 * public parse wraps its private parseInternal in a ServiceTypesProxy trace that is ended in
 * finally.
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

public class InvalidPinException
{

    /**
     * Absent when "pin" was missing, null, or rejected by the string parser.
     */
    public final Optional< String > pin;

    /**
     * Only Builder.build calls this; it wraps the builder's current pin.
     */
    private InvalidPinException( @Nonnull final Builder builder )
    {
        pin = Optional.fromNullable( builder.pin );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof InvalidPinException ) )
        {
            return false;
        }
        final InvalidPinException rhs = ( InvalidPinException ) obj;
        // Equality depends on pin alone; two instances without a pin are equal.
        return Objects.equal( pin, rhs.pin );
    }

    @Override
    public int hashCode()
    {
        // Hashes only pin, matching equals.
        return Objects.hashCode( pin );
    }

    @Override
    public String toString()
    {
        // The output includes the pin value itself, wrapped in its Optional.
        return MoreObjects.toStringHelper( this ).add( "pin", pin ).toString();
    }

    /**
     * Holds the pin as a plain string so the parser can assign it directly; null means not seen.
     */
    public static class Builder
    {
        public String pin;


        public Builder()
        {
        }

        @Nonnull
        public InvalidPinException build()
        {
            return new InvalidPinException( this );
        }
    }

    /**
     * Every parse call uses its own Builder, so the Parser keeps no results between calls.
     */
    public static class Parser extends JacksonJsonParserBase< InvalidPinException >
    {
        private final SimpleParsers.StringParser mpinValueParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
        }

        @Override
        @Nonnull
        public InvalidPinException parse( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is opened before parsing and closed in the finally below, whatever the
            // outcome.
            final Object tracer = proxy.beginTrace( "InvalidPinException:ParseTree" );
            try
            {
                return parseInternal( objectNode );
            }
            finally
            {
                proxy.endTrace( tracer );
            }
        }

        @Override
        @Nonnull
        public InvalidPinException parse( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object tracer = proxy.beginTrace( "InvalidPinException:Parse" );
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
        private InvalidPinException parseInternal( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            // Throws before building when the node is not an object.
            JsonParsingUtils.throwIfNotObject( objectNode, "InvalidPinException" );
            final Builder builder = new InvalidPinException.Builder();
            // Only the "pin" key is read; all other keys fall through the switch unused.
            for ( final Iterator< String > fieldNameIt = objectNode.fieldNames(); fieldNameIt.hasNext(); )
            {
                final String fieldName = fieldNameIt.next();
                final JsonNode fieldValue = objectNode.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {
                    case "pin":
                        // A JSON null pin stays null and becomes absent; other values go through
                        // the string parser.
                        builder.pin = fieldValue.isNull() ? null : mpinValueParser.parse( fieldValue );
                        break;
                    }
                }
                catch ( final JsonContractException e )
                {
                    // A contract failure on pin is logged and swallowed, so an instance with pin
                    // absent is still returned; IOException is not caught.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidPinException"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            return builder.build();
        }

        @Nonnull
        private InvalidPinException parseInternal( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new InvalidPinException.Builder();
            com.fasterxml.jackson.core.JsonToken currentToken;
            // The parser must already be positioned on START_OBJECT.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            // Reads token by token until isInsideObject reports that the object is over.
            while ( JsonValidator.isInsideObject( currentToken = jsonParser.nextToken() ) )
            {
                // Anything that is not a key is passed over.
                if ( currentToken != JsonToken.FIELD_NAME )
                {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Advances to the value so the null check tests the pin's value and not its key.
                currentToken = jsonParser.nextToken();
                try
                {
                    switch ( fieldName )
                    {
                    case "pin":
                        // Example: {"pin":"1234"} gives Optional.of("1234"); {"pin":null} gives
                        // absent; if "pin" repeats, the last value wins.
                        builder.pin = currentToken == JsonToken.VALUE_NULL ? null : mpinValueParser.parse( jsonParser );
                        break;
                    default:
                        // Skips an unknown key's nested structure in full, so none of its inner
                        // keys is read as "pin".
                        jsonParser.skipChildren();
                    }
                }
                catch ( final JsonContractException e )
                {
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidPinException"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // An object without a "pin" key still builds, with pin absent.
            return builder.build();
        }
    }
}
