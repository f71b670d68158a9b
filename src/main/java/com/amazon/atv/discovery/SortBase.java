/*
 * Holds the version and optional label that every sort type shares, and parses JSON into the
 * matching concrete subtype. The parser reads no fields itself. Both entry points pass a whole
 * JSON object to ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION and return its result, and the
 * streaming entry first buffers the object into a tree. Concrete subtypes extend both this class
 * and its abstract Builder.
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
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A sort of a page, of any version: its version and label.
 */
public abstract class SortBase {
    public final int version;
    public final Optional<String> text;

    protected SortBase(@Nonnull final Builder builder) {
        version = builder.version;
        // Optional.fromNullable turns a null builder text into Optional.absent(), so the text
        // field itself is never null.
        text = Optional.fromNullable(builder.text);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // The check is against SortBase and only version and text are compared, so two instances
        // of different subtypes with the same version and text are equal under this method.
        if (!(obj instanceof SortBase)) {
            return false;
        }
        final SortBase other = (SortBase) obj;
        return Objects.equal(version, other.version)
            && Objects.equal(text, other.text);
    }

    @Override
    public int hashCode() {
        // version is boxed to an Integer and hashed together with text, matching the two fields
        // equals compares.
        return Objects.hashCode(version, text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("text", text)
            .toString();
    }

    /**
     * JSON parser for {@link SortBase}: picks the subtype by the matches of
     * {@link ParserConstants#SORTBASE_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<SortBase> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public SortBase parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SortBase:ParseTree");
            try {
                return ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "SortBase");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SortBase parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SortBase:Parse");
            try {
                // readTree needs the parser on START_OBJECT. From there it consumes the object
                // through its END_OBJECT into one JsonNode, so both entry points share the same
                // map-function call.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "SortBase");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link SortBase}.
     */
    public abstract static class Builder {
        /**
         * These are left at Java defaults, 0 and null, when never set; a null text becomes absent
         * once built.
         */
        public int version;
        public String text;

        @Nonnull
        public abstract SortBase build();
    }
}
