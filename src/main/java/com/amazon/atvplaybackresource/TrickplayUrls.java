/*
 * Holds an optional map from string keys to lists of URL strings and reads it from JSON. Parser
 * composes a MapParser whose keys go through StringParser and whose values go through a ListParser
 * of StringParser. It applies that parser to the single urls field, by a JsonNode tree walk or a
 * streaming JsonParser walk, and both walks fill a Builder and finish with build(). A JSON null
 * leaves urls unset, and a JsonContractException is reported through ServiceTypesProxy while the
 * object is still returned.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Trickplay (seek preview image) URLs, grouped by a key such as the image resolution.
 */
public class TrickplayUrls {
    /**
     * Absent when urls was missing, null or failed to parse; when present, the map and its lists
     * are Guava immutable types.
     */
    public final Optional<ImmutableMap<String, ImmutableList<String>>> urls;

    private TrickplayUrls(@Nonnull final Builder builder) {
        urls = Optional.fromNullable(builder.urls);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TrickplayUrls)) {
            return false;
        }
        final TrickplayUrls other = (TrickplayUrls) obj;
        // Equal when both are absent, or both maps hold the same keys mapped to equal lists; entry
        // order does not matter but list order does.
        return Objects.equal(urls, other.urls);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(urls);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("urls", urls)
            .toString();
    }

    /**
     * JSON parser for {@link TrickplayUrls}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TrickplayUrls> {
        private final MapParser<String, ImmutableList<String>> murlsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Composed parser: for example an object whose key a holds the array of x and y
            // becomes a map with a mapped to the list [x, y].
            murlsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(SimpleParsers.StringParser.INSTANCE));
        }

        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace closes even when parseInternal throws.
            final Object trace = proxy.beginTrace("TrickplayUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TrickplayUrls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The object check is outside the per-field try, so a non-object input fails the whole
            // parse.
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrls");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "urls":
                            // A JSON null sets null; otherwise murlsParser builds the full map,
                            // and any JsonContractException it throws is caught below.
                            builder.urls = value.isNull() ? null : murlsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After reporting, urls keeps its previous builder value, null unless an
                    // earlier duplicate urls field set it, so build() usually gives absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must have moved the parser onto this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token first, so murlsParser and skipChildren both begin at
                // the value.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "urls":
                            builder.urls = isNull ? null : murlsParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown object or array value so the loop resumes at the
                            // next field name; no effect on a scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren only skips if the parser still sits on an opening object or
                    // array token; the loop then goes on to the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TrickplayUrls}.
     */
    public static class Builder {
        /**
         * Filled directly by the parser or a caller; null becomes absent in build().
         */
        public ImmutableMap<String, ImmutableList<String>> urls;

        @Nonnull
        public TrickplayUrls build() {
            return new TrickplayUrls(this);
        }
    }
}
