/*
 * Models a JSON error payload that carries an optional message and customer id, and parses it. It
 * is a plain value type, not a Throwable. The nested Parser reads either a whole JsonNode tree or
 * a streaming JsonParser. Both paths fill a Builder one key at a time and then call build, which
 * wraps each string in an Optional, so a missing key and a JSON null both become absent. Each
 * public parse method wraps its private parseInternal in a ServiceTypesProxy trace. A key whose
 * value breaks the string contract is reported and left unset, and the rest of the object is still
 * read.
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

public class InvalidCustomerIdException
{

    /**
     * Absent when the JSON had no "message" key, had null there, or its value failed to parse.
     */
    public final Optional< String > message;

    public final Optional< String > customerId;

    /**
     * Reached only through Builder.build; it takes the builder's strings as they are at that
     * moment, so later changes to the builder leave this instance unchanged.
     */
    private InvalidCustomerIdException( @Nonnull final Builder builder )
    {
        message = Optional.fromNullable( builder.message );
        customerId = Optional.fromNullable( builder.customerId );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof InvalidCustomerIdException ) )
        {
            return false;
        }
        final InvalidCustomerIdException rhs = ( InvalidCustomerIdException ) obj;
        // Compares the Optional wrappers, so two absent fields are equal and two present ones
        // compare by string content.
        return Objects.equal( message, rhs.message ) && Objects.equal( customerId, rhs.customerId );
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, which keeps equal objects at equal hash
        // codes.
        return Objects.hashCode( message, customerId );
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper( this ).add( "message", message ).add( "customerId", customerId ).toString();
    }

    /**
     * Mutable, unsynchronized collector used by the parser; fields it never sets stay null, and
     * build turns them into absent.
     */
    public static class Builder
    {
        public String message;

        public String customerId;


        public Builder()
        {
        }

        @Nonnull
        public InvalidCustomerIdException build()
        {
            return new InvalidCustomerIdException( this );
        }
    }

    /**
     * Holds no per-call state of its own; every parse creates a fresh Builder.
     */
    public static class Parser extends JacksonJsonParserBase< InvalidCustomerIdException >
    {
        /**
         * Both field parsers refer to the same shared StringParser instance.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
        }

        @Override
        @Nonnull
        public InvalidCustomerIdException parse( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            final Object tracer = proxy.beginTrace( "InvalidCustomerIdException:ParseTree" );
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
        public InvalidCustomerIdException parse( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object tracer = proxy.beginTrace( "InvalidCustomerIdException:Parse" );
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
        private InvalidCustomerIdException parseInternal( @Nonnull final JsonNode objectNode )
            throws IOException, JsonContractException
        {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject( objectNode, "InvalidCustomerIdException" );
            final Builder builder = new InvalidCustomerIdException.Builder();
            // Keys other than the two known ones fall through the switch without a default and are
            // simply ignored.
            for ( final Iterator< String > fieldNameIt = objectNode.fieldNames(); fieldNameIt.hasNext(); )
            {
                final String fieldName = fieldNameIt.next();
                final JsonNode fieldValue = objectNode.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        // JSON null is checked before delegating, so it becomes absent instead of
                        // reaching the string parser.
                        builder.message = fieldValue.isNull() ? null : merrorMessageParser.parse( fieldValue );
                        break;
                    case "customerId":
                        builder.customerId = fieldValue.isNull() ? null : mlegacyCustomerIdParser.parse( fieldValue );
                        break;
                    }
                }
                catch ( final JsonContractException e )
                {
                    // Only JsonContractException is caught; the failing field stays null and the
                    // loop moves on to the next key, while IOException still propagates to the
                    // caller.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidCustomerIdException"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            return builder.build();
        }

        @Nonnull
        private InvalidCustomerIdException parseInternal( @Nonnull final JsonParser jsonParser )
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new InvalidCustomerIdException.Builder();
            com.fasterxml.jackson.core.JsonToken currentToken;
            // The caller must leave the parser on this object's START_OBJECT token; otherwise
            // checkEqual fails before any key is read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            // Advances one token per pass and stops once isInsideObject reports the token is no
            // longer inside this object.
            while ( JsonValidator.isInsideObject( currentToken = jsonParser.nextToken() ) )
            {
                // Passes over any token that is not a field name, so that the value handling below
                // always follows a key.
                if ( currentToken != JsonToken.FIELD_NAME )
                {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value token so that both the null check and the string parser see
                // the value and not the key.
                currentToken = jsonParser.nextToken();
                try
                {
                    switch ( fieldName )
                    {
                    case "message":
                        // Example: {"message":null,"customerId":"c1"} gives message absent and
                        // customerId Optional.of("c1"); if a key repeats, the last occurrence
                        // overwrites the earlier one.
                        builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse( jsonParser );
                        break;
                    case "customerId":
                        builder.customerId =
                                currentToken == JsonToken.VALUE_NULL ? null : mlegacyCustomerIdParser.parse( jsonParser );
                        break;
                    default:
                        // Skips the whole nested object or array of an unknown key, so its inner
                        // field names are not read as keys of this object.
                        jsonParser.skipChildren();
                    }
                }
                catch ( final JsonContractException e )
                {
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldName + " failed to parse when parsing InvalidCustomerIdException"
                            + " so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing." );
                }
            }
            // An empty object {} reaches here with both builder fields null, so both become
            // absent.
            return builder.build();
        }
    }
}
