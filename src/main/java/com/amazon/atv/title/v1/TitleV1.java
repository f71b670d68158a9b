/*
 * Holds one decorated title as seven optional fragments on top of the inherited Title state, and
 * parses it from JSON either as a tree or as a token stream. Both parse paths fill a mutable
 * Builder key by key, handing each known key to a fragment parser created once in the Parser
 * constructor. A key whose parser throws JsonContractException is reported and left unset, and a
 * non-null version is then required before building. The private constructor turns each nullable
 * builder field into an Optional, so a TitleV1 is only made through Builder.build().
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.Title;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
 * Version 1 of a decorated title: its fragments.
 */
public class TitleV1 extends Title {
    /**
     * Absent when the key was missing, JSON null, or its fragment parser threw
     * JsonContractException. The other six fragment fields follow the same rule.
     */
    public final Optional<CatalogFragment> catalog;
    public final Optional<ImagesFragment> images;
    public final Optional<FamilyFragment> family;
    public final Optional<ReviewsFragment> reviews;
    public final Optional<ComputedFragment> computed;
    public final Optional<AccessibilityFragment> accessibility;
    public final Optional<PlaybackFragment> playback;

    private TitleV1(@Nonnull final Builder builder) {
        super(builder);
        // Optional.fromNullable maps a null builder field to absent, so readers never get null
        // from these fields.
        catalog = Optional.fromNullable(builder.catalog);
        images = Optional.fromNullable(builder.images);
        family = Optional.fromNullable(builder.family);
        reviews = Optional.fromNullable(builder.reviews);
        computed = Optional.fromNullable(builder.computed);
        accessibility = Optional.fromNullable(builder.accessibility);
        playback = Optional.fromNullable(builder.playback);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleV1)) {
            return false;
        }
        final TitleV1 other = (TitleV1) obj;
        // Two absent Optionals compare equal, so two titles that both lack reviews can still be
        // equal.
        return super.equals(obj)
            && Objects.equal(catalog, other.catalog)
            && Objects.equal(images, other.images)
            && Objects.equal(family, other.family)
            && Objects.equal(reviews, other.reviews)
            && Objects.equal(computed, other.computed)
            && Objects.equal(accessibility, other.accessibility)
            && Objects.equal(playback, other.playback);
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with all seven Optionals, the same values equals compares, so
        // equal titles hash alike.
        return Objects.hashCode(super.hashCode(), catalog, images, family, reviews, computed, accessibility, playback);
    }

    @Override
    public String toString() {
        // Prints the inherited version and then each fragment's Optional, which shows as absent
        // when the fragment is missing.
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("catalog", catalog)
            .add("images", images)
            .add("family", family)
            .add("reviews", reviews)
            .add("computed", computed)
            .add("accessibility", accessibility)
            .add("playback", playback)
            .toString();
    }

    /**
     * JSON parser for {@link TitleV1}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TitleV1> {
        private final SimpleParsers.StringParser mversionParser;
        private final CatalogFragment.Parser mcatalogParser;
        private final ImagesFragment.Parser mimagesParser;
        private final FamilyFragment.Parser mfamilyParser;
        private final ReviewsFragment.Parser mreviewsParser;
        private final ComputedFragment.Parser mcomputedParser;
        private final AccessibilityFragment.Parser maccessibilityParser;
        private final PlaybackFragment.Parser mplaybackParser;

        /**
         * Each sub-parser is built once here and reused on every parse call. The fragment parsers
         * all share the mapper passed in.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mversionParser = SimpleParsers.StringParser.INSTANCE;
            mcatalogParser = new CatalogFragment.Parser(mapper);
            mimagesParser = new ImagesFragment.Parser(mapper);
            mfamilyParser = new FamilyFragment.Parser(mapper);
            mreviewsParser = new ReviewsFragment.Parser(mapper);
            mcomputedParser = new ComputedFragment.Parser(mapper);
            maccessibilityParser = new AccessibilityFragment.Parser(mapper);
            mplaybackParser = new PlaybackFragment.Parser(mapper);
        }

        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleV1:ParseTree");
            try {
                // The trace wraps the shared tree logic and closes in finally, even on failure.
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Non-object input is rejected before any key is read or a builder exists.
            JsonParsingUtils.throwIfNotObject(node, "TitleV1");
            final Builder builder = new Builder();
            // Walks only the keys present in the tree. Unknown keys fall to default and are
            // ignored; they need no skipping because the tree already holds them.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // A JSON null stores null, so the built title shows the same absent
                            // Optional as when the key is missing.
                            builder.version = value.isNull() ? null : mversionParser.parse(value);
                            break;
                        case "catalog":
                            builder.catalog = value.isNull() ? null : mcatalogParser.parse(value);
                            break;
                        case "images":
                            builder.images = value.isNull() ? null : mimagesParser.parse(value);
                            break;
                        case "family":
                            builder.family = value.isNull() ? null : mfamilyParser.parse(value);
                            break;
                        case "reviews":
                            builder.reviews = value.isNull() ? null : mreviewsParser.parse(value);
                            break;
                        case "computed":
                            builder.computed = value.isNull() ? null : mcomputedParser.parse(value);
                            break;
                        case "accessibility":
                            builder.accessibility = value.isNull() ? null : maccessibilityParser.parse(value);
                            break;
                        case "playback":
                            builder.playback = value.isNull() ? null : mplaybackParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. The field keeps whatever the builder
                    // already held (null unless set) and the loop moves on, while an IOException
                    // escapes and ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // version is the only required key. For example, {"catalog":{...}} with no version, or
            // "version":null, fails here even if every fragment parsed.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private TitleV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Streaming input must start on START_OBJECT. The loop then takes one token at a time
            // until isInsideObject reports the object is over.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only FIELD_NAME tokens begin a step. Value tokens are consumed by the
                // sub-parsers or by skipChildren below.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token, so a literal null is seen without calling a parser
                // and each sub-parser starts on its value.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "version":
                            // A repeated key overwrites the earlier value, since each match
                            // assigns the builder field again.
                            builder.version = isNull ? null : mversionParser.parse(parser);
                            break;
                        case "catalog":
                            builder.catalog = isNull ? null : mcatalogParser.parse(parser);
                            break;
                        case "images":
                            builder.images = isNull ? null : mimagesParser.parse(parser);
                            break;
                        case "family":
                            builder.family = isNull ? null : mfamilyParser.parse(parser);
                            break;
                        case "reviews":
                            builder.reviews = isNull ? null : mreviewsParser.parse(parser);
                            break;
                        case "computed":
                            builder.computed = isNull ? null : mcomputedParser.parse(parser);
                            break;
                        case "accessibility":
                            builder.accessibility = isNull ? null : maccessibilityParser.parse(parser);
                            break;
                        case "playback":
                            builder.playback = isNull ? null : mplaybackParser.parse(parser);
                            break;
                        default:
                            // When an unknown key holds an object or array, the whole value is
                            // skipped so the next nextToken lands after it. For a scalar value
                            // skipChildren does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-version check as the tree path.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TitleV1}.
     */
    public static class Builder extends Title.Builder {
        /**
         * Each field stays null until a parser sets it. A null here becomes an absent Optional in
         * the built title.
         */
        public CatalogFragment catalog;
        public ImagesFragment images;
        public FamilyFragment family;
        public ReviewsFragment reviews;
        public ComputedFragment computed;
        public AccessibilityFragment accessibility;
        public PlaybackFragment playback;

        @Nonnull
        public TitleV1 build() {
            return new TitleV1(this);
        }
    }
}
