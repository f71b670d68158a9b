/*
 * Holds three optional strings, input, name and output, as an immutable value and builds that
 * value from JSON. Parser accepts a Jackson tree node or a streaming JsonParser and fills a
 * Builder field by field through one shared StringParser. It then calls Builder.build(), which
 * hands the Builder to the protected constructor. No field is required, so nothing is checked
 * after the loop. An empty object {} yields a DebugInfo whose three fields are all absent.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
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

public class DebugInfo {
    public final Optional<String> input;

    public final Optional<String> name;

    public final Optional<String> output;

    /**
     * Protected rather than private, so a subclass can be built from a Builder. A null Builder
     * field becomes Optional.absent().
     */
    protected DebugInfo(final Builder builder) {
        this.input = Optional.fromNullable(builder.input);
        this.name = Optional.fromNullable(builder.name);
        this.output = Optional.fromNullable(builder.output);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DebugInfo)) {
            return false;
        }
        final DebugInfo that = (DebugInfo)other;
        // Returns false as soon as any of the three Optional pairs differs. Two absent values
        // count as equal.
        return !Objects.equal(this.input, that.input)
                || !Objects.equal(this.name, that.name)
                || !Objects.equal(this.output, that.output)
                ? false
                : true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash equally.
        return Objects.hashCode(this.input,
                                         this.name,
                                         this.output);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("input", this.input)
                .add("name", this.name)
                .add("output", this.output)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase< DebugInfo > {

        /**
         * One StringParser singleton reads all three keys.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull final ObjectMapper objectMapper ) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public DebugInfo parse( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceKey = serviceTypesProxy.beginTrace("DebugInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceKey);
            }
        }

        @Override
        @Nonnull
        public DebugInfo parse( @Nonnull final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceKey = serviceTypesProxy.beginTrace("DebugInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceKey);
            }
        }

        @Nonnull
        private DebugInfo parseInternal( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            // Rejects a non-object node before the loop. Keys not matched by the switch are
            // ignored.
            JsonParsingUtils.throwIfNotObject(node, "DebugInfo" );

            final Builder builder = new Builder();

            final Iterator<String> fieldKeys = node.fieldNames();
            while(fieldKeys.hasNext()) {
                final String fieldKey = fieldKeys.next();
                final JsonNode fieldNode = node.get(fieldKey);
                try {
                    switch(fieldKey) {
                        case "input" :
                            // A JSON null leaves the field null, and it ends up absent.
                            builder.input = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        case "name" :
                            builder.name = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        case "output" :
                            builder.output = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        default :
                            break;
                    }
                } catch(JsonContractException e) {
                    // The failed field keeps its earlier value, usually null, and parsing moves to
                    // the next key. Because every field is optional, build() still succeeds.
                    ServiceTypesProxy.getInstance().exception(e, fieldKey + " failed to parse when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return builder.build();
        }

        @Nonnull
        private DebugInfo parseInternal( @Nonnull final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on START_OBJECT when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldKey = parser.getCurrentName();
                    // Steps from the key to its value before the switch, so each case sees the
                    // value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldKey) {
                            case "input" :
                                builder.input = valueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            case "name" :
                                builder.name = valueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            case "output" :
                                builder.output = valueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            default :
                                // Consumes a nested object or array under an unknown key, so the
                                // loop resumes at the next key. For a scalar it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch(JsonContractException e) {
                        // If the sub-parser stopped on the start of an object or array, this
                        // consumes the rest of that value so the loop resumes at the next key. For
                        // a scalar it does nothing.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldKey + " failed to parse when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }


            // No required-field checks are needed before build(), since the constructor accepts
            // null for every field.
            return builder.build();
        }
    }

    public static class Builder {
        public String input;

        public String name;

        public String output;


        /**
         * Each call makes a new DebugInfo, so later changes to the Builder do not affect instances
         * already built.
         */
        public DebugInfo build() {
            return new DebugInfo(this);
        }
    }
}
