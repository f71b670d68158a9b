/*
 * Models an immutable pair of optional values, an allowed-content object and a list of ratings,
 * and reads it from JSON. Parser accepts either a Jackson tree or a streaming parser, fills a
 * Builder one field at a time and then calls build(), which turns any unset or null reference into
 * Optional.absent(). Nested values are delegated to AllowedContent.Parser and to a list parser
 * that wraps Rating.Parser, both created once per Parser. Neither field is required, so an empty
 * JSON object yields an instance with both Optionals absent.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Both fields are final and set only from a Builder; equals, hashCode and toString cover exactly
 * these two.
 */
@SuppressWarnings("unused")
public class BrowseRestrictions
{
    /**
     * Absent when the JSON omits allowedContent, gives null for it, or its nested parse raises a
     * JsonContractException.
     */
    @Nonnull
    public final Optional<AllowedContent> allowedContent;

    /**
     * The ratings of content that are allowed for viewing
     */
    @Nonnull
    public final Optional<ImmutableList<Rating>> allowedRatings;

    /**
     * Null builder fields become Optional.absent(); the list reference is wrapped as given.
     */
    private BrowseRestrictions(@Nonnull final Builder builder)
    {
        this.allowedContent = Optional.fromNullable(builder.allowedContent);

        this.allowedRatings = Optional.fromNullable(builder.allowedRatings);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (!(object instanceof BrowseRestrictions))
        {
            return false;
        }

        final BrowseRestrictions other = (BrowseRestrictions) object;

        return
                Objects.equal(this.allowedContent, other.allowedContent) &&
                Objects.equal(this.allowedRatings, other.allowedRatings);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
                this.allowedContent, 
                this.allowedRatings);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("allowedContent", this.allowedContent)
                .add("allowedRatings", this.allowedRatings)
                .toString();
    }

    /**
     * Public mutable fields filled in by the parser. Both start null, which build() turns into
     * absent Optionals.
     */
    public static class Builder
    {
        public AllowedContent allowedContent;
        public ImmutableList<Rating> allowedRatings;

        @Nonnull
        public BrowseRestrictions build()
        {
            return new BrowseRestrictions(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<BrowseRestrictions>
    {
        private final AllowedContent.Parser mAllowedContentParser;
        private final ListParser<Rating> mratingsListParser;


        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mAllowedContentParser = new AllowedContent.Parser(objectMapper);
            // Wraps a Rating.Parser built from the same ObjectMapper, so each array element is
            // parsed as one Rating.
            this.mratingsListParser = ListParser.newParser(new Rating.Parser(objectMapper));
        }

        @Override
        @Nonnull
        public BrowseRestrictions parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("BrowseRestrictions:ParseTree");

            // The finally block ends the trace even when parseInternal throws.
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
        public BrowseRestrictions parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("BrowseRestrictions:Parse");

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
        private BrowseRestrictions parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // Guard run before the builder is created; the type name supplies the error text.
            JsonParsingUtils.throwIfNotObject(tree, "BrowseRestrictions");

            BrowseRestrictions.Builder builder = new BrowseRestrictions.Builder();

            String fieldName;
            JsonNode fieldNode;
            // Walks each field name once; only the two handled names are used, and a null value
            // leaves the field absent.
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();)
            {
                fieldName = fieldNames.next();
                fieldNode = tree.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "allowedContent":
                            builder.allowedContent =
                                    fieldNode.isNull() ? null : this.mAllowedContentParser.parse(fieldNode);
                            break;
                        case "allowedRatings":
                            builder.allowedRatings =
                                    fieldNode.isNull() ? null : this.mratingsListParser.parse(fieldNode);
                            break;
                        default:
                            // Ignore unexpected fields
                    }
                }
                catch (JsonContractException je)
                {
                    // Logs the failed field by name and continues the loop, so that field stays
                    // absent unless an earlier occurrence set it.
                    ServiceTypesProxy.getInstance().exception(je,
                            fieldName + " failed to parse when parsing BrowseRestrictions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // There is no required-field check, since both members are optional.
            return builder.build();
        }

        @Nonnull
        private BrowseRestrictions parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            BrowseRestrictions.Builder builder = new BrowseRestrictions.Builder();

            // The caller must position the parser on START_OBJECT before calling parse.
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
                    // Steps onto the value so a JSON null can be detected before dispatching.
                    jp.nextToken();
                    fieldValue = jp.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "allowedContent":
                                builder.allowedContent =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mAllowedContentParser.parse(jp);
                                break;
                            case "allowedRatings":
                                builder.allowedRatings =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mratingsListParser.parse(jp);
                                break;
                            default:
                                // Skips the nested content of an unrecognised field; a scalar
                                // value needs no skipping.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException je)
                    {
                        // Reports the field that failed its contract and carries on with the next
                        // token.
                        ServiceTypesProxy.getInstance().exception(je,
                                fieldName + " failed to parse when parsing BrowseRestrictions so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }
    }
}
