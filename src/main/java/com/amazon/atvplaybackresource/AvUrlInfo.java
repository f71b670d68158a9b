/*
 * Holds one URL entry as an immutable pair of optional strings, read from JSON by the nested
 * Parser and assembled through the mutable Builder. Parser accepts either a Jackson tree node or a
 * streaming JsonParser. Both paths walk the object's fields, copy the "url" and "cacheKey" values
 * into a fresh Builder, and finish with build(). Each public parse call opens a trace on the
 * ServiceTypesProxy singleton and closes it in a finally block. A field that is missing, JSON null
 * or rejected by its parser ends up as Optional.absent(), so no field combination stops an
 * instance from being built.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * One URL of an audio/video CDN URL set.
 */
public class AvUrlInfo {
    /**
     * Absent when the JSON had no "url" key, had it as null, or its value failed to parse;
     * otherwise holds what the string parser returned.
     */
    public final Optional<String> url;
    /**
     * Follows the same absent rules as url, keyed on "cacheKey".
     */
    public final Optional<String> cacheKey;

    private AvUrlInfo(@Nonnull final Builder builder) {
        // fromNullable turns an unset builder field into Optional.absent(), so readers of the
        // public fields never see null.
        url = Optional.fromNullable(builder.url);
        cacheKey = Optional.fromNullable(builder.cacheKey);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AvUrlInfo)) {
            return false;
        }
        final AvUrlInfo other = (AvUrlInfo) obj;
        // Compares the Optional wrappers, so an absent url matches only another absent url, and
        // two instances built from the same values are equal.
        return Objects.equal(url, other.url)
            && Objects.equal(cacheKey, other.cacheKey);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal instances get equal hash codes.
        return Objects.hashCode(url, cacheKey);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("url", url)
            .add("cacheKey", cacheKey)
            .toString();
    }

    /**
     * JSON parser for {@link AvUrlInfo}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<AvUrlInfo> {
        /**
         * Both field parsers hold the shared StringParser.INSTANCE, set once in the constructor
         * and reused by every parse call.
         */
        private final SimpleParsers.StringParser murlParser;
        private final SimpleParsers.StringParser mcacheKeyParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            murlParser = SimpleParsers.StringParser.INSTANCE;
            mcacheKeyParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The token from beginTrace must be passed back to endTrace; the finally block does
            // this even when parseInternal throws, so a failed parse still closes its trace.
            final Object trace = proxy.beginTrace("AvUrlInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public AvUrlInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("AvUrlInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private AvUrlInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read; key order does not matter
            // because each key writes only its own builder slot.
            JsonParsingUtils.throwIfNotObject(node, "AvUrlInfo");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "url":
                            // A JSON null is stored as null instead of being handed to the string
                            // parser, so {"url": null, "cacheKey": "k1"} builds an absent url and
                            // a present cacheKey.
                            builder.url = value.isNull() ? null : murlParser.parse(value);
                            break;
                        case "cacheKey":
                            builder.cacheKey = value.isNull() ? null : mcacheKeyParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failing field keeps whatever the builder already held, normally null,
                    // and the loop goes on to the next key instead of failing the whole object.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private AvUrlInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the caller must leave the parser on this object's START_OBJECT token;
            // the check reads the current token without advancing.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names are passed over, so each loop step handles one
                // name and its value.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value so the field parsers and skipChildren start from its first
                // token; if a key repeats, the later value overwrites the earlier one.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "url":
                            builder.url = isNull ? null : murlParser.parse(parser);
                            break;
                        case "cacheKey":
                            builder.cacheKey = isNull ? null : mcacheKeyParser.parse(parser);
                            break;
                        default:
                            // For an unknown key holding an object or array, skipChildren jumps to
                            // its matching end token, so "extra": {"url": "x"} is passed over
                            // whole and never sets url; on a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the parser still stands on the failed value's opening object or array
                    // token, its contents are skipped so the loop resumes at this object's next
                    // field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link AvUrlInfo}.
     */
    public static class Builder {
        /**
         * Left null unless the parser or a caller sets it; build() then turns null into
         * Optional.absent().
         */
        public String url;
        public String cacheKey;

        @Nonnull
        public AvUrlInfo build() {
            // The new instance copies the builder's current values, so later changes to this
            // builder do not alter instances already built.
            return new AvUrlInfo(this);
        }
    }
}
