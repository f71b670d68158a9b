/*
 * Turns a JSON object into an ImageSize that carries no state. It reads a Jackson tree or a
 * streaming parser only far enough to confirm an object and, when streaming, to step past it.
 * Because there are no fields, every ImageSize equals every other and all share one hash code. The
 * Builder only forwards to the private constructor.
 */
package com.amazon.atv.discovery;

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
 * The size of a discovery image. The app reads none of its fields.
 */
public class ImageSize {
    /**
     * Nothing is read from the builder, since the type has no fields.
     */
    private ImageSize(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImageSize)) {
            return false;
        }
        // With no fields to compare, any two instances are equal once the type matches.
        return true;
    }

    @Override
    public int hashCode() {
        // The class's own hash is used, so every instance hashes alike, matching equals, which
        // treats all instances as equal.
        return ImageSize.class.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * JSON parser for {@link ImageSize}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ImageSize> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public ImageSize parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ImageSize:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ImageSize parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ImageSize:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ImageSize parseInternal(@Nonnull final JsonNode node) throws JsonContractException {
            // The tree path only confirms the node is an object. Its contents, empty or not, are
            // ignored, and since it does no I/O it declares only JsonContractException.
            JsonParsingUtils.throwIfNotObject(node, "ImageSize");
            return new Builder().build();
        }

        @Nonnull
        private ImageSize parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // skipChildren moves from START_OBJECT to the matching END_OBJECT, consuming every
            // field including nested ones. This leaves the caller's parser at the end of this
            // object, just as a field-by-field parse would.
            parser.skipChildren();
            return new Builder().build();
        }
    }

    /**
     * Builder class to help create a {@link ImageSize}.
     */
    public static class Builder {

        @Nonnull
        public ImageSize build() {
            return new ImageSize(this);
        }
    }
}
