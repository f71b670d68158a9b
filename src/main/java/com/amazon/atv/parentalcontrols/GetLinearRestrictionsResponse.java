/*
 * Holds an optional list of restricted programs and optional restrictions metadata, read from JSON
 * through a tree or a streaming parser. Each public parse method wraps a private parseInternal in
 * a trace. parseInternal reads programs with a ListParser over RestrictedProgram.Parser and
 * metadata with LinearRestrictionsMetadata.Parser into a fresh Builder, then calls build. A field
 * that is missing, null or fails with JsonContractException stays absent, other names are ignored,
 * and neither field is required.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * The restricted programs of linear channels.
 */
public class GetLinearRestrictionsResponse {
    /**
     * Absent when programs was missing or null, or when its list parser threw
     * JsonContractException.
     */
    public final Optional<ImmutableList<RestrictedProgram>> programs;
    public final Optional<LinearRestrictionsMetadata> metadata;

    private GetLinearRestrictionsResponse(@Nonnull final Builder builder) {
        programs = Optional.fromNullable(builder.programs);
        metadata = Optional.fromNullable(builder.metadata);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLinearRestrictionsResponse)) {
            return false;
        }
        final GetLinearRestrictionsResponse other = (GetLinearRestrictionsResponse) obj;
        // Compares both Optionals. Present lists are equal only when they hold equal programs in
        // the same order, as List equality requires.
        return Objects.equal(programs, other.programs)
            && Objects.equal(metadata, other.metadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal responses hash alike.
        return Objects.hashCode(programs, metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("programs", programs)
            .add("metadata", metadata)
            .toString();
    }

    /**
     * JSON parser for {@link GetLinearRestrictionsResponse}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsResponse> {
        private final ListParser<RestrictedProgram> mprogramsParser;
        private final LinearRestrictionsMetadata.Parser mmetadataParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The element parser shares this parser's mapper, and ListParser.newParser wraps it to
            // read the programs list.
            mprogramsParser = ListParser.newParser(new RestrictedProgram.Parser(mapper));
            mmetadataParser = new LinearRestrictionsMetadata.Parser(mapper);
        }

        @Override
        @Nonnull
        public GetLinearRestrictionsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The ParseTree label marks tree input, and endTrace in finally runs even if
            // parseInternal throws.
            final Object trace = proxy.beginTrace("GetLinearRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetLinearRestrictionsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("GetLinearRestrictionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private GetLinearRestrictionsResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Input that is not an object fails before either field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsResponse");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "programs":
                            // If the list parser throws JsonContractException, the catch below
                            // leaves programs absent while metadata can still be read.
                            builder.programs = value.isNull() ? null : mprogramsParser.parse(value);
                            break;
                        case "metadata":
                            builder.metadata = value.isNull() ? null : mmetadataParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the failed field and continues, so one bad field does not cost the
                    // other.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing GetLinearRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Neither field is checked, so an empty object builds a response with both fields
            // absent.
            return builder.build();
        }

        @Nonnull
        private GetLinearRestrictionsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must sit on the object's opening token, or this throws before a builder
            // is made.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value, so the null test and the chosen parser both start at the
                // value token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "programs":
                            builder.programs = isNull ? null : mprogramsParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = isNull ? null : mmetadataParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown value with its nested content, so the loop resumes
                            // at the next field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If a failed value is an object or array the parser still sits on, this skips
                    // to its end so its inner names are not read as this object's fields.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing GetLinearRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link GetLinearRestrictionsResponse}.
     */
    public static class Builder {
        /**
         * Holds the list parser's result, and build wraps this same list in an Optional.
         */
        public ImmutableList<RestrictedProgram> programs;
        public LinearRestrictionsMetadata metadata;

        @Nonnull
        public GetLinearRestrictionsResponse build() {
            // A null programs or metadata becomes Optional.absent() in the built response.
            return new GetLinearRestrictionsResponse(this);
        }
    }
}
