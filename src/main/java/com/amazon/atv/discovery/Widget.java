/*
 * Holds the fields every discovery widget shares and hands JSON parsing to a dispatch function
 * that returns the concrete widget. Subclass builders fill the public Builder fields, and the
 * protected constructor copies them. It wraps every field except type and version in Optional, so
 * unset values read as Optional.absent(). Parser accepts either a tree or a stream positioned on
 * an object. The stream form first reads the whole object into a tree, so both inputs reach the
 * same dispatch call with the label "Widget". Equality, hashing and toString all cover the same
 * six fields.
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
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A widget of a discovery page. Its concrete type is chosen by its type and version.
 */
public abstract class Widget {
    @Nonnull
    public final String type;
    public final int version;
    public final Optional<String> id;
    public final Optional<Analytics> analytics;
    public final Optional<Blueprint> blueprint;
    public final Optional<String> debugAttributes;

    /**
     * type is copied as given, with no null check here; WidgetGroup.Parser checks it before
     * calling build. A null id, analytics, blueprint or debugAttributes becomes Optional.absent().
     */
    protected Widget(@Nonnull final Builder builder) {
        type = builder.type;
        version = builder.version;
        id = Optional.fromNullable(builder.id);
        analytics = Optional.fromNullable(builder.analytics);
        blueprint = Optional.fromNullable(builder.blueprint);
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Widget)) {
            return false;
        }
        final Widget other = (Widget) obj;
        // Compares all six fields. The int version is boxed for Objects.equal, and two Optional
        // fields are equal when both are absent or both hold equal values.
        return Objects.equal(type, other.type)
            && Objects.equal(version, other.version)
            && Objects.equal(id, other.id)
            && Objects.equal(analytics, other.analytics)
            && Objects.equal(blueprint, other.blueprint)
            && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal widgets hash alike.
        return Objects.hashCode(type, version, id, analytics, blueprint, debugAttributes);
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
     * JSON parser for {@link Widget}: picks the subtype by the matches of
     * {@link ParserConstants#WIDGET_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends JacksonJsonParserBase<Widget> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public Widget parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // endTrace sits in the finally block, so the trace closes whether the dispatch returns
            // or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Widget:ParseTree");
            try {
                return ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Widget");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Widget parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Widget:Parse");
            try {
                // Fails unless the parser sits on the object's opening token. readTree then
                // consumes the object through its closing token, so the dispatch sees a complete
                // tree, as on the tree-input path.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "Widget");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link Widget}.
     */
    public abstract static class Builder {
        public String type;
        /**
         * A primitive, so it stays 0 when never assigned, and a widget built without a version
         * reports 0.
         */
        public int version;
        public String id;
        public Analytics analytics;
        public Blueprint blueprint;
        public String debugAttributes;

        /**
         * Each concrete subclass builds its own widget type from these fields.
         */
        @Nonnull
        public abstract Widget build();
    }
}
