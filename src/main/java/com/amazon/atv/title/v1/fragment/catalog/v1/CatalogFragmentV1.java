/*
 * Version 1 catalog fragment holding a title's identity (id, title, type) as plain required fields
 * and nine more details as Optionals. Its parser builds it from a JSON tree or a token stream.
 * Each key goes to its own parser: strings, integers, an enum parser for type, and nested
 * ReleaseDate and Contributors parsers. The result is stored in a mutable Builder. A key whose
 * parser throws JsonContractException is reported and left unset. Then version, id, title and type
 * are checked for null before build() runs the private constructor. Equality, hashing and toString
 * cover every field plus the inherited state.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

/**
 * Version 1 of the catalog fragment: the title's catalog data.
 */
public class CatalogFragmentV1 extends CatalogFragment {
    /**
     * Copied straight from the builder without Optional wrapping. The parser's null checks before
     * build() are what keep it set.
     */
    @Nonnull
    public final String id;
    @Nonnull
    public final String title;
    /**
     * Filled by an EnumParser over TitleType, so only values that parser accepts can land here.
     */
    @Nonnull
    public final TitleType type;
    /**
     * episodeNumber and seasonNumber are absent when missing, JSON null, or rejected by the
     * integer parser.
     */
    public final Optional<Integer> episodeNumber;
    public final Optional<Integer> seasonNumber;
    public final Optional<String> synopsis;
    public final Optional<String> regulatoryRating;
    public final Optional<String> amazonMaturityRating;
    public final Optional<String> entityType;
    /**
     * Holds the integer parser's result as given. For example, "runtimeSeconds":5400 becomes
     * Optional.of(5400), and "runtimeSeconds":null becomes absent.
     */
    public final Optional<Integer> runtimeSeconds;
    /**
     * Built by the nested ReleaseDate parser. It is absent if that parser throws
     * JsonContractException, and the rest of the fragment is unaffected.
     */
    public final Optional<ReleaseDate> publicReleaseDate;
    public final Optional<Contributors> contributors;

    private CatalogFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // The three required fields are copied as they are, unlike the rest, which pass through
        // Optional.fromNullable.
        id = builder.id;
        title = builder.title;
        type = builder.type;
        episodeNumber = Optional.fromNullable(builder.episodeNumber);
        seasonNumber = Optional.fromNullable(builder.seasonNumber);
        synopsis = Optional.fromNullable(builder.synopsis);
        regulatoryRating = Optional.fromNullable(builder.regulatoryRating);
        amazonMaturityRating = Optional.fromNullable(builder.amazonMaturityRating);
        entityType = Optional.fromNullable(builder.entityType);
        runtimeSeconds = Optional.fromNullable(builder.runtimeSeconds);
        publicReleaseDate = Optional.fromNullable(builder.publicReleaseDate);
        contributors = Optional.fromNullable(builder.contributors);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another CatalogFragmentV1 can match. The chain compares super first and stops at
        // the first field that differs.
        if (!(obj instanceof CatalogFragmentV1)) {
            return false;
        }
        final CatalogFragmentV1 other = (CatalogFragmentV1) obj;
        return super.equals(obj)
            && Objects.equal(id, other.id)
            && Objects.equal(title, other.title)
            && Objects.equal(type, other.type)
            && Objects.equal(episodeNumber, other.episodeNumber)
            && Objects.equal(seasonNumber, other.seasonNumber)
            && Objects.equal(synopsis, other.synopsis)
            && Objects.equal(regulatoryRating, other.regulatoryRating)
            && Objects.equal(amazonMaturityRating, other.amazonMaturityRating)
            && Objects.equal(entityType, other.entityType)
            && Objects.equal(runtimeSeconds, other.runtimeSeconds)
            && Objects.equal(publicReleaseDate, other.publicReleaseDate)
            && Objects.equal(contributors, other.contributors);
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with all twelve fields, the same values equals compares, so
        // equal fragments hash alike.
        return Objects.hashCode(super.hashCode(), id, title, type, episodeNumber, seasonNumber, synopsis, regulatoryRating, amazonMaturityRating, entityType, runtimeSeconds, publicReleaseDate, contributors);
    }

    @Override
    public String toString() {
        // Lists the inherited version and validUntil first, then every field. Optionals print as
        // absent or with their value.
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .add("id", id)
            .add("title", title)
            .add("type", type)
            .add("episodeNumber", episodeNumber)
            .add("seasonNumber", seasonNumber)
            .add("synopsis", synopsis)
            .add("regulatoryRating", regulatoryRating)
            .add("amazonMaturityRating", amazonMaturityRating)
            .add("entityType", entityType)
            .add("runtimeSeconds", runtimeSeconds)
            .add("publicReleaseDate", publicReleaseDate)
            .add("contributors", contributors)
            .toString();
    }

    /**
     * JSON parser for {@link CatalogFragmentV1}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CatalogFragmentV1> {
        /**
         * One parser per key. The string and integer keys reuse shared singletons, while type,
         * publicReleaseDate and contributors get their own instances.
         */
        private final SimpleParsers.StringParser mversionParser;
        private final SimpleParsers.StringParser mvalidUntilParser;
        private final SimpleParsers.StringParser midParser;
        private final SimpleParsers.StringParser mtitleParser;
        private final EnumParser<TitleType> mtypeParser;
        private final SimpleParsers.IntegerParser mepisodeNumberParser;
        private final SimpleParsers.IntegerParser mseasonNumberParser;
        private final SimpleParsers.StringParser msynopsisParser;
        private final SimpleParsers.StringParser mregulatoryRatingParser;
        private final SimpleParsers.StringParser mamazonMaturityRatingParser;
        private final SimpleParsers.StringParser mentityTypeParser;
        private final SimpleParsers.IntegerParser mruntimeSecondsParser;
        private final ReleaseDate.Parser mpublicReleaseDateParser;
        private final Contributors.Parser mcontributorsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mversionParser = SimpleParsers.StringParser.INSTANCE;
            mvalidUntilParser = SimpleParsers.StringParser.INSTANCE;
            midParser = SimpleParsers.StringParser.INSTANCE;
            mtitleParser = SimpleParsers.StringParser.INSTANCE;
            // The enum parser is bound to TitleType once, here.
            mtypeParser = EnumParser.newParser(TitleType.class);
            mepisodeNumberParser = SimpleParsers.IntegerParser.INSTANCE;
            mseasonNumberParser = SimpleParsers.IntegerParser.INSTANCE;
            msynopsisParser = SimpleParsers.StringParser.INSTANCE;
            mregulatoryRatingParser = SimpleParsers.StringParser.INSTANCE;
            mamazonMaturityRatingParser = SimpleParsers.StringParser.INSTANCE;
            mentityTypeParser = SimpleParsers.StringParser.INSTANCE;
            mruntimeSecondsParser = SimpleParsers.IntegerParser.INSTANCE;
            // The nested parsers receive the same mapper as this parser.
            mpublicReleaseDateParser = new ReleaseDate.Parser(mapper);
            mcontributorsParser = new Contributors.Parser(mapper);
        }

        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CatalogFragmentV1:ParseTree");
            try {
                // The trace brackets the shared tree logic and closes in finally on any exception.
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CatalogFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CatalogFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(node, "CatalogFragmentV1");
            final Builder builder = new Builder();
            // Iterates only the keys present in the tree. Keys not listed in the switch fall to
            // default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // Every case follows one rule: JSON null stores null, otherwise the
                            // key's parser result is stored. So the built Optional is absent both
                            // when the key is missing and when it is null.
                            builder.version = value.isNull() ? null : mversionParser.parse(value);
                            break;
                        case "validUntil":
                            builder.validUntil = value.isNull() ? null : mvalidUntilParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ? null : midParser.parse(value);
                            break;
                        case "title":
                            builder.title = value.isNull() ? null : mtitleParser.parse(value);
                            break;
                        case "type":
                            // If the enum parser throws JsonContractException for a value, type
                            // stays null and the type check below fails the whole fragment.
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "episodeNumber":
                            builder.episodeNumber = value.isNull() ? null : mepisodeNumberParser.parse(value);
                            break;
                        case "seasonNumber":
                            builder.seasonNumber = value.isNull() ? null : mseasonNumberParser.parse(value);
                            break;
                        case "synopsis":
                            builder.synopsis = value.isNull() ? null : msynopsisParser.parse(value);
                            break;
                        case "regulatoryRating":
                            builder.regulatoryRating = value.isNull() ? null : mregulatoryRatingParser.parse(value);
                            break;
                        case "amazonMaturityRating":
                            builder.amazonMaturityRating = value.isNull() ? null : mamazonMaturityRatingParser.parse(value);
                            break;
                        case "entityType":
                            builder.entityType = value.isNull() ? null : mentityTypeParser.parse(value);
                            break;
                        case "runtimeSeconds":
                            builder.runtimeSeconds = value.isNull() ? null : mruntimeSecondsParser.parse(value);
                            break;
                        case "publicReleaseDate":
                            // The nested ReleaseDate parser reads the sub-object. If it fails,
                            // only publicReleaseDate is left unset.
                            builder.publicReleaseDate = value.isNull() ? null : mpublicReleaseDateParser.parse(value);
                            break;
                        case "contributors":
                            builder.contributors = value.isNull() ? null : mcontributorsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught and reported with the key name. An
                    // IOException propagates and ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required keys are checked in this order and the first null one fails. For example,
            // {"version":"1","id":"a","title":null,...} passes version and id and fails at title.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private CatalogFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Streaming input must start at START_OBJECT. The loop then walks tokens until
            // isInsideObject says the object is over.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Value tokens are consumed inside the switch, so only FIELD_NAME tokens begin a
                // step.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token before dispatch. This lets null be detected without
                // calling a parser and lets each parser start on its own value.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "version":
                            // A repeated key overwrites the earlier value, because each match
                            // assigns the builder field again.
                            builder.version = isNull ? null : mversionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = isNull ? null : mvalidUntilParser.parse(parser);
                            break;
                        case "id":
                            builder.id = isNull ? null : midParser.parse(parser);
                            break;
                        case "title":
                            builder.title = isNull ? null : mtitleParser.parse(parser);
                            break;
                        case "type":
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "episodeNumber":
                            builder.episodeNumber = isNull ? null : mepisodeNumberParser.parse(parser);
                            break;
                        case "seasonNumber":
                            builder.seasonNumber = isNull ? null : mseasonNumberParser.parse(parser);
                            break;
                        case "synopsis":
                            builder.synopsis = isNull ? null : msynopsisParser.parse(parser);
                            break;
                        case "regulatoryRating":
                            builder.regulatoryRating = isNull ? null : mregulatoryRatingParser.parse(parser);
                            break;
                        case "amazonMaturityRating":
                            builder.amazonMaturityRating = isNull ? null : mamazonMaturityRatingParser.parse(parser);
                            break;
                        case "entityType":
                            builder.entityType = isNull ? null : mentityTypeParser.parse(parser);
                            break;
                        case "runtimeSeconds":
                            builder.runtimeSeconds = isNull ? null : mruntimeSecondsParser.parse(parser);
                            break;
                        case "publicReleaseDate":
                            // The nested parser is handed the stream positioned on the
                            // sub-object's first token.
                            builder.publicReleaseDate = isNull ? null : mpublicReleaseDateParser.parse(parser);
                            break;
                        case "contributors":
                            builder.contributors = isNull ? null : mcontributorsParser.parse(parser);
                            break;
                        default:
                            // Skips the whole value of an unknown key when it is an object or
                            // array. Scalars need no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same four required checks as the tree path, in the same order, so the first missing
            // key named is the same for both inputs.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link CatalogFragmentV1}.
     */
    public static class Builder extends CatalogFragment.Builder {
        /**
         * Each field stays null until the parser sets it. The parser checks id, title and type
         * before calling build(), and the constructor copies them unchanged.
         */
        public String id;
        public String title;
        public TitleType type;
        public Integer episodeNumber;
        public Integer seasonNumber;
        public String synopsis;
        public String regulatoryRating;
        public String amazonMaturityRating;
        public String entityType;
        public Integer runtimeSeconds;
        public ReleaseDate publicReleaseDate;
        public Contributors contributors;

        @Nonnull
        public CatalogFragmentV1 build() {
            // Hands this builder to the private constructor, which reads each field once.
            // Reassigning builder fields afterwards does not change the built fragment.
            return new CatalogFragmentV1(this);
        }
    }
}
