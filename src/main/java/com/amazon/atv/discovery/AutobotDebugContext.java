/*
 * Holds five optional debug values (a quick-view string, a branch-info mode, branch and sub-branch
 * strings, and a timestamp) and reads them from JSON. Callers fill the public Builder fields,
 * either directly or through Parser, and then call build(); the private constructor wraps each
 * field with Optional.fromNullable, so no instance field is ever null. Parser has two entry points
 * that apply the same field rules: one walks a Jackson tree node, the other pulls tokens from a
 * streaming JsonParser. Both wrap the work in a trace span and fill a fresh Builder key by key. A
 * field that breaks its contract is reported and skipped, and parsing carries on before ending in
 * build().
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class AutobotDebugContext {

    /**
     * Each Optional is absent when its key was missing or explicitly null, or when every
     * occurrence of the key failed to parse.
     */
    @Nonnull public final Optional<String> quickView;
    @Nonnull public final Optional<Mode> debugAttributeBranchInfoMode;
    @Nonnull public final Optional<String> debugAttributeBranchInfoSubBranch;
    @Nonnull public final Optional<String> debugAttributeBranchInfoBranch;
    @Nonnull public final Optional<Date> timestamp;


    /**
     * Use {@link AutobotDebugContext.Builder} or {@link AutobotDebugContext.Parser} to obtain instance
     */
    private AutobotDebugContext(@Nonnull final Builder builder) {
        // The constructor reads the builder's fields once, when build() runs, so changing the
        // builder afterwards does not change this instance.
        quickView = Optional.fromNullable(builder.quickView);
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        timestamp = Optional.fromNullable(builder.timestamp);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AutobotDebugContext)) {
            return false;
        }
        final AutobotDebugContext other = (AutobotDebugContext)o;
        // The fields are compared as Optionals, so two absent values are equal and two present
        // values are compared through their wrapped values' equals.
        return Objects.equal(quickView, other.quickView) &&
                Objects.equal(debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode) &&
                Objects.equal(debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch) &&
                Objects.equal(debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch) &&
                Objects.equal(timestamp, other.timestamp) &&
                true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so instances that are equal also hash
        // equally.
        return Objects.hashCode(quickView,debugAttributeBranchInfoMode,debugAttributeBranchInfoSubBranch,debugAttributeBranchInfoBranch,timestamp);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("quickView", quickView)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("timestamp", timestamp)
                .toString();
    }

    /**
     * The builder's fields are public and mutable, and null means absent. build() may be called
     * more than once, and each call returns a new instance that reflects the fields' values at
     * that moment.
     */
    public static class Builder {
        public String quickView;
        public Mode debugAttributeBranchInfoMode;
        public String debugAttributeBranchInfoSubBranch;
        public String debugAttributeBranchInfoBranch;
        public Date timestamp;

        public AutobotDebugContext build() {
            return new AutobotDebugContext(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<AutobotDebugContext> {

        /**
         * The parsers are created once per Parser and reused for every field and every call.
         * mStringParser serves all three string fields.
         */
        private final SimpleParsers.DateParser mTimestampParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<Mode> mModeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimestampParser = SimpleParsers.DateParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Builds the Mode enum parser a single time in the constructor, so it is not rebuilt
            // for each parsed document.
            mModeParser = EnumParser.newParser(Mode.class);
        }

        @Nonnull
        @Override
        public AutobotDebugContext parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException  {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The label "ParseTree" distinguishes the tree path from the streaming path's "Parse".
            // The finally block ends the span even when parseInternal throws an IOException or a
            // JsonContractException.
            final Object traceToken = servicesProxy.beginTrace("AutobotDebugContext:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                servicesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public AutobotDebugContext parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = servicesProxy.beginTrace("AutobotDebugContext:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private AutobotDebugContext parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException  {
            // Runs before any field is read, so a root that is an array or a scalar fails the
            // whole parse rather than being handled as a per-field failure.
            JsonParsingUtils.throwIfNotObject(rootNode, "AutobotDebugContext");
            final Builder builder = new Builder();
            for (Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                // Visits each key in the order the node's field iterator returns it, and
                // dispatches on the exact, case-sensitive name.
                final JsonNode value = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "quickView":
                            // An explicit JSON null stores null, which clears any earlier value;
                            // for example, {"quickView":null} yields quickView absent.
                            if (!value.isNull()) {
                                builder.quickView = mStringParser.parse(value);
                            } else {
                                builder.quickView = null;
                            }
                            break;
                        case "debugAttributeBranchInfoMode":
                            if (!value.isNull()) {
                                builder.debugAttributeBranchInfoMode = mModeParser.parse(value);
                            } else {
                                builder.debugAttributeBranchInfoMode = null;
                            }
                            break;
                        case "debugAttributeBranchInfoSubBranch":
                            if (!value.isNull()) {
                                builder.debugAttributeBranchInfoSubBranch = mStringParser.parse(value);
                            } else {
                                builder.debugAttributeBranchInfoSubBranch = null;
                            }
                            break;
                        case "debugAttributeBranchInfoBranch":
                            if (!value.isNull()) {
                                builder.debugAttributeBranchInfoBranch = mStringParser.parse(value);
                            } else {
                                builder.debugAttributeBranchInfoBranch = null;
                            }
                            break;
                        case "timestamp":
                            if (!value.isNull()) {
                                builder.timestamp = mTimestampParser.parse(value);
                            } else {
                                builder.timestamp = null;
                            }
                            break;
                        // Unknown keys are ignored. No skipping is needed here, because the tree
                        // is already fully built.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
                    servicesProxy.exception(jce, fieldName + " failed to parse when parsing AutobotDebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No field is required, so an empty object {} gives an instance with all five
            // Optionals absent.
            return builder.build();
        }

        @Nonnull
        private AutobotDebugContext parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException  {
            final Builder builder = new Builder();
            // Precondition: the caller must already have the parser on this object's START_OBJECT
            // token. This method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Reads one token per pass until isInsideObject rejects the token. Tokens other than
            // FIELD_NAME are passed over, so only key positions are dispatched.
            for (JsonToken token; JsonValidator.isInsideObject(token = jsonParser.nextToken());) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps from the key to its value, so each sub-parser starts on the value's first
                // token and the null check looks at the value itself.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch(fieldName) {
                        // If a key appears twice, the later occurrence overwrites the builder
                        // field set by the earlier one.
                        case "quickView":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.quickView = mStringParser.parse(jsonParser);
                            } else {
                                builder.quickView = null;
                            }
                            break;
                        case "debugAttributeBranchInfoMode":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.debugAttributeBranchInfoMode = mModeParser.parse(jsonParser);
                            } else {
                                builder.debugAttributeBranchInfoMode = null;
                            }
                            break;
                        case "debugAttributeBranchInfoSubBranch":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.debugAttributeBranchInfoSubBranch = mStringParser.parse(jsonParser);
                            } else {
                                builder.debugAttributeBranchInfoSubBranch = null;
                            }
                            break;
                        case "debugAttributeBranchInfoBranch":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.debugAttributeBranchInfoBranch = mStringParser.parse(jsonParser);
                            } else {
                                builder.debugAttributeBranchInfoBranch = null;
                            }
                            break;
                        case "timestamp":
                            if (currentToken != JsonToken.VALUE_NULL) {
                                builder.timestamp = mTimestampParser.parse(jsonParser);
                            } else {
                                builder.timestamp = null;
                            }
                            break;
                        default:
                            // Consumes the whole nested object or array of an unknown key, so the
                            // loop's next token is the following key or the end of the object. For
                            // a scalar value, skipChildren does nothing, because the value is a
                            // single token.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
                    servicesProxy.exception(jce, fieldName + " failed to parse when parsing AutobotDebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
