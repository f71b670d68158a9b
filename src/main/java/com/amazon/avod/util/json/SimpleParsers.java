/*
 * Reads single JSON scalars. Each parser has a stream form that checks the current token and a
 * tree form that checks the node type. A type mismatch becomes a JsonContractException: the stream
 * form adds the parser's location to the message, while the tree form names only the node type it
 * found. The int, long and boolean parsers delegate to the public primitive methods at the bottom,
 * which model parsers can also call directly to avoid boxing. Every INSTANCE holds no state.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Parsers for the JSON scalars. A value of the wrong JSON type is a {@link JsonContractException}.
 */
public final class SimpleParsers {
    private SimpleParsers() {
    }

    public static class StringParser implements JacksonJsonParser<String> {
        public static final StringParser INSTANCE = new StringParser();

        @Override
        @Nonnull
        public String parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Only a JSON string token is accepted, so a number such as 5 is rejected rather than
            // turned into "5".
            JsonValidator.checkEqual(JsonToken.VALUE_STRING, parser.getCurrentToken(), parser);
            return parser.getText();
        }

        @Override
        @Nonnull
        public String parse(@Nonnull final JsonNode node) throws JsonContractException {
            checkNode(node.isTextual(), node, "string");
            // textValue is read only after isTextual has passed, so it returns the node's string
            // rather than null.
            return node.textValue();
        }
    }

    public static class IntegerParser implements JacksonJsonParser<Integer> {
        public static final IntegerParser INSTANCE = new IntegerParser();

        @Override
        @Nonnull
        public Integer parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return parsePrimitiveInt(parser);
        }

        @Override
        @Nonnull
        public Integer parse(@Nonnull final JsonNode node) throws JsonContractException {
            return parsePrimitiveInt(node);
        }
    }

    public static class LongParser implements JacksonJsonParser<Long> {
        public static final LongParser INSTANCE = new LongParser();

        @Override
        @Nonnull
        public Long parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return parsePrimitiveLong(parser);
        }

        @Override
        @Nonnull
        public Long parse(@Nonnull final JsonNode node) throws JsonContractException {
            return parsePrimitiveLong(node);
        }
    }

    /**
     * A floating point number; an integer value is accepted too.
     */
    public static class DoubleParser implements JacksonJsonParser<Double> {
        public static final DoubleParser INSTANCE = new DoubleParser();

        @Override
        @Nonnull
        public Double parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // isNumeric is true for both integer and float tokens, so 2 reads as 2.0. A large
            // integer is converted to the nearest double and may lose digits.
            if (!parser.getCurrentToken().isNumeric()) {
                throw new JsonContractException("Expected a number but found " + parser.getCurrentToken(),
                        parser.getCurrentLocation());
            }
            return parser.getDoubleValue();
        }

        @Override
        @Nonnull
        public Double parse(@Nonnull final JsonNode node) throws JsonContractException {
            checkNode(node.isNumber(), node, "number");
            // doubleValue converts an integral node too, so the tree form accepts 2 as 2.0, just
            // like the stream form.
            return node.doubleValue();
        }
    }

    public static class BooleanParser implements JacksonJsonParser<Boolean> {
        public static final BooleanParser INSTANCE = new BooleanParser();

        @Override
        @Nonnull
        public Boolean parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return parsePrimitiveBoolean(parser);
        }

        @Override
        @Nonnull
        public Boolean parse(@Nonnull final JsonNode node) throws JsonContractException {
            return parsePrimitiveBoolean(node);
        }
    }

    /**
     * A timestamp is sent as a number of seconds since the epoch, possibly with a fraction.
     */
    public static class DateParser implements JacksonJsonParser<Date> {
        public static final DateParser INSTANCE = new DateParser();

        @Override
        @Nonnull
        public Date parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            if (!parser.getCurrentToken().isNumeric()) {
                throw new JsonContractException("Expected a numeric timestamp but found " + parser.getCurrentToken(),
                        parser.getCurrentLocation());
            }
            // Seconds are scaled to milliseconds and cast to long, which truncates toward zero.
            // For example, 1.2345 becomes 1234.5 and then 1234 ms, and -1.5 becomes -1500 ms.
            return new Date((long) (parser.getDoubleValue() * 1000));
        }

        @Override
        @Nonnull
        public Date parse(@Nonnull final JsonNode node) throws JsonContractException {
            checkNode(node.isNumber(), node, "numeric timestamp");
            // Uses the same scaling and truncation as the stream form.
            return new Date((long) (node.doubleValue() * 1000));
        }
    }

    /**
     * A blob is sent as a base64 string.
     */
    public static class BlobParser implements JacksonJsonParser<ByteBuffer> {
        public static final BlobParser INSTANCE = new BlobParser();

        @Override
        @Nonnull
        public ByteBuffer parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            return decode(StringParser.INSTANCE.parse(parser));
        }

        @Override
        @Nonnull
        public ByteBuffer parse(@Nonnull final JsonNode node) throws JsonContractException {
            return decode(StringParser.INSTANCE.parse(node));
        }

        private static ByteBuffer decode(@Nonnull final String base64) throws JsonContractException {
            try {
                // Uses Guava's standard base64 alphabet. An illegal character or a bad length
                // throws IllegalArgumentException, which is rewrapped as a contract error. The
                // returned buffer wraps the decoded array, starting at position zero.
                return ByteBuffer.wrap(BaseEncoding.base64().decode(base64));
            } catch (final IllegalArgumentException e) {
                throw new JsonContractException("Blob is not valid base64", e);
            }
        }
    }

    public static int parsePrimitiveInt(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        // A float token such as 1.0 is rejected here. An integer token outside int range passes
        // this check, but getIntValue then fails with an IOException from Jackson, not a
        // JsonContractException.
        JsonValidator.checkEqual(JsonToken.VALUE_NUMBER_INT, parser.getCurrentToken(), parser);
        return parser.getIntValue();
    }

    public static int parsePrimitiveInt(@Nonnull final JsonNode node) throws JsonContractException {
        // Unlike in the stream form, an integral value outside int range, such as 3000000000,
        // fails this check and so becomes a JsonContractException.
        checkNode(node.isIntegralNumber() && node.canConvertToInt(), node, "int");
        return node.intValue();
    }

    public static long parsePrimitiveLong(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        // As with int, an integer beyond long range passes the token check and then fails inside
        // getLongValue with an IOException.
        JsonValidator.checkEqual(JsonToken.VALUE_NUMBER_INT, parser.getCurrentToken(), parser);
        return parser.getLongValue();
    }

    public static long parsePrimitiveLong(@Nonnull final JsonNode node) throws JsonContractException {
        checkNode(node.isIntegralNumber() && node.canConvertToLong(), node, "long");
        return node.longValue();
    }

    public static boolean parsePrimitiveBoolean(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        final JsonToken token = parser.getCurrentToken();
        // Only the literal true and false tokens count, so the string "true" or the number 1 is
        // rejected.
        if (token != JsonToken.VALUE_TRUE && token != JsonToken.VALUE_FALSE) {
            throw new JsonContractException("Expected a boolean but found " + token, parser.getCurrentLocation());
        }
        return token == JsonToken.VALUE_TRUE;
    }

    public static boolean parsePrimitiveBoolean(@Nonnull final JsonNode node) throws JsonContractException {
        checkNode(node.isBoolean(), node, "boolean");
        return node.booleanValue();
    }

    private static void checkNode(final boolean expectedType, @Nonnull final JsonNode node,
            @Nonnull final String typeName) throws JsonContractException {
        if (!expectedType) {
            // A tree node carries no document location, so the message holds only the expected
            // name and the node type found, such as STRING.
            throw new JsonContractException(String.format("Expected %s but found %s", typeName, node.getNodeType()));
        }
    }
}
