/*
 * Models an immutable record of five artwork settings (an optional rating, two booleans, an
 * optional string list and an optional string) and reads it from JSON. Parser accepts either a
 * Jackson tree or a streaming parser. Both paths fill a mutable Builder one field at a time and
 * then call build(), which wraps each nullable reference in a Guava Optional. Each public parse
 * call runs inside a trace that is begun before the internal work and ended afterwards. A field
 * whose value breaks the contract is reported and skipped rather than failing the whole object, so
 * the result can lack values the JSON held.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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
 * All fields are final and set only by the constructor from a Builder; equals, hashCode and
 * toString all cover the same five fields.
 */
@SuppressWarnings("unused")
public class ArtworkObfuscation
{
    /**
     * Absent when the JSON omits the rating, gives null for it, or its value raises a
     * JsonContractException while parsing.
     */
    @Nonnull
    public final Optional<Rating> certificateBadgeRating;

    /**
     * Defaults to false because the Builder's primitive is never assigned when the field is
     * missing, null or rejected with a JsonContractException.
     */
    public final boolean hideArtwork;

    /**
     * Follows the same defaulting as hideArtwork: it is false unless a non-null value parsed
     * successfully.
     */
    public final boolean applyLock;

    /**
     * Absent when the field is missing, null or rejected; a present Optional holds whatever list
     * the string-list parser returned.
     */
    @Nonnull
    public final Optional<ImmutableList<String>> tags;

    /**
     * Absent under the same conditions as tags.
     */
    @Nonnull
    public final Optional<String> url;

    /**
     * Converts the Builder's nullable references to Optionals, with null becoming
     * Optional.absent(), and copies the two flags; the builder itself is not kept, so assigning
     * its fields later does not change this object.
     */
    private ArtworkObfuscation(@Nonnull final Builder builder)
    {
        this.certificateBadgeRating = Optional.fromNullable(builder.certificateBadgeRating);

        this.hideArtwork = builder.hideArtwork;

        this.applyLock = builder.applyLock;

        this.tags = Optional.fromNullable(builder.tags);

        this.url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (!(object instanceof ArtworkObfuscation))
        {
            return false;
        }

        final ArtworkObfuscation other = (ArtworkObfuscation) object;

        // Optionals compare by presence and contained value, and Objects.equal boxes the two
        // booleans before comparing them.
        return
                Objects.equal(this.certificateBadgeRating, other.certificateBadgeRating) &&
                Objects.equal(this.hideArtwork, other.hideArtwork) &&
                Objects.equal(this.applyLock, other.applyLock) &&
                Objects.equal(this.tags, other.tags) &&
                Objects.equal(this.url, other.url);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, which keeps the two methods consistent.
        return Objects.hashCode(
                this.certificateBadgeRating, 
                this.hideArtwork, 
                this.applyLock, 
                this.tags, 
                this.url);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("certificateBadgeRating", this.certificateBadgeRating)
                .add("hideArtwork", this.hideArtwork)
                .add("applyLock", this.applyLock)
                .add("tags", this.tags)
                .add("url", this.url)
                .toString();
    }

    /**
     * A mutable staging area with public fields. Reference fields left null become absent
     * Optionals and unset flags stay false. build() can be called repeatedly, and each call makes
     * a new object from the current fields.
     */
    public static class Builder
    {
        public Rating certificateBadgeRating;
        public boolean hideArtwork;
        public boolean applyLock;
        public ImmutableList<String> tags;
        public String url;

        @Nonnull
        public ArtworkObfuscation build()
        {
            return new ArtworkObfuscation(this);
        }
    }

    /**
     * Creates its sub-parsers once in the constructor; per-call state lives only in a local
     * Builder.
     */
    public static class Parser extends JacksonJsonParserBase<ArtworkObfuscation>
    {
        private final Rating.Parser mRatingParser;
        private final ListParser<String> mStringListParser;
        /**
         * This is the same StringParser.INSTANCE that serves as the list parser's element parser.
         */
        private final SimpleParsers.StringParser murlParser;


        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mRatingParser = new Rating.Parser(objectMapper);
            this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.murlParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public ArtworkObfuscation parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("ArtworkObfuscation:ParseTree");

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

        /**
         * Streaming counterpart of the tree overload, traced under its own name and ended in
         * finally the same way.
         */
        @Override
        @Nonnull
        public ArtworkObfuscation parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            Object token = serviceTypes.beginTrace("ArtworkObfuscation:Parse");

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
        private ArtworkObfuscation parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // Guard run before any builder exists; the type name is passed for the error text.
            JsonParsingUtils.throwIfNotObject(tree, "ArtworkObfuscation");

            ArtworkObfuscation.Builder builder = new ArtworkObfuscation.Builder();

            String fieldName;
            JsonNode fieldNode;
            // Visits each field in the tree's order; unknown names fall to the default case, so
            // extra fields do not fail the parse.
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();)
            {
                fieldName = fieldNames.next();
                fieldNode = tree.get(fieldName);
                // Errors stay local to one field: a JsonContractException from any case is caught
                // below, leaving that builder field at its prior value, while an IOException still
                // propagates.
                try
                {
                    switch (fieldName)
                    {
                        case "certificateBadgeRating":
                            builder.certificateBadgeRating =
                                    fieldNode.isNull() ? null : this.mRatingParser.parse(fieldNode);
                            break;
                        case "hideArtwork":
                            // A JSON null cannot become a primitive, so it is turned into a
                            // contract error. Example: {"hideArtwork":null,"applyLock":true}
                            // yields hideArtwork false, applyLock true and one logged report.
                            if (fieldNode.isNull())
                            {
                                throw new JsonContractException("primitive field hideArtwork can't be null");
                            }
                            else
                            {
                                builder.hideArtwork = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            }
                            break;
                        case "applyLock":
                            // Uses the same null-to-error handling as hideArtwork.
                            if (fieldNode.isNull())
                            {
                                throw new JsonContractException("primitive field applyLock can't be null");
                            }
                            else
                            {
                                builder.applyLock = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            }
                            break;
                        case "tags":
                            builder.tags =
                                    fieldNode.isNull() ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        case "url":
                            builder.url =
                                    fieldNode.isNull() ? null : this.murlParser.parse(fieldNode);
                            break;
                        default:
                            // Ignore unexpected fields
                    }
                }
                catch (JsonContractException je)
                {
                    // Reports the failure with the field name and moves on to the next field
                    // instead of rethrowing.
                    ServiceTypesProxy.getInstance().exception(je,
                            fieldName + " failed to parse when parsing ArtworkObfuscation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No required-field check is needed here, because every member is either optional or a
            // defaulted primitive.
            return builder.build();
        }

        @Nonnull
        private ArtworkObfuscation parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ArtworkObfuscation.Builder builder = new ArtworkObfuscation.Builder();

            // The caller must leave the parser on the object's START_OBJECT token; the loop then
            // reads from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            String fieldName;
            JsonToken fieldValue;
            // Acts only on FIELD_NAME tokens; a repeated name is parsed again, and its later value
            // overwrites the earlier one.
            while (JsonValidator.isInsideObject((token = jp.nextToken())))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    fieldName = jp.getCurrentName();
                    // Steps onto the value so its token type can be checked for null before a
                    // sub-parser is chosen.
                    jp.nextToken();
                    fieldValue = jp.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "certificateBadgeRating":
                                builder.certificateBadgeRating =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mRatingParser.parse(jp);
                                break;
                            case "hideArtwork":
                                if (fieldValue == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field hideArtwork can't be null");
                                }
                                else
                                {
                                    builder.hideArtwork = SimpleParsers.parsePrimitiveBoolean(jp);
                                }
                                break;
                            case "applyLock":
                                if (fieldValue == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field applyLock can't be null");
                                }
                                else
                                {
                                    builder.applyLock = SimpleParsers.parsePrimitiveBoolean(jp);
                                }
                                break;
                            case "tags":
                                builder.tags =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.mStringListParser.parse(jp);
                                break;
                            case "url":
                                builder.url =
                                        fieldValue == JsonToken.VALUE_NULL ? null : this.murlParser.parse(jp);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array belonging to an
                                // unknown field and does nothing for a scalar, so the next pass
                                // lands on the following field name.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException je)
                    {
                        // If the parser still sits on the failed value's opening object or array
                        // token, this skips the rest of that value so its inner tokens are not
                        // read as fields of this object.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(je,
                                fieldName + " failed to parse when parsing ArtworkObfuscation so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }
    }
}
