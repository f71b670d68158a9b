/*
 * Models an immutable client record with three optional strings and one required enum, type, and
 * reads it from JSON. Parser fills a Builder from either a Jackson tree or a streaming parser,
 * wraps the work in a trace, and checks the type after all fields are read before calling build().
 * The constructor applies its own rule through Preconditions.checkNotNull, so a Builder with no
 * type cannot yield a Client by any path. Per-field contract errors are logged and skipped. A bad
 * string field therefore just leaves its Optional absent, while a missing or rejected type ends in
 * a failure at the post-loop check or in the constructor.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Fields are final and set only from a Builder; type is the one member that is never absent on a
 * built instance.
 */
@SuppressWarnings("unused")
public class Client
{
    /**
     * A unique identifier for the client.
     */
    @Nonnull
    public final Optional<String> clientId;

    @Nonnull
    public final Optional<String> deviceId;

    @Nonnull
    public final ClientType type;

    @Nonnull
    public final Optional<String> deviceTypeId;

    private Client(@Nonnull final Builder builder)
    {
        this.clientId = Optional.fromNullable(builder.clientId);

        this.deviceId = Optional.fromNullable(builder.deviceId);

        // Guava's checkNotNull throws NullPointerException with this message, so build() fails
        // rather than returning a Client with no type.
        this.type = Preconditions.checkNotNull(
                builder.type,
                "Unexpected null field: type");

        // Like clientId and deviceId, deviceTypeId becomes Optional.absent() when the builder left
        // it null.
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (!(object instanceof Client))
        {
            return false;
        }

        final Client other = (Client) object;

        // Compares all four fields; hashCode and toString use the same set.
        return
                Objects.equal(this.clientId, other.clientId) &&
                Objects.equal(this.deviceId, other.deviceId) &&
                Objects.equal(this.type, other.type) &&
                Objects.equal(this.deviceTypeId, other.deviceTypeId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
                this.clientId, 
                this.deviceId, 
                this.type, 
                this.deviceTypeId);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("clientId", this.clientId)
                .add("deviceId", this.deviceId)
                .add("type", this.type)
                .add("deviceTypeId", this.deviceTypeId)
                .toString();
    }

    /**
     * Public mutable staging fields. type must be set before build(), or construction throws.
     */
    public static class Builder
    {
        public String clientId;
        public String deviceId;
        public ClientType type;
        public String deviceTypeId;

        @Nonnull
        public Client build()
        {
            return new Client(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Client>
    {
        /**
         * type uses an EnumParser bound to ClientType, while the three string fields each hold the
         * same StringParser.INSTANCE under separate names.
         */
        private final EnumParser<ClientType> mclientTypeParser;
        private final SimpleParsers.StringParser mclientIdParser;
        private final SimpleParsers.StringParser mdeviceIdParser;
        private final SimpleParsers.StringParser mdeviceTypeIdParser;


        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mclientTypeParser = EnumParser.newParser(ClientType.class);
            this.mclientIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mdeviceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mdeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Client parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("Client:ParseTree");

            // The finally block ends the trace whether parseInternal returns or throws.
            try
            {
                return this.parseInternal(tree);
            }
            finally
            {
                serviceTypes.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public Client parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("Client:Parse");

            // Same tracing pattern as the tree overload, under a separate trace name.
            try
            {
                return this.parseInternal(parser);
            }
            finally
            {
                serviceTypes.endTrace(token);
            }
        }

        @Nonnull
        private Client parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // Guard run before the builder is created; the type name supplies the error text.
            JsonParsingUtils.throwIfNotObject(tree, "Client");

            Client.Builder builder = new Client.Builder();

            String fieldName;
            JsonNode fieldNode;
            // Handles the four known names; any other field is ignored without error.
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();)
            {
                fieldName = fieldNames.next();
                fieldNode = tree.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "clientId":
                            builder.clientId =
                                    fieldNode.isNull() ? null : this.mclientIdParser.parse(fieldNode);
                            break;
                        case "deviceId":
                            builder.deviceId =
                                    fieldNode.isNull() ? null : this.mdeviceIdParser.parse(fieldNode);
                            break;
                        case "type":
                            // A JSON null is stored as null here instead of raising an error; the
                            // check after the loop deals with it.
                            builder.type =
                                    fieldNode.isNull() ? null : this.mclientTypeParser.parse(fieldNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId =
                                    fieldNode.isNull() ? null : this.mdeviceTypeIdParser.parse(fieldNode);
                            break;
                        default:
                            // Ignore unexpected fields
                    }
                }
                catch (JsonContractException je)
                {
                    // A field that fails its contract is reported and skipped. For type, this
                    // leaves builder.type null for the post-loop check to catch.
                    ServiceTypesProxy.getInstance().exception(je,
                            fieldName + " failed to parse when parsing Client so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Checked only after the loop, because type may appear at any position. Example:
            // {"clientId":"a"} reaches here with type null, and build() would throw
            // NullPointerException if this check let it through.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        private Client parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            Client.Builder builder = new Client.Builder();

            // The caller must leave the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            String fieldName;
            JsonToken fieldValue;
            // Only FIELD_NAME tokens are acted on; a repeated name causes the later value to
            // overwrite the earlier one.
            while (JsonValidator.isInsideObject((token = jp.nextToken())))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    fieldName = jp.getCurrentName();
                    // Steps onto the value so a JSON null can be detected before a sub-parser is
                    // chosen.
                    jp.nextToken();
                    fieldValue = jp.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "clientId":
                                builder.clientId =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mclientIdParser.parse(jp);
                                break;
                            case "deviceId":
                                builder.deviceId =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mdeviceIdParser.parse(jp);
                                break;
                            case "type":
                                builder.type =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mclientTypeParser.parse(jp);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mdeviceTypeIdParser.parse(jp);
                                break;
                            default:
                                // Skips a nested object or array of an unknown field; a scalar
                                // needs no skipping.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException je)
                    {
                        // Reports the failed field and continues; a failed type is handled by the
                        // check after the loop.
                        ServiceTypesProxy.getInstance().exception(je,
                                fieldName + " failed to parse when parsing Client so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Uses the same post-loop type check as the tree path, so both entry points treat a
            // missing type alike.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}
