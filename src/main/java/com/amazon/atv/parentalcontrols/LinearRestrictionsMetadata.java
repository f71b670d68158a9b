/*
 * Carries an optional customer PIN read from JSON. Parser walks the object's fields from a tree
 * node or a streaming parser, passes the "customerPin" value to a nested CustomerPin.Parser built
 * from the same ObjectMapper, and ignores other names. No required field is checked. An empty
 * object, a null PIN and a PIN whose parse throws JsonContractException all still produce an
 * instance, with the PIN absent.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Customer settings that go with linear restrictions.
 */
public class LinearRestrictionsMetadata {
    /**
     * Never null once constructed, because fromNullable turns a missing builder value into
     * Optional.absent().
     */
    public final Optional<CustomerPin> customerPin;

    private LinearRestrictionsMetadata(@Nonnull final Builder builder) {
        // Wrapping here lets the builder keep a plain nullable field while readers test isPresent
        // instead of checking for null.
        customerPin = Optional.fromNullable(builder.customerPin);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinearRestrictionsMetadata)) {
            return false;
        }
        final LinearRestrictionsMetadata other = (LinearRestrictionsMetadata) obj;
        // Optional's equals compares the wrapped PINs. Two instances with absent PINs are equal,
        // and so are two whose PINs are equal by CustomerPin.equals.
        return Objects.equal(customerPin, other.customerPin);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(customerPin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("customerPin", customerPin)
            .toString();
    }

    /**
     * JSON parser for {@link LinearRestrictionsMetadata}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<LinearRestrictionsMetadata> {
        private final CustomerPin.Parser mcustomerPinParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One nested parser is created per Parser and reused for every object, sharing the
            // mapper passed in.
            mcustomerPinParser = new CustomerPin.Parser(mapper);
        }

        @Override
        @Nonnull
        public LinearRestrictionsMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("LinearRestrictionsMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public LinearRestrictionsMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("LinearRestrictionsMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private LinearRestrictionsMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "LinearRestrictionsMetadata");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "customerPin":
                            // A JSON null leaves customerPin null, which the constructor turns
                            // into absent, so {"customerPin":null} and {} give equal results.
                            builder.customerPin = value.isNull() ? null : mcustomerPinParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After a failed PIN parse the builder field stays null. Because no required
                    // check follows the loop, the object is still built with an absent PIN rather
                    // than rejected.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing LinearRestrictionsMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private LinearRestrictionsMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advancing from the field name to its value lets the nested parser begin on the
                // value's first token, and a literal null is detected without calling it.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "customerPin":
                            builder.customerPin = isNull ? null : mcustomerPinParser.parse(parser);
                            break;
                        default:
                            // Skips the nested content of unknown fields so their inner names are
                            // not read as fields of this object; for scalars it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If CustomerPin parsing fails while the parser is still on the value's
                    // opening token, this skip moves past that value so the loop resumes at the
                    // next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing LinearRestrictionsMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link LinearRestrictionsMetadata}.
     */
    public static class Builder {
        public CustomerPin customerPin;

        @Nonnull
        public LinearRestrictionsMetadata build() {
            return new LinearRestrictionsMetadata(this);
        }
    }
}
