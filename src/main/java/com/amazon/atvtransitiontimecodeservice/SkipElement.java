/*
 * Models a skippable span of a title as a kind string with start and end timecodes in
 * milliseconds, each of which may be absent. A parser fills these fields from JSON. Both public
 * parse methods trace a private parseInternal: one walks an already built JsonNode tree, the other
 * reads tokens from a streaming JsonParser. Each fills a Builder, and build passes it to the
 * private constructor, which wraps null fields as absent Optionals. A parsed SkipElement therefore
 * never holds null.
 */
package com.amazon.atvtransitiontimecodeservice;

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
 * A part of a title that the player offers to skip (an intro or a recap): its kind and its bounds.
 */
public class SkipElement {
    /**
     * Absent when the key was missing, was JSON null or failed to parse. No ordering between start
     * and end is enforced here.
     */
    public final Optional<String> elementType;
    public final Optional<Long> startTimecodeMs;
    public final Optional<Long> endTimecodeMs;

    private SkipElement(@Nonnull final Builder builder) {
        elementType = Optional.fromNullable(builder.elementType);
        startTimecodeMs = Optional.fromNullable(builder.startTimecodeMs);
        endTimecodeMs = Optional.fromNullable(builder.endTimecodeMs);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SkipElement)) {
            return false;
        }
        final SkipElement other = (SkipElement) obj;
        return Objects.equal(elementType, other.elementType)
            && Objects.equal(startTimecodeMs, other.startTimecodeMs)
            && Objects.equal(endTimecodeMs, other.endTimecodeMs);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(elementType, startTimecodeMs, endTimecodeMs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("elementType", elementType)
            .add("startTimecodeMs", startTimecodeMs)
            .add("endTimecodeMs", endTimecodeMs)
            .toString();
    }

    /**
     * JSON parser for {@link SkipElement}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SkipElement> {
        /**
         * The shared INSTANCE parsers are assigned once in the constructor and reused for every
         * field of every object this parser reads.
         */
        private final SimpleParsers.StringParser melementTypeParser;
        private final SimpleParsers.LongParser mstartTimecodeMsParser;
        private final SimpleParsers.LongParser mendTimecodeMsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            melementTypeParser = SimpleParsers.StringParser.INSTANCE;
            mstartTimecodeMsParser = SimpleParsers.LongParser.INSTANCE;
            mendTimecodeMsParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        @Nonnull
        public SkipElement parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("SkipElement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SkipElement parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SkipElement:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SkipElement parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SkipElement");
            final Builder builder = new Builder();
            // A JsonNode object holds each key once, so each case below runs at most once per
            // object. Keys other than the three known ones fall to default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "elementType":
                            // JSON null is turned into a null builder field without calling the
                            // string parser, so {"elementType": null} gives an absent elementType
                            // rather than an error.
                            builder.elementType = value.isNull() ? null : melementTypeParser.parse(value);
                            break;
                        case "startTimecodeMs":
                            builder.startTimecodeMs = value.isNull() ? null : mstartTimecodeMsParser.parse(value);
                            break;
                        case "endTimecodeMs":
                            builder.endTimecodeMs = value.isNull() ? null : mendTimecodeMsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failed field keeps its earlier builder value, null here, and the loop
                    // goes on. For example, with {"startTimecodeMs": "abc", "endTimecodeMs":
                    // 9000}, if the long parser throws for "abc", the result has an absent start
                    // and an end of 9000.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private SkipElement parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the parser sits on the object's START_OBJECT. The loop then reads
            // tokens until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // This advances onto the value token, so the field parsers below start on the
                // value itself, and a null value is recognised without calling them.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "elementType":
                            builder.elementType = isNull ? null : melementTypeParser.parse(parser);
                            break;
                        // A key seen twice in the stream is parsed twice, and the later value
                        // replaces the earlier one in the builder.
                        case "startTimecodeMs":
                            builder.startTimecodeMs = isNull ? null : mstartTimecodeMsParser.parse(parser);
                            break;
                        case "endTimecodeMs":
                            builder.endTimecodeMs = isNull ? null : mendTimecodeMsParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown field's nested object or array stops its inner
                            // field names from being read as fields of this object. On a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failure left the parser on the start of an object or array, this
                    // skips to its end so the loop resumes at the next field of this object.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link SkipElement}.
     */
    public static class Builder {
        /**
         * These are public and mutable so the parser can set them directly; null stands for
         * absent.
         */
        public String elementType;
        public Long startTimecodeMs;
        public Long endTimecodeMs;

        @Nonnull
        public SkipElement build() {
            return new SkipElement(this);
        }
    }
}
