/*
 * Reads a collection action's consequence from JSON into a value with no fields. Both parse paths
 * only check that the input is a JSON object and then build an empty instance, so every parsed
 * ActionConsequence is interchangeable with any other.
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
 * What follows an action of a collection. The app reads none of its fields.
 */
public class ActionConsequence {
    private ActionConsequence(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ActionConsequence)) {
            return false;
        }
        // Any two instances are equal, since there is no state to compare.
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the class hash, so all instances, being equal, share one hash code.
        return ActionConsequence.class.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * JSON parser for {@link ActionConsequence}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ActionConsequence> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public ActionConsequence parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in finally, even if parsing throws.
            final Object trace = proxy.beginTrace("ActionConsequence:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ActionConsequence parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ActionConsequence:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ActionConsequence parseInternal(@Nonnull final JsonNode node) throws JsonContractException {
            // The object's contents are ignored; only a node that is not an object is rejected.
            JsonParsingUtils.throwIfNotObject(node, "ActionConsequence");
            return new Builder().build();
        }

        @Nonnull
        private ActionConsequence parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The stream must be on the START_OBJECT token. skipChildren then advances to the
            // matching END_OBJECT, so the caller's parser continues after this object whatever
            // fields it held; without the skip, the unread fields would be left for the enclosing
            // parser.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            parser.skipChildren();
            return new Builder().build();
        }
    }

    /**
     * Builder class to help create a {@link ActionConsequence}.
     */
    public static class Builder {

        @Nonnull
        public ActionConsequence build() {
            // The builder carries no values; build just creates a new empty instance.
            return new ActionConsequence(this);
        }
    }
}
