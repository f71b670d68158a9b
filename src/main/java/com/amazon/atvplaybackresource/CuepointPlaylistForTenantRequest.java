/*
 * Stands for a JSON object whose contents are never read: the class has no fields, so all
 * instances are equal. Parser checks only that its input is an object and returns a fresh empty
 * instance. The streaming path also skips the object's whole body so the enclosing parse can
 * continue after it. Builder has nothing to set, and build() returns a new instance each call.
 */
package com.amazon.atvplaybackresource;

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
 * A tenant's request for a title's ad cuepoints. The app sets none of its fields.
 */
public class CuepointPlaylistForTenantRequest {
    private CuepointPlaylistForTenantRequest(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointPlaylistForTenantRequest)) {
            return false;
        }
        // With no state to compare, any two instances of this class are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Every instance returns the class's own hash code, which matches equals treating all
        // instances as equal.
        return CuepointPlaylistForTenantRequest.class.hashCode();
    }

    @Override
    public String toString() {
        // No fields are added, so Guava prints just the simple class name followed by "{}".
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * JSON parser for {@link CuepointPlaylistForTenantRequest}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistForTenantRequest> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is always closed in the finally block, even when the node is
            // rejected.
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonNode node) throws JsonContractException {
            // Only the object check runs; no field is read, so {"a": 1} and {} give equal results.
            JsonParsingUtils.throwIfNotObject(node, "CuepointPlaylistForTenantRequest");
            return new Builder().build();
        }

        @Nonnull
        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the caller must have the parser on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Consumes the object's body up to its matching END_OBJECT; without this the enclosing
            // parser would read these inner fields as its own.
            parser.skipChildren();
            return new Builder().build();
        }
    }

    /**
     * Builder class to help create a {@link CuepointPlaylistForTenantRequest}.
     */
    public static class Builder {

        @Nonnull
        public CuepointPlaylistForTenantRequest build() {
            // Returns a new instance on each call, though it equals every other instance.
            return new CuepointPlaylistForTenantRequest(this);
        }
    }
}
