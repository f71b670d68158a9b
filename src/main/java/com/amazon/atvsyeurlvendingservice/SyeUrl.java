/*
 * Holds a value type with no fields and a parser that accepts any JSON object for it. Both public
 * parse methods wrap a private parseInternal in a ServiceTypesProxy trace. The tree form only
 * checks that the node is an object. The streaming form checks the current token and then skips
 * the whole object. Because instances carry no state, any two SyeUrl instances are equal.
 */
package com.amazon.atvsyeurlvendingservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A Sye live stream URL (first version of the Sye URLs). The app reads none of its fields.
 */
public class SyeUrl {
    private SyeUrl(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyeUrl)) {
            return false;
        }
        // Any two instances compare equal because none holds data, and hashCode below returns one
        // constant so that equal objects share a hash.
        return true;
    }

    @Override
    public int hashCode() {
        return SyeUrl.class.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * JSON parser for {@link SyeUrl}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SyeUrl> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public SyeUrl parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes whether parseInternal returns
            // or throws.
            final Object trace = proxy.beginTrace("SyeUrl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SyeUrl parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SyeUrl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SyeUrl parseInternal(@Nonnull final JsonNode node) throws JsonContractException {
            // The object's fields are never read; only a non-object node, such as an array or a
            // string, is rejected here.
            JsonParsingUtils.throwIfNotObject(node, "SyeUrl");
            return new Builder().build();
        }

        @Nonnull
        private SyeUrl parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on the object's opening START_OBJECT token, or this
            // check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Skipping moves the parser to the matching end token, so the caller's next read
            // starts after this object rather than inside it.
            parser.skipChildren();
            return new Builder().build();
        }
    }

    /**
     * Builder class to help create a {@link SyeUrl}.
     */
    public static class Builder {

        @Nonnull
        public SyeUrl build() {
            return new SyeUrl(this);
        }
    }
}
