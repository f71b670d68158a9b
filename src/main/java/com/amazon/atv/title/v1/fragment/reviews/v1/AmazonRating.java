/*
 * Reads a rating made of a Double value and an Integer count from JSON into an immutable
 * AmazonRating. Parser offers two paths, one over a parsed JsonNode tree and one over a streaming
 * JsonParser. Both fill a mutable Builder field by field, log any field that fails to parse and
 * carry on. They then require both value and count to be set before build() copies them into the
 * final fields. A rating that lacks either field, or has either set to null, fails as a whole.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * The customers' average rating of a title and how many rated it.
 */
public class AmazonRating {
    /**
     * Never null on instances the Parser returns, since both parse paths check it before building.
     */
    @Nonnull
    public final Double value;
    @Nonnull
    public final Integer count;

    private AmazonRating(@Nonnull final Builder builder) {
        value = builder.value;
        count = builder.count;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AmazonRating)) {
            return false;
        }
        final AmazonRating other = (AmazonRating) obj;
        return Objects.equal(value, other.value)
            && Objects.equal(count, other.count);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value, count);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("value", value)
            .add("count", count)
            .toString();
    }

    /**
     * JSON parser for {@link AmazonRating}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AmazonRating> {
        private final SimpleParsers.DoubleParser mvalueParser;
        private final SimpleParsers.IntegerParser mcountParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mvalueParser = SimpleParsers.DoubleParser.INSTANCE;
            mcountParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AmazonRating parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AmazonRating:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AmazonRating parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AmazonRating:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AmazonRating parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AmazonRating");
            final Builder builder = new Builder();
            // Fields are handled in the node's order; unknown names fall to the default branch and
            // are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "value":
                            // A JSON null sets the field to null instead of calling the parser, so
                            // it then fails the required check below.
                            builder.value = value.isNull() ? null : mvalueParser.parse(value);
                            break;
                        case "count":
                            builder.count = value.isNull() ? null : mcountParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A bad field is only logged, and the rest of the object is kept. For example,
                    // {"value": 4.5, "count": "x"}, if the integer parser rejects "x", leaves
                    // count null, and the object then fails at the count check.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the loop so a field may appear anywhere in the object; each check fails
            // the whole rating when its field is absent, null or failed to parse.
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.count, this, "count");
            return builder.build();
        }

        @Nonnull
        private AmazonRating parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Starts at the token after the opening brace; any token that is not a field name is
            // passed over by the check below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances to the field's value, so the sub-parsers and skipChildren below start
                // on the value token and not on the name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "value":
                            // If the key repeats, each occurrence overwrites the builder field, so
                            // the last one wins; a later null clears an earlier number.
                            builder.value = isNull ? null : mvalueParser.parse(parser);
                            break;
                        case "count":
                            builder.count = isNull ? null : mcountParser.parse(parser);
                            break;
                        default:
                            // An unknown field's nested object or array is skipped whole, so its
                            // inner field names are not mistaken for this object's fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.count, this, "count");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AmazonRating}.
     */
    public static class Builder {
        /**
         * Left null until a parse path sets it; build() copies whatever is here without checking.
         */
        public Double value;
        public Integer count;

        @Nonnull
        public AmazonRating build() {
            return new AmazonRating(this);
        }
    }
}
