/*
 * Models a family fragment whose own data is an optional list of TV ancestor titles, on top of the
 * version and validUntil fields kept by the base fragment builder. Parser reads JSON from either a
 * tree node or a streaming parser and fills a Builder one field at a time. Builder.build passes
 * the builder to the private constructor, which turns each null field into an absent Optional.
 * Both parse paths use the same field switch. They report and skip a field whose value breaks its
 * contract, then require version once every field has been read.
 */
package com.amazon.atv.title.v1.fragment.family.v1;

import com.amazon.atv.title.v1.FamilyFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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
 * Version 1 of the family fragment: the title's TV ancestors (season, show).
 */
public class FamilyFragmentV1 extends FamilyFragment {
    /**
     * Absent both when the JSON has no tvAncestors key and when its value is null, so readers
     * cannot tell those two cases apart.
     */
    public final Optional<ImmutableList<com.amazon.atv.title.Title>> tvAncestors;

    /**
     * Private, so instances come only from Builder.build; the base class gets the builder first,
     * then this class wraps its own list.
     */
    private FamilyFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        tvAncestors = Optional.fromNullable(builder.tvAncestors);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FamilyFragmentV1)) {
            return false;
        }
        final FamilyFragmentV1 other = (FamilyFragmentV1) obj;
        // Both the base fragment's fields, checked by super.equals, and the ancestors Optional
        // must match; two fragments with no ancestors are equal on this field.
        return super.equals(obj)
            && Objects.equal(tvAncestors, other.tvAncestors);
    }

    @Override
    public int hashCode() {
        // The base hash is folded in with the ancestors so that objects equal under equals also
        // hash alike.
        return Objects.hashCode(super.hashCode(), tvAncestors);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .add("tvAncestors", tvAncestors)
            .toString();
    }

    /**
     * JSON parser for {@link FamilyFragmentV1}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<FamilyFragmentV1> {
        /**
         * version and validUntil share the one StringParser singleton; each JSON key still gets
         * its own named field.
         */
        private final SimpleParsers.StringParser mversionParser;
        private final SimpleParsers.StringParser mvalidUntilParser;
        private final ListParser<com.amazon.atv.title.Title> mtvAncestorsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mversionParser = SimpleParsers.StringParser.INSTANCE;
            mvalidUntilParser = SimpleParsers.StringParser.INSTANCE;
            // Each list element is decoded by a Title parser built on the same mapper, so every
            // ancestor is a full Title object.
            mtvAncestorsParser = ListParser.newParser(new com.amazon.atv.title.Title.Parser(mapper));
        }

        @Override
        @Nonnull
        public FamilyFragmentV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so it closes even when parseInternal throws; the
            // ParseTree label separates this tree path from the streaming one.
            final Object trace = proxy.beginTrace("FamilyFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public FamilyFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing as the tree overload, labelled Parse for the streaming path.
            final Object trace = proxy.beginTrace("FamilyFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private FamilyFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(node, "FamilyFragmentV1");
            final Builder builder = new Builder();
            // Walks the object's keys in order; any key other than the three known ones falls to
            // default and is ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // A JSON null is stored as null without calling the parser, so it ends
                            // up the same as a missing key.
                            builder.version = value.isNull() ? null : mversionParser.parse(value);
                            break;
                        case "validUntil":
                            builder.validUntil = value.isNull() ? null : mvalidUntilParser.parse(value);
                            break;
                        case "tvAncestors":
                            builder.tvAncestors = value.isNull() ? null : mtvAncestorsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing FamilyFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Placed after the loop so it also covers a version that was null or was only reported
            // as a parse failure inside the loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private FamilyFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on the object's opening brace; any other current
            // token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Each pass reads one token, and the loop keeps going while isInsideObject accepts it.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // A field starts only at a key; any other token here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value so that the field parsers start at it; a null token is
                // used up by this step alone.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "version":
                            // If a key repeats, the later value overwrites the earlier one, and a
                            // later null clears it.
                            builder.version = isNull ? null : mversionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = isNull ? null : mvalidUntilParser.parse(parser);
                            break;
                        case "tvAncestors":
                            builder.tvAncestors = isNull ? null : mtvAncestorsParser.parse(parser);
                            break;
                        default:
                            // An unknown key's value must still be consumed. skipChildren moves
                            // past a nested object or array, so the next read lands on the
                            // following key; for a scalar it does nothing, because the value token
                            // is already current.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing FamilyFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required check as the tree path, applied after the streaming loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link FamilyFragmentV1}.
     */
    public static class Builder extends FamilyFragment.Builder {
        /**
         * Stays null unless a parse or the caller sets it; the constructor maps null to an absent
         * Optional.
         */
        public ImmutableList<com.amazon.atv.title.Title> tvAncestors;

        @Nonnull
        public FamilyFragmentV1 build() {
            return new FamilyFragmentV1(this);
        }
    }
}
