/*
 * Serves as the abstract type for navigations widgets and sends their JSON to a concrete version.
 * Both parse entry points end in ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION, which
 * gets the mapper, the object as a tree and the name used in its reports. The streaming path first
 * reads the current object into a tree. Each entry point runs inside a ServiceTypesProxy trace
 * that a finally block ends, even when parsing throws. Equality, hashing and text form are built
 * on the Widget fields held by the superclass.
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
 * A navigations widget of any version.
 */
public abstract class NavigationsBase extends Widget {
    protected NavigationsBase(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof check runs before super.equals, so an object that is not a navigations
        // widget is turned away here, and a null obj also fails instanceof and gives false.
        if (!(obj instanceof NavigationsBase)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode with one argument hashes a one-element array, giving 31 plus the
        // superclass hash, so 5 becomes 36; equal objects share a superclass hash, so they still
        // hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .add("id", id)
            .add("analytics", analytics)
            .add("blueprint", blueprint)
            .add("debugAttributes", debugAttributes)
            .toString();
    }

    /**
     * JSON parser for {@link NavigationsBase}: picks the subtype by the matches of
     * {@link ParserConstants#NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationsBase> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public NavigationsBase parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("NavigationsBase:ParseTree");
            try {
                return ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "NavigationsBase");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public NavigationsBase parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("NavigationsBase:Parse");
            try {
                // The parser must sit on the object's opening token; readTree then consumes that
                // whole object, so the caller's parser has moved past it by the time dispatch
                // runs.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "NavigationsBase");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link NavigationsBase}.
     */
    public abstract static class Builder extends Widget.Builder {

        @Nonnull
        public abstract NavigationsBase build();
    }
}
