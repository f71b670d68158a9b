/*
 * Holds the fields shared by X-Ray actions (parent target id, type, target id and version) and
 * turns JSON into the right action subclass. Parsing hands the object node to a ParserMapFunction
 * that matches on the "type" field, with "remove" mapped to the XRayRemoveAction parser. The
 * streaming overload first checks that it stands on an object start and reads the object into a
 * tree, so both overloads go through the same match; each runs inside a service trace closed in a
 * finally block.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ParserMapFunction;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * An X-Ray metadata action on a target of the X-Ray view. Its concrete type is chosen by its type.
 */
public abstract class XRayBaseAction {
    /**
     * Built once for the class and shared by every Parser; a new action kind needs another
     * addMatch here, pairing a type value with its parser class.
     */
    private static final ParserMapFunction<XRayBaseAction> ACTION_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<XRayBaseAction>newBuilder()
                    .addMatch(XRayRemoveAction.Parser.class, "type", "remove")
                    .build();

    public final String parentTargetId;
    public final String type;
    public final String targetId;
    public final int version;

    protected XRayBaseAction(@Nonnull final Builder builder) {
        // The three strings are required: any null throws NullPointerException naming the field,
        // so a subclass build fails rather than yielding a partial action. An unset version is 0.
        parentTargetId = Preconditions.checkNotNull(builder.parentTargetId, "Unexpected null field: parentTargetId");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        targetId = Preconditions.checkNotNull(builder.targetId, "Unexpected null field: targetId");
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayBaseAction)) {
            return false;
        }
        final XRayBaseAction other = (XRayBaseAction) obj;
        // All four fields take part, the same set that hashCode combines.
        return Objects.equal(parentTargetId, other.parentTargetId)
                && Objects.equal(type, other.type)
                && Objects.equal(targetId, other.targetId)
                && version == other.version;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parentTargetId, type, targetId, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("parentTargetId", parentTargetId)
                .add("type", type)
                .add("targetId", targetId)
                .add("version", version)
                .toString();
    }

    /**
     * JSON parser for {@link XRayBaseAction}: picks the action type by its type.
     */
    public static class Parser extends JacksonJsonParserBase<XRayBaseAction> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public XRayBaseAction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Named ParseTree to tell it apart from the streaming path's Parse trace.
            final Object trace = proxy.beginTrace("XRayBaseAction:ParseTree");
            try {
                return ACTION_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "XRayBaseAction");
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public XRayBaseAction parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("XRayBaseAction:Parse");
            try {
                // Checked before readTree, so a parser placed on any other token is rejected
                // instead of read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                final JsonNode node = mObjectMapper.readTree(parser);
                return ACTION_PARSER_MAP_FUNCTION.parse(mObjectMapper, node, "XRayBaseAction");
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Builder class to help create a {@link XRayBaseAction}.
     */
    public abstract static class Builder {
        /**
         * Public and mutable so that subclass parsers can fill them in before build; each string
         * stays null until it is set.
         */
        public String parentTargetId;
        public String type;
        public String targetId;
        public int version;

        @Nonnull
        public abstract XRayBaseAction build();
    }
}
