/*
 * Holds an optional PIN length read from JSON, through either a tree or a streaming parser. The
 * public parse methods wrap a private parseInternal in a trace, and each parseInternal walks the
 * object's fields into a fresh Builder and then calls build. Only length is read, as an Integer. A
 * missing field, an explicit null or a value the IntegerParser rejects all leave it absent. Other
 * fields are ignored and none is required.
 */
package com.amazon.atv.parentalcontrols;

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
 * The customer's parental controls PIN settings.
 */
public class CustomerPin {
    /**
     * Absent means the JSON gave no usable length, while a present 0 means the JSON held 0. The
     * two cases stay distinct.
     */
    public final Optional<Integer> length;

    private CustomerPin(@Nonnull final Builder builder) {
        length = Optional.fromNullable(builder.length);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CustomerPin)) {
            return false;
        }
        final CustomerPin other = (CustomerPin) obj;
        // Compares the Optional lengths, so two pins with absent length are equal, and a length of
        // 4 equals a length of 4.
        return Objects.equal(length, other.length);
    }

    @Override
    public int hashCode() {
        // Single-argument Objects.hashCode gives 31 plus the Optional's hash, consistent with
        // equals.
        return Objects.hashCode(length);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("length", length)
            .toString();
    }

    /**
     * JSON parser for {@link CustomerPin}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CustomerPin> {
        private final SimpleParsers.IntegerParser mlengthParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Length values are read by the shared IntegerParser singleton.
            mlengthParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Override
        @Nonnull
        public CustomerPin parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The ParseTree label marks tree input, and endTrace in finally closes the trace even
            // when parseInternal throws.
            final Object trace = proxy.beginTrace("CustomerPin:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CustomerPin parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CustomerPin:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CustomerPin parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Input that is not an object fails here instead of yielding a pin with no length.
            JsonParsingUtils.throwIfNotObject(node, "CustomerPin");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "length":
                            // Null is stored as a null Integer, not 0, so build reports the length
                            // as absent.
                            builder.length = value.isNull() ? null : mlengthParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A length the IntegerParser rejects is reported and dropped, and the pin is
                    // still built with length absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CustomerPin so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private CustomerPin parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must sit on the object's opening token, or this throws before any field
            // is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token, so the null test and the IntegerParser both see the
                // value rather than the field name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "length":
                            builder.length = isNull ? null : mlengthParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field's value and any nested content, so the loop
                            // resumes at the next name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If a failed value is an object or array the parser still sits on, this skips
                    // to its end; on a scalar it does nothing.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CustomerPin so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link CustomerPin}.
     */
    public static class Builder {
        /**
         * Boxed so that null can mean no value; build wraps it with Optional.fromNullable.
         */
        public Integer length;

        @Nonnull
        public CustomerPin build() {
            return new CustomerPin(this);
        }
    }
}
