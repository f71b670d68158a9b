/*
 * Describes a program by its identifiers, an optional start time and an optional restriction, all
 * parsed from JSON. Parser reads each field into a Builder, using a list-of-strings parser for
 * "identifiers", a long parser for "startTime" and a nested LinearRestriction.Parser for
 * "restriction", and it ignores unknown names. A JsonContractException inside any field, including
 * the nested restriction, is reported and leaves that field unset. Only identifiers is checked
 * after the loop, so a program whose restriction cannot be read still builds, with the restriction
 * absent, as long as identifiers is present.
 */
package com.amazon.atv.parentalcontrols;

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
import javax.annotation.Nullable;

/**
 * A linear program under a restriction: its title ids and start time (epoch ms).
 */
public class RestrictedProgram {
    @Nonnull
    public final ImmutableList<String> identifiers;
    /**
     * Unlike restriction, this is a plain nullable Long rather than an Optional, so readers must
     * null-check it. It is null when the field is missing, null in the JSON, or fails to parse.
     */
    @Nullable
    public final Long startTime;
    /**
     * Never null, because the constructor wraps the builder value with fromNullable; absent means
     * no restriction was read.
     */
    public final Optional<LinearRestriction> restriction;

    private RestrictedProgram(@Nonnull final Builder builder) {
        // The list is stored as given. Its non-null state rests on the parser's identifiers check,
        // and ImmutableList keeps its contents fixed after construction.
        identifiers = builder.identifiers;
        startTime = builder.startTime;
        restriction = Optional.fromNullable(builder.restriction);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RestrictedProgram)) {
            return false;
        }
        final RestrictedProgram other = (RestrictedProgram) obj;
        // List equality compares identifiers element by element in order, so ["a","b"] and
        // ["b","a"] give unequal programs.
        return Objects.equal(identifiers, other.identifiers)
            && Objects.equal(startTime, other.startTime)
            && Objects.equal(restriction, other.restriction);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifiers, startTime, restriction);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("identifiers", identifiers)
            .add("startTime", startTime)
            .add("restriction", restriction)
            .toString();
    }

    /**
     * JSON parser for {@link RestrictedProgram}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<RestrictedProgram> {
        private final ListParser<String> midentifiersParser;
        private final SimpleParsers.LongParser mstartTimeParser;
        private final LinearRestriction.Parser mrestrictionParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            midentifiersParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mstartTimeParser = SimpleParsers.LongParser.INSTANCE;
            // The nested parser shares this mapper, and its own required checks on reason and type
            // apply to every restriction read here.
            mrestrictionParser = new LinearRestriction.Parser(mapper);
        }

        @Override
        @Nonnull
        public RestrictedProgram parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("RestrictedProgram:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public RestrictedProgram parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("RestrictedProgram:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private RestrictedProgram parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "RestrictedProgram");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "identifiers":
                            builder.identifiers = value.isNull() ? null : midentifiersParser.parse(value);
                            break;
                        case "startTime":
                            builder.startTime = value.isNull() ? null : mstartTimeParser.parse(value);
                            break;
                        case "restriction":
                            // Example: in
                            // {"identifiers":["t1"],"restriction":{"reason":"TIME_RESTRICTED_RATING"}}
                            // the nested object lacks a type. If that failure surfaces as a
                            // JsonContractException, it is caught below and the program is built
                            // with identifiers ["t1"], startTime null and restriction absent.
                            builder.restriction = value.isNull() ? null : mrestrictionParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After reporting, the loop continues, so later fields such as startTime are
                    // still read after an earlier field fails.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing RestrictedProgram so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // identifiers is the only required field. The check sits after the loop, so the key
            // may appear anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return builder.build();
        }

        @Nonnull
        private RestrictedProgram parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moving to the value token first lets a literal null be recognised without
                // calling the sub-parsers, which then start on the value itself.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "identifiers":
                            builder.identifiers = isNull ? null : midentifiersParser.parse(parser);
                            break;
                        case "startTime":
                            builder.startTime = isNull ? null : mstartTimeParser.parse(parser);
                            break;
                        case "restriction":
                            builder.restriction = isNull ? null : mrestrictionParser.parse(parser);
                            break;
                        default:
                            // Skipping the whole value of an unknown field, nested or not, keeps
                            // the token stream aligned so that the next iteration sees this
                            // object's next field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the parser is still on a failed value's opening token, this moves past
                    // the value. A bad restriction object, for example, then cannot leave its
                    // inner names to be read as program fields.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing RestrictedProgram so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link RestrictedProgram}.
     */
    public static class Builder {
        public ImmutableList<String> identifiers;
        /**
         * A boxed Long, so an unset start time is null rather than 0.
         */
        public Long startTime;
        public LinearRestriction restriction;

        @Nonnull
        public RestrictedProgram build() {
            return new RestrictedProgram(this);
        }
    }
}
