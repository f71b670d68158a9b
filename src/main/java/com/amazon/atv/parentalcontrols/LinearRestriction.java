/*
 * Holds a restriction reason and type read from JSON, and both are required. Parser fills a
 * Builder field by field from either a tree node or a streaming parser. A field that throws
 * JsonContractException is reported through ServiceTypesProxy and parsing continues. Only after
 * every field has been read does it check that reason and type are set, and then it calls build.
 * Each enum field is decoded by an EnumParser that is created once per Parser and reused across
 * calls.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A restriction of a linear program: why, and what it asks of the customer.
 */
public class LinearRestriction {
    @Nonnull
    public final RestrictionReason reason;
    @Nonnull
    public final LinearRestrictionType type;

    /**
     * Copies the builder's fields without checking them. The non-null fields rely on the parser's
     * checkNotNull calls, so code that uses Builder directly must set both fields itself.
     */
    private LinearRestriction(@Nonnull final Builder builder) {
        reason = builder.reason;
        type = builder.type;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinearRestriction)) {
            return false;
        }
        final LinearRestriction other = (LinearRestriction) obj;
        return Objects.equal(reason, other.reason)
            && Objects.equal(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reason, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("type", type)
            .toString();
    }

    /**
     * JSON parser for {@link LinearRestriction}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<LinearRestriction> {
        private final EnumParser<RestrictionReason> mreasonParser;
        private final EnumParser<LinearRestrictionType> mtypeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mreasonParser = EnumParser.newParser(RestrictionReason.class);
            mtypeParser = EnumParser.newParser(LinearRestrictionType.class);
        }

        @Override
        @Nonnull
        public LinearRestriction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("LinearRestriction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public LinearRestriction parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("LinearRestriction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private LinearRestriction parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "LinearRestriction");
            final Builder builder = new Builder();
            // Fields are visited in document order and unknown names are ignored. The required
            // checks run only after the loop, so "type" may appear before "reason".
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "reason":
                            // An explicit JSON null clears the field instead of calling the enum
                            // parser. For example, {"reason":null,"type":"PIN_REQUIRED"} reaches
                            // the required checks with reason unset.
                            builder.reason = value.isNull() ? null : mreasonParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. The field keeps whatever it held
                    // before (null unless it was set earlier) and the loop goes on, while other
                    // exceptions such as IOException propagate out of parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing LinearRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"reason":"TIME_RESTRICTED_RATING","type":"PIN_REQUIRED"} passes both
            // checks. If the type value fails to parse, that failure is only reported above and
            // type stays null, so these checks are where the missing type is caught.
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private LinearRestriction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The streaming parse must start with the parser positioned on the object's opening
            // token. The loop then advances token by token through this object's own fields.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // nextToken moves from the name to its value, so the enum parsers start on the
                // value token and the null test needs no second read.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "reason":
                            builder.reason = isNull ? null : mreasonParser.parse(parser);
                            break;
                        case "type":
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        default:
                            // An unknown field's value may be an object or an array, and
                            // skipChildren steps past all of it. In {"extra":{"type":"X"}}, for
                            // instance, the inner "type" is not taken as this object's field; for
                            // a scalar value the call does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When a failed parse leaves the parser still on a value's opening token, this
                    // skip moves past the rest of that value so the loop resumes at this object's
                    // next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing LinearRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link LinearRestriction}.
     */
    public static class Builder {
        /**
         * Public and mutable; both fields may be left null, and build does not check them.
         */
        public RestrictionReason reason;
        public LinearRestrictionType type;

        @Nonnull
        public LinearRestriction build() {
            return new LinearRestriction(this);
        }
    }
}
