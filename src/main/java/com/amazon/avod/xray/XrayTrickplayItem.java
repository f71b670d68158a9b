/*
 * Builds a trickplay item from a JSON object, reading its type and version into fields of the base
 * Item. Every parse goes through the tree overload: the streaming overload first checks that the
 * parser stands on an object start and reads the object into a tree. Field failures are reported
 * and skipped, and the type check runs only after all fields have been tried.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Item;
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

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * An X-Ray trickplay item of a discovery collection. The app reads none of its own fields.
 */
public class XrayTrickplayItem extends Item {
    private XrayTrickplayItem(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // A different Item subclass with the same base fields is never equal, because of the class
        // check.
        return obj == this || (obj instanceof XrayTrickplayItem && super.equals(obj));
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also relies on the base class.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("version", version).toString();
    }

    /**
     * JSON parser for {@link XrayTrickplayItem}. A field that fails to parse is reported and left out; a
     * missing type fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<XrayTrickplayItem> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public XrayTrickplayItem parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Opened first and closed in finally, so the trace ends even when the object check or
            // the type check throws.
            final Object trace = proxy.beginTrace("XrayTrickplayItem:ParseTree");
            try {
                JsonParsingUtils.throwIfNotObject(node, "XrayTrickplayItem");
                final Builder builder = new Builder();
                // Other members are ignored; a null or absent value skips to the next name without
                // touching the builder.
                for (final String name : new String[] {"type", "version"}) {
                    final JsonNode value = node.get(name);
                    if (value == null || value.isNull()) {
                        continue;
                    }
                    try {
                        if ("version".equals(name)) {
                            // A version that cannot be read as an int is caught below and
                            // reported.
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                        } else if ("type".equals(name)) {
                            builder.type = SimpleParsers.StringParser.INSTANCE.parse(value);
                        }
                    } catch (final JsonContractException e) {
                        // The message names the field, and the loop then continues with the
                        // remaining names.
                        proxy.exception(e, name + " failed to parse when parsing XrayTrickplayItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Example: {"type": "x"} builds an item with type x and whatever version the
                // builder starts with.
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return builder.build();
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public XrayTrickplayItem parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // readTree takes in the whole object, so the tree overload sees the same node either
            // way.
            return parse((JsonNode) mObjectMapper.readTree(parser));
        }
    }

    /**
     * Builder class to help create a {@link XrayTrickplayItem}.
     */
    public static class Builder extends Item.Builder {
        @Override
        @Nonnull
        public XrayTrickplayItem build() {
            return new XrayTrickplayItem(this);
        }
    }
}
