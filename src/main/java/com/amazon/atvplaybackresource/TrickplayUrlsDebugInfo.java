/*
 * Holds an optional list of DebugInfo entries and reads it from JSON. Parser wraps a
 * DebugInfo.Parser in a ListParser and applies it to the single debugInfo field. It does this by a
 * JsonNode tree walk or a streaming JsonParser walk, and both fill a Builder and call build(). A
 * JSON null leaves the list unset, a JsonContractException while reading it is reported through
 * ServiceTypesProxy with parsing continuing, and other field names are ignored.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Debug information about how the trickplay URLs were chosen.
 */
public class TrickplayUrlsDebugInfo {
    /**
     * Absent when debugInfo was missing, null or failed to parse; when present it is a Guava
     * ImmutableList.
     */
    public final Optional<ImmutableList<DebugInfo>> debugInfo;

    private TrickplayUrlsDebugInfo(@Nonnull final Builder builder) {
        debugInfo = Optional.fromNullable(builder.debugInfo);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TrickplayUrlsDebugInfo)) {
            return false;
        }
        final TrickplayUrlsDebugInfo other = (TrickplayUrlsDebugInfo) obj;
        // List equality is order-sensitive, and each entry is compared by DebugInfo's own equals.
        return Objects.equal(debugInfo, other.debugInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(debugInfo);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("debugInfo", debugInfo)
            .toString();
    }

    /**
     * JSON parser for {@link TrickplayUrlsDebugInfo}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsDebugInfo> {
        private final ListParser<DebugInfo> mdebugInfoParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The same mapper feeds the element parser, which handles each entry of the list.
            mdebugInfoParser = ListParser.newParser(new DebugInfo.Parser(mapper));
        }

        @Override
        @Nonnull
        public TrickplayUrlsDebugInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace closes even on a thrown exception.
            final Object trace = proxy.beginTrace("TrickplayUrlsDebugInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TrickplayUrlsDebugInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TrickplayUrlsDebugInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TrickplayUrlsDebugInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // This object check runs outside the per-field try, so its failure propagates out of
            // parse.
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrlsDebugInfo");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "debugInfo":
                            // A JSON null sets null, which build() turns into absent; otherwise
                            // the list parser reads every entry, and its JsonContractException is
                            // caught below.
                            builder.debugInfo = value.isNull() ? null : mdebugInfoParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After reporting, debugInfo keeps its previous builder value, null unless an
                    // earlier duplicate field set it.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TrickplayUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TrickplayUrlsDebugInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must have placed the parser on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token so the list parser and skipChildren both start from
                // the value.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "debugInfo":
                            builder.debugInfo = isNull ? null : mdebugInfoParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown object or array value so the next nextToken reaches
                            // the following field name; no effect on a scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren only skips while the parser sits on an opening object or array
                    // token; parsing then continues with the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TrickplayUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TrickplayUrlsDebugInfo}.
     */
    public static class Builder {
        /**
         * Filled directly by the parser or a caller; null becomes absent in build().
         */
        public ImmutableList<DebugInfo> debugInfo;

        @Nonnull
        public TrickplayUrlsDebugInfo build() {
            return new TrickplayUrlsDebugInfo(this);
        }
    }
}
