/*
 * Abstract base for the second filter hierarchy, storing a type string and an int version and
 * comparing instances by those two values. Parsing is handed entirely to
 * ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION, which receives the whole object and returns
 * the concrete FilterBase. The hierarchy is separate from Filter: the instanceof check in equals
 * means a FilterBase is never equal to a Filter, even with the same type and version.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Version 2 of a filter. Its concrete type is chosen by its type and version.
 */
public abstract class FilterBase {
    @Nonnull
    public final String type;
    public final int version;

    /**
     * Takes the values exactly as the builder holds them at build time.
     */
    protected FilterBase(@Nonnull final Builder builder) {
        type = builder.type;
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FilterBase)) {
            return false;
        }
        final FilterBase other = (FilterBase) obj;
        // Equality rests only on type and version at this level, so subtype fields count only if a
        // subtype overrides equals.
        return Objects.equal(type, other.type)
            && Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals uses, so equal instances hash alike.
        return Objects.hashCode(type, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .toString();
    }

    /**
     * JSON parser for {@link FilterBase}: picks the subtype by the matches of
     * {@link ParserConstants#FILTERBASE_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<FilterBase> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public FilterBase parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when the choosing function throws.
            final Object trace = proxy.beginTrace("FilterBase:ParseTree");
            try {
                return ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "FilterBase");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public FilterBase parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("FilterBase:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                // readTree consumes the whole object from the stream. The choosing function then
                // works on a complete tree, whatever the order of its fields.
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "FilterBase");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link FilterBase}.
     */
    public abstract static class Builder {
        /**
         * The concrete builder fills these before build(); an unset version stays 0.
         */
        public String type;
        public int version;

        @Nonnull
        public abstract FilterBase build();
    }
}
