/*
 * Carries the cache lifetime, in milliseconds, attached to a playback settings reply, and reads it
 * from JSON either as a Jackson tree or from a streaming parser. Each public parse opens a trace,
 * delegates to the matching parseInternal and closes the trace; both parseInternal variants fill a
 * fresh Builder field by field, then check the one required field and call build. Unknown fields
 * are ignored, and since the builder is made per call nothing carries from one parse into the
 * next.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * How long playback settings may be cached.
 */
public class Caching {
    /**
     * Non-null on any instance from the parsers, which check it before build; a Caching made
     * straight through Builder holds whatever the builder held, null included.
     */
    @Nonnull
    public final Long timeToLiveMillis;

    private Caching(@Nonnull final Builder builder) {
        timeToLiveMillis = builder.timeToLiveMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Caching)) {
            return false;
        }
        final Caching other = (Caching) obj;
        // Long compares by value, so two instances with 60000 are equal and, through hashCode
        // below, hash alike.
        return Objects.equal(timeToLiveMillis, other.timeToLiveMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timeToLiveMillis);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("timeToLiveMillis", timeToLiveMillis)
            .toString();
    }

    /**
     * JSON parser for {@link Caching}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<Caching> {
        private final SimpleParsers.LongParser mtimeToLiveMillisParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtimeToLiveMillisParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parseInternal throws, so every beginTrace
            // here is matched by one endTrace.
            final Object trace = proxy.beginTrace("Caching:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Caching:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Caching parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Caching");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "timeToLiveMillis":
                            // An explicit JSON null stores null, which the check after the loop
                            // then treats exactly like a missing field.
                            builder.timeToLiveMillis = value.isNull() ? null : mtimeToLiveMillisParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught: the field keeps what it held before,
                    // normally null, and the loop moves to the next name, while an IOException
                    // still escapes to the caller.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked only after every name has been seen because JSON field order is free: in
            // {"other":1,"timeToLiveMillis":60000} the value arrives with the second name.
            JsonParsingUtils.checkNotNull(builder.timeToLiveMillis, this, "timeToLiveMillis");
            return builder.build();
        }

        @Nonnull
        private Caching parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances onto the value token, so both the null test and the field parser below
                // start on the value rather than on its name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "timeToLiveMillis":
                            builder.timeToLiveMillis = isNull ? null : mtimeToLiveMillisParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown object or array in one step keeps its inner
                            // field names from being read as fields of Caching; on a scalar value
                            // skipChildren does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the parser still sits on the failing value's opening brace or bracket
                    // this jumps to its matching close, so the next iteration resumes at the
                    // following field instead of inside the value.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.timeToLiveMillis, this, "timeToLiveMillis");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link Caching}.
     */
    public static class Builder {
        public Long timeToLiveMillis;

        @Nonnull
        public Caching build() {
            return new Caching(this);
        }
    }
}
