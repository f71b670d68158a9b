/*
 * Holds a response's timing data, namely an autoplay timer, an outro-credits start and a list of
 * skip elements, and reads it from JSON. The Parser's constructor builds a list parser around
 * SkipElement.Parser with the same ObjectMapper, so each element of "skipElements" is parsed by
 * that nested type. Either parse entry point fills a mutable Builder and calls build, which wraps
 * each field in an Optional. Unknown keys are ignored, and a field that breaks its contract is
 * logged and left absent while the rest of the object is still read.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

public class TTSResponse {
    /**
     * No unit or range is checked here; the value is whatever LongParser produced.
     */
    public final Optional<Long> autoPlayTimer;
    public final Optional<Long> outroCreditsStart;
    /**
     * Absent when the key is missing, null or unparsable; otherwise it holds the list built by the
     * list parser.
     */
    public final Optional<ImmutableList<SkipElement>> skipElements;

    private TTSResponse(Builder builder) {
        this.autoPlayTimer = Optional.fromNullable(builder.autoPlayTimer);
        this.outroCreditsStart = Optional.fromNullable(builder.outroCreditsStart);
        // Each field goes through fromNullable separately, so any mix of present and absent values
        // is possible, e.g. a timer with no skip elements.
        this.skipElements = Optional.fromNullable(builder.skipElements);
    }

    @Override
    @SuppressWarnings({ "checkstyle:EqualsHashCode", "checkstyle:NeedBraces" })
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof TTSResponse)) return false;
        final TTSResponse o = (TTSResponse)other;
        // Two responses are equal only when all three Optionals match; the list comparison goes
        // through ImmutableList equality, which compares elements in order.
        return Objects.equal(autoPlayTimer, o.autoPlayTimer)
                && Objects.equal(outroCreditsStart, o.outroCreditsStart)
                && Objects.equal(skipElements, o.skipElements);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(autoPlayTimer, outroCreditsStart, skipElements);
    }

    @Override
    public String toString() {
        // Renders each Optional as Guava prints it, so an unset field shows as Optional.absent().
        return MoreObjects.toStringHelper(this)
                .add("autoPlayTimer", autoPlayTimer)
                .add("outroCreditsStart", outroCreditsStart)
                .add("skipElements", skipElements)
                .toString();
    }

    /**
     * Plain public fields with no validation; build may be called more than once, and each call
     * snapshots the current values.
     */
    public static class Builder {
        public Long autoPlayTimer;
        public Long outroCreditsStart;
        public ImmutableList<SkipElement> skipElements;

        public TTSResponse build() {
            return new TTSResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TTSResponse> {
        private final ListParser<SkipElement> mSkipElementListParser;
        private final SimpleParsers.LongParser mautoPlayTimerParser = SimpleParsers.LongParser.INSTANCE;
        private final SimpleParsers.LongParser moutroCreditsStartParser = SimpleParsers.LongParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            // Built once per Parser and reused across parses; the SkipElement parser shares the
            // mapper passed in here.
            mSkipElementListParser = ListParser.newParser(new SkipElement.Parser(mapper));
        }

        @Nonnull
        @Override
        public TTSResponse parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSResponse:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TTSResponse parse (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            Object trace = typesProxy.beginTrace("TTSResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TTSResponse parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Non-object input is rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(json, "TTSResponse");
            final Builder builder = new Builder();
            for(final Iterator<String> fieldNames = json.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "autoPlayTimer":
                            builder.autoPlayTimer = (field.isNull() ? null : mautoPlayTimerParser.parse(field));
                            break;
                        case "outroCreditsStart":
                            builder.outroCreditsStart = (field.isNull() ? null : moutroCreditsStartParser.parse(field));
                            break;
                        case "skipElements":
                            // The whole array node goes to the list parser, and the field is
                            // assigned only if parsing returns. A failure anywhere in the array
                            // leaves skipElements at its previous value (null unless the key
                            // repeated), never a partial list.
                            builder.skipElements = (field.isNull() ? null : mSkipElementListParser.parse(field));
                            break;
                    }
                } catch (JsonContractException e) {
                    // One bad key is logged and the loop moves on; IOException is not caught and
                    // ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TTSResponse so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TTSResponse parseInternal (@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the stream to be on START_OBJECT already, so the caller must have advanced
            // to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String name = jsonParser.getCurrentName();
                    // Moves onto the value, so the VALUE_NULL check and the field parsers read it
                    // rather than the name.
                    jsonParser.nextToken();
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    try {
                        switch (name) {
                            case "autoPlayTimer":
                                builder.autoPlayTimer = (nextToken == JsonToken.VALUE_NULL ? null : mautoPlayTimerParser.parse(jsonParser));
                                break;
                            case "outroCreditsStart":
                                builder.outroCreditsStart = (nextToken == JsonToken.VALUE_NULL ? null : moutroCreditsStartParser.parse(jsonParser));
                                break;
                            case "skipElements":
                                // The list parser reads from the array's start token; a JSON null
                                // skips it and leaves the field absent.
                                builder.skipElements = (nextToken == JsonToken.VALUE_NULL ? null : mSkipElementListParser.parse(jsonParser));
                                break;
                            default:
                                // Unknown object or array values are skipped whole so the loop
                                // resumes at the next field name; scalar values need no skipping.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Before the error is logged, skipChildren moves to the matching end token
                        // if the current token opens an object or array; on any other token it
                        // does nothing.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name +
                                " failed to parse when parsing TTSResponse so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
    }
}
