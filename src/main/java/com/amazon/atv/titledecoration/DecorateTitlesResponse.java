package com.amazon.atv.titledecoration;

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
 * Contains the results of a title decoration request.
 *
 * <p>
 * <i>Note: Objects of this class should be created using {@link DecorateTitlesResponse.Builder}
 * and should be treated as data transfer objects (DTOs).</i>
 * </p>
 */
public class DecorateTitlesResponse {

    /**
     * Absent when the field is missing, is JSON null, or failed to parse, so callers must handle
     * absence.
     */
    public final Optional<ImmutableList<DecorationResult>> decorationResults;


    /**
     * No required fields exist, so an empty JSON object builds a response with absent
     * decorationResults.
     */
    private DecorateTitlesResponse(final Builder builder) {
        
        decorationResults = Optional.fromNullable(builder.decorationResults);
    }


    /**
     * Only decorationResults decides equality. Two responses with absent results are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DecorateTitlesResponse)) {
            return false;
        }
        final DecorateTitlesResponse rhs = (DecorateTitlesResponse) obj;
        return Objects.equal(this.decorationResults, rhs.decorationResults);
    }


    /**
     * Must use the same field as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                decorationResults);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("decorationResults", decorationResults)
                .toString();
    }


    /**
     * Builder class for {@link DecorateTitlesResponse}.
     */
    public static class Builder {
        public ImmutableList<DecorationResult> decorationResults;


        /**
         * Creates a {@link DecorateTitlesResponse}.
         *
         * @return a constructed {@link DecorateTitlesResponse}.
         */
        public DecorateTitlesResponse build() {
            return new DecorateTitlesResponse(this);
        }
    }

    /**
     * JSON parser class for {@link DecorateTitlesResponse}
     */
    public static class Parser extends JacksonJsonParserBase<DecorateTitlesResponse> {

        /**
         * Built in the constructor rather than as a field initializer because the element parser
         * needs the mapper.
         */
        private final ListParser<DecorationResult> mDecorationResultListParser;

        /**
         * Instantiate a parser using the supplied {@link ObjectMapper}.
         * @param mapper An instance of {@link ObjectMapper}
         */
        public Parser (@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Each list element is parsed as a DecorationResult using the same mapper as this
            // parser.
            mDecorationResultListParser =
                ListParser.newParser(
                    new DecorationResult.Parser(
                        mapper));
        }

        /**
         * Parses a JSON object using a tree.
         * @param node A tree built from the JSON object we want to parse
         * @return An instance of {@link DecorateTitlesResponse}
         * @throws IOException If the JSON object contains unexpected items.
         * @throws JsonContractException If the JSON object contains unexpected types.
         */
        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {
            // This ServiceTypesProxy assists in collecting useful diagnostic data when deployed.
            final ServiceTypesProxy tools = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace closes even if parsing throws.
            final Object deserializationTrace = tools.beginTrace("DecorateTitlesResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tools.endTrace(deserializationTrace);
            }
        }

        /**
         * Parses using a JsonParser, which provides a lower level streaming API.
         * @param parser An instance of {@link JsonParser}
         * @return An instance of {@link DecorateTitlesResponse}
         * @throws IOException If the JSON object contains unexpected items.
         */
        @Nonnull
        @Override
        public DecorateTitlesResponse parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // This ServiceTypesProxy assists in collecting useful diagnostic data when deployed.
            final ServiceTypesProxy tools = ServiceTypesProxy.getInstance();
            final Object deserializationTrace = tools.beginTrace("DecorateTitlesResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                tools.endTrace(deserializationTrace);
            }
        }

        /**
         * Implementation for parsing using a JSON tree.
         */
        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {

            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "DecorateTitlesResponse");
            final Builder builder = new Builder();

            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName)
                    {
                        case "decorationResults":
                            // JSON null leaves the list unset, giving an absent Optional rather
                            // than an empty list.
                            builder.decorationResults = fieldNode.isNull() ? null :
                                    mDecorationResultListParser.parse(fieldNode);
                            break;
                        default:
                            break;
                        // Do not barf on unexpected fields
                    }
                } catch (final JsonContractException jsonContractException) {
                    // If the list parser throws a contract failure, the whole list is left unset
                    // and only logged. The response is still returned, with absent results instead
                    // of an error.
                    ServiceTypesProxy.getInstance().exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing DecorateTitlesResponse" +
                            " so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }

            // With no required fields checked, building here never throws.
            return builder.build();
        }

        /**
         * Implementation for parsing using a JSON parser.
         */
        @Nonnull
        private DecorateTitlesResponse parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            JsonToken token;
            // The parser must already be positioned on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken();// move to the value, instead of the field name
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "decorationResults":
                                    // On VALUE_NULL the list parser is not called, so nothing
                                    // needs skipping.
                                    builder.decorationResults = (fieldValue == JsonToken.VALUE_NULL) ? null :
                                    mDecorationResultListParser.parse(parser);
                                    break;
                                default:
                                    // Moves past an unknown object or array value so its contents
                                    // are not mistaken for fields of this response.
                                    parser.skipChildren();
                                    break;
                                // Do not barf on unexpected fields
                            }
                        } catch (final JsonContractException jsonContractException) {
                            ServiceTypesProxy.getInstance().exception(
                                    jsonContractException,
                                    fieldName + " failed to parse when parsing DecorateTitlesResponse" +
                                    " so we may drop this from the response (if field was required)." +
                                    " Will try to continue parsing.");
                        }
                        break;
                 }
            }
            
            return builder.build();
        }
    }
}
