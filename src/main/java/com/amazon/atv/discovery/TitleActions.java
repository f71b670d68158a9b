/*
 * Holds the version number shared by TitleActions subtypes and parses JSON into the subtype chosen
 * by TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION. The tree path hands the node straight to that
 * function. The streaming path first checks for START_OBJECT and reads the object into a JsonNode,
 * because the function takes a node. Subclasses pass their Builder to the protected constructor.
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
 * What can be done with a title card's title, of any version.
 */
public abstract class TitleActions {
    /**
     * Set once from the builder and read directly by callers.
     */
    public final int version;

    protected TitleActions(@Nonnull final Builder builder) {
        version = builder.version;
    }

    /**
     * Matches any TitleActions with the same version; a subclass that needs its own type to match
     * has to check for it before calling this.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleActions)) {
            return false;
        }
        final TitleActions other = (TitleActions) obj;
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        // A one-element Guava hash: version 4 gives 31 + 4 = 35.
        return Objects.hashCode(version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }

    /**
     * JSON parser for {@link TitleActions}: picks the subtype by the matches of
     * {@link ParserConstants#TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<TitleActions> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public TitleActions parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleActions:ParseTree");
            try {
                return ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "TitleActions");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleActions parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleActions:Parse");
            try {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                // With the parser on START_OBJECT, readTree reads this entire object and leaves
                // the parser on its END_OBJECT for the caller.
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "TitleActions");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link TitleActions}.
     */
    public abstract static class Builder {
        /**
         * Stays 0 unless set; the TitleActions constructor copies it as is.
         */
        public int version;

        @Nonnull
        public abstract TitleActions build();
    }
}
