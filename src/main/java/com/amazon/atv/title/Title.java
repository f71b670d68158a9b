/*
 * Serves as the abstract root of decorated title types, holding only the version string that picks
 * the concrete type. The nested Parser reads a JSON object and hands it to the subtype parser
 * chosen by its "version" field through a ParserMapFunction table. The streaming path first reads
 * the whole object into a tree, so both paths use the same dispatch. Subclasses pass their own
 * Builder to the constructor, and equality here depends only on version.
 */
package com.amazon.atv.title;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ParserMapFunction;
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
 * A decorated title. Its concrete type is chosen by its version.
 */
public abstract class Title {
    /**
     * Annotated non-null, but the constructor copies the builder value without checking it.
     */
    @Nonnull
    public final String version;

    protected Title(@Nonnull final Builder builder) {
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any two Title instances with the same version are equal at this level, whatever their
        // concrete subclass.
        if (!(obj instanceof Title)) {
            return false;
        }
        final Title other = (Title) obj;
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }

    /**
     * JSON parser for {@link Title}: picks the subtype from the object's "version" field.
     */
    public static class Parser extends JacksonJsonParserBase<Title> {
        /**
         * Shared static dispatch table: an object whose "version" field equals "1" is parsed with
         * TitleV1.Parser.
         */
        private static final ParserMapFunction<Title> SUBTYPES = ParserMapFunction.Builder.<Title>newBuilder()
                .addMatch(TitleV1.Parser.class, "version", "1")
                .build();

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public Title parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Title:ParseTree");
            try {
                return SUBTYPES.parse(mObjectMapper, node, "Title");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Title parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Title:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                // Reads the whole object into a tree, since the version field may appear anywhere
                // among its fields and the subtype must be known before any field is parsed.
                final JsonNode node = mObjectMapper.readTree(parser);
                return SUBTYPES.parse(mObjectMapper, node, "Title");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link Title}.
     */
    public abstract static class Builder {
        public String version;

        /**
         * Each concrete builder returns its own Title subtype.
         */
        @Nonnull
        public abstract Title build();
    }
}
