/*
 * Base of discovery actions that share a type, a version, optional text and optional analytics.
 * Subclasses fill an Action.Builder subclass and call the protected constructor. Parser never
 * builds an Action itself: it hands the JSON object to
 * ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION, which returns the concrete action. Both parse
 * paths end in that one call on a tree node, wrapped in a trace.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * An action of a discovery component. Its concrete type is chosen by its type and version.
 */
public abstract class Action {
    @Nonnull
    public final ActionType type;
    public final int version;
    public final Optional<String> text;
    public final Optional<Analytics> analytics;

    /**
     * A null text or analytics in the builder becomes an absent Optional; type is copied as it is,
     * with no null check here.
     */
    protected Action(@Nonnull final Builder builder) {
        type = builder.type;
        version = builder.version;
        text = Optional.fromNullable(builder.text);
        analytics = Optional.fromNullable(builder.analytics);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // As written here, equality only requires the other object to be some Action, so two
        // different subclasses with the same shared fields compare equal unless a subclass
        // overrides equals.
        if (!(obj instanceof Action)) {
            return false;
        }
        final Action other = (Action) obj;
        return Objects.equal(type, other.type)
            && Objects.equal(version, other.version)
            && Objects.equal(text, other.text)
            && Objects.equal(analytics, other.analytics);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal actions hash alike.
        return Objects.hashCode(type, version, text, analytics);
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
     * JSON parser for {@link Action}: picks the subtype by the matches of
     * {@link ParserConstants#ACTION_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<Action> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public Action parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when the map function throws.
            final Object trace = proxy.beginTrace("Action:ParseTree");
            try {
                return ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Action");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Action parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Action:Parse");
            try {
                // The parser must sit on the object's START_OBJECT token. readTree then consumes
                // the whole object, because the map function works on a tree node rather than a
                // stream.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Action");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link Action}.
     */
    public abstract static class Builder {
        public ActionType type;
        /**
         * Primitive, so a version that is never set is 0 when build runs.
         */
        public int version;
        public String text;
        public Analytics analytics;

        @Nonnull
        public abstract Action build();
    }
}
