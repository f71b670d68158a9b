/*
 * Defines ChangeAction, an Action that adds a required api string, an optional list of
 * substitution parameters and an optional string-to-string parameter map. Its Builder's build()
 * checks api and wraps the two optional values in Guava Optional. The Parser reads the same JSON
 * from either a JsonNode tree or a streaming JsonParser, with each path wrapped in a
 * ServiceTypesProxy trace. It fills this class's own fields plus the text, analytics, type and
 * version fields inherited from Action.Builder. Per-field JsonContractExceptions are logged and
 * skipped, and api, type and version are checked for null once the whole object has been read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class ChangeAction extends Action {

    /**
     * Never null once constructed, because the constructor throws NullPointerException when
     * builder.api is null.
     */
    public final String api;
    /**
     * Absent when the JSON field was missing or null; it is never a null reference, because the
     * constructor wraps the builder value with Optional.fromNullable.
     */
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Parent data is set first through super(builder). A null api then fails with
     * NullPointerException carrying the message Unexpected null field: api, and the null optional
     * values become Optional.absent().
     */
    private ChangeAction(Builder builder) {
        super(builder);
        this.api = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
        this.substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    /**
     * Mutable, with public fields written directly by the parser; of the three fields declared
     * here, only api is required by build().
     */
    public static class Builder extends Action.Builder {
        public String api;
        public ImmutableList<SubstitutionParameter> substitutionParameters;
        public ImmutableMap<String, String> parameters;

        public ChangeAction build() {
            return new ChangeAction(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ChangeAction)) {
            return false;
        }

        final ChangeAction rhs = (ChangeAction) obj;
        // Compares the parent's data and then the three own fields; Optional equality compares
        // contents, so two absent parameter maps match, and two present ones match when their maps
        // are equal.
        return super.equals(obj)
                && Objects.equal(this.api, rhs.api)
                && Objects.equal(this.substitutionParameters, rhs.substitutionParameters)
                && Objects.equal(this.parameters, rhs.parameters);
    }

    @Override
    public int hashCode() {
        // Folds the parent hash in with the three own fields, so objects equal under equals hash
        // alike as long as the parent's hashCode agrees with its own equals.
        return Objects.hashCode(super.hashCode(), api, substitutionParameters, parameters);
    }

    @Override
    public String toString() {
        // Lists only the three fields declared here; inherited Action data does not appear in the
        // output.
        return MoreObjects.toStringHelper(this)
                .add("api", api)
                .add("substitutionParameters", substitutionParameters)
                .add("parameters", parameters)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<ChangeAction> {

        private final EnumParser<ActionType> mActionTypeParser;
        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
        /**
         * Parses a JSON object whose keys and values are both plain strings.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mActionTypeParser = EnumParser.newParser(ActionType.class);
            mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(objectMapper));
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public ChangeAction parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even if parseInternal throws, so each beginTrace
            // gets one endTrace.
            final Object timerContext = serviceTypesProxy.beginTrace("ChangeAction:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(timerContext);
            }
        }

        @Override
        @Nonnull
        public ChangeAction parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses the same trace pairing as the tree variant, under the Parse label.
            final Object timerContext = serviceTypesProxy.beginTrace("ChangeAction:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(timerContext);
            }
        }

        @Nonnull
        private ChangeAction parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before the builder is touched.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ChangeAction");

            final ChangeAction.Builder builder = new ChangeAction.Builder();

            // The switch has no default, so any field outside its seven cases, including an
            // unknown one, is ignored.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "api":
                            // A JSON null stores null; for api this is caught by the
                            // required-field check after the loop.
                            builder.api = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                        case "text":
                            // text, analytics, type and version are fields of the inherited
                            // Action.Builder, set the same way as this class's own fields.
                            builder.text = !fieldValue.isNull() ? mStringParser.parse(fieldValue) : null;
                            break;
                        case "analytics":
                            builder.analytics = !fieldValue.isNull() ? mAnalyticsParser.parse(fieldValue) : null;
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = !fieldValue.isNull() ? mSubstitutionParameterListParser.parse(fieldValue) : null;
                            break;
                        case "type":
                            builder.type = !fieldValue.isNull() ? mActionTypeParser.parse(fieldValue) : null;
                            break;
                        case "parameters":
                            builder.parameters = !fieldValue.isNull() ? mStringMapParser.parse(fieldValue) : null;
                            break;
                        case "version":
                            // version is a primitive int, so a null is refused; the exception is
                            // caught below and builder.version keeps its prior value for the
                            // post-loop check.
                            if (fieldValue.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                    }
                } catch (JsonContractException t) {
                    // Logs the failing field and continues with the next one, so a bad optional
                    // field such as parameters does not lose the whole action.
                    ServiceTypesProxy.getInstance().exception(t,
                            fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // All three required fields are checked only after the loop; separately, build()
            // rejects a null api with NullPointerException.
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        private ChangeAction parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
                JsonContractException {

            final ChangeAction.Builder builder = new ChangeAction.Builder();

            // The stream must sit on this object's START_OBJECT when called; the loop reads tokens
            // until isInsideObject returns false.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jsonParser.nextToken())) {

                // In this branch, currentToken is always one of START_OBJECT, START_ARRAY, FIELD_NAME, or VALUE_*.
                // This is guaranteed by the isInsideObject method above.
                //
                // If the token is not a FIELD_NAME, then it is either a VALUE_* token or the start token for a class,
                // Either way, those values will be consumed by the code that handles the field names.
                //
                // So we only need to process FIELD_NAME tokens here to determine the value token type and decode it.

                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();

                // Moves onto the value's first token, so VALUE_NULL can be tested and each
                // sub-parser starts on the value it must consume.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                try {
                    // A repeated field name is processed again, so its later value overwrites the
                    // earlier one in the builder.
                    switch (fieldName) {
                        case "api":
                            builder.api = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        case "text":
                            builder.text = currentToken != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                            break;
                        case "analytics":
                            builder.analytics = currentToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jsonParser) : null;
                            break;
                        case "substitutionParameters":
                            // The list parser consumes the whole array; on VALUE_NULL nothing is
                            // read, and the next nextToken steps past the null.
                            builder.substitutionParameters = currentToken != JsonToken.VALUE_NULL ? mSubstitutionParameterListParser.parse(jsonParser) : null;
                            break;
                        case "type":
                            builder.type = currentToken != JsonToken.VALUE_NULL ? mActionTypeParser.parse(jsonParser) : null;
                            break;
                        case "parameters":
                            builder.parameters = currentToken != JsonToken.VALUE_NULL ? mStringMapParser.parse(jsonParser) : null;
                            break;
                        case "version":
                            // The null check mirrors the tree path; the exception is logged by the
                            // catch below and version stays unchanged.
                            if (currentToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        default:
                            // Skips an unknown field's nested object or array whole, so its inner
                            // field names are never taken as this action's; on a scalar value the
                            // stream stays put and the next nextToken moves past it.
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException t) {
                    // Recovers as in the tree path by logging and continuing from the next token.
                    ServiceTypesProxy.getInstance().exception(t,
                            fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same post-loop check on api, type and version applies as in the tree path.
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }
    }
}
