/*
 * Carries the delay before reporting back and an optional address to report to, and builds it from
 * JSON given either as a Jackson tree or as a token stream. Each public parse wraps its
 * parseInternal in a trace closed in a finally block; the parseInternal variants fill a fresh
 * Builder, check the required delay, and call build, which wraps url in a Guava Optional. An
 * object holding only a delay therefore parses with an absent url, while one holding only a url
 * fails the check.
 */
package com.amazon.atvplaybackoptimizationservice;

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
 * When and where to report back on the playback settings used.
 */
public class Callback {
    @Nonnull
    public final Long delayMillis;
    /**
     * Absent, never null, when the JSON omits url, gives it as null, or its value fails to parse.
     */
    public final Optional<String> url;

    private Callback(@Nonnull final Builder builder) {
        delayMillis = builder.delayMillis;
        // fromNullable turns a null builder field into Optional.absent(), so equals, hashCode and
        // toString work on an Optional and never see null.
        url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Callback)) {
            return false;
        }
        final Callback other = (Callback) obj;
        // Both fields count: {"delayMillis":5000} and {"delayMillis":5000,"url":"u"} give unequal
        // objects, because an absent Optional never equals a present one.
        return Objects.equal(delayMillis, other.delayMillis)
            && Objects.equal(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(delayMillis, url);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("delayMillis", delayMillis)
            .add("url", url)
            .toString();
    }

    /**
     * JSON parser for {@link Callback}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Callback> {
        private final SimpleParsers.LongParser mdelayMillisParser;
        private final SimpleParsers.StringParser murlParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mdelayMillisParser = SimpleParsers.LongParser.INSTANCE;
            murlParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Callback parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Callback:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Callback parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Callback:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Callback parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Callback");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "delayMillis":
                            builder.delayMillis = value.isNull() ? null : mdelayMillisParser.parse(value);
                            break;
                        case "url":
                            // A failure here loses only the url; whether the object builds still
                            // depends solely on delayMillis, which is checked after the loop.
                            builder.url = value.isNull() ? null : murlParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only delayMillis is enforced; a null url is allowed and becomes absent in the
            // constructor.
            JsonParsingUtils.checkNotNull(builder.delayMillis, this, "delayMillis");
            return builder.build();
        }

        @Nonnull
        private Callback parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already be positioned on the object's opening brace, which is where
            // the enclosing parser leaves it before delegating here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Reading the next token moves from the field name to its value, so the null test
                // and the field parsers both see the value itself.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "delayMillis":
                            builder.delayMillis = isNull ? null : mdelayMillisParser.parse(parser);
                            break;
                        case "url":
                            // Each assignment replaces the builder field, so with a repeated url
                            // key the last value that parses wins; a later failing one leaves the
                            // earlier value in place.
                            builder.url = isNull ? null : murlParser.parse(parser);
                            break;
                        default:
                            // An unknown field holding an object or array is skipped whole so that
                            // its inner names are not mistaken for delayMillis or url; a scalar
                            // needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren jumps to the matching close only while the parser sits on an
                    // opening brace or bracket; on any other token it leaves the position
                    // unchanged and the loop continues from there.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // For {"url":"x"}, delayMillis is still null at this point, so the check rejects the
            // object even though url was read.
            JsonParsingUtils.checkNotNull(builder.delayMillis, this, "delayMillis");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Callback}.
     */
    public static class Builder {
        public Long delayMillis;
        /**
         * Left null, it becomes an absent url in the built Callback.
         */
        public String url;

        @Nonnull
        public Callback build() {
            return new Callback(this);
        }
    }
}
