/*
 * Gives every navigational action version a shared base with equality, hashing and a string form,
 * and a parser that does not choose the version itself but hands the JSON object to
 * ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION. The streaming parse first reads
 * the whole object into a JsonNode, so both entry points go through the same tree-based dispatch.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A navigational action of any version.
 */
public abstract class NavigationalActionBase extends Action {
    protected NavigationalActionBase(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any NavigationalActionBase subtype passes here; the subclasses narrow this with their
        // own instanceof checks before calling up.
        if (!(obj instanceof NavigationalActionBase)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Guava hashes the one-element array as 31 plus Action's hash, so 5 becomes 36.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .add("text", text)
            .add("analytics", analytics)
            .toString();
    }

    /**
     * JSON parser for {@link NavigationalActionBase}: picks the subtype by the matches of
     * {@link ParserConstants#NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalActionBase> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public NavigationalActionBase parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("NavigationalActionBase:ParseTree");
            try {
                // The mapper the base class holds and the type name for error reports are passed
                // along with the node.
                return ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "NavigationalActionBase");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public NavigationalActionBase parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("NavigationalActionBase:Parse");
            try {
                // The parser must sit on START_OBJECT, because readTree then reads exactly that
                // object into a node and leaves the parser on its closing token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "NavigationalActionBase");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link NavigationalActionBase}.
     */
    public abstract static class Builder extends Action.Builder {

        /**
         * NavigationalAction.Builder and NavigationalActionV2.Builder each implement this and
         * return their own type.
         */
        @Nonnull
        public abstract NavigationalActionBase build();
    }
}
