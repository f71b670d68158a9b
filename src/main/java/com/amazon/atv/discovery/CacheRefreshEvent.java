/*
 * Holds one refresh rule of a cache policy, an event type paired with an update policy, as an
 * immutable value, and builds it from JSON. The Parser fills a Builder from either a JsonNode tree
 * or a streaming JsonParser. It reads both fields with EnumParser instances for their enum types,
 * then requires both to be set before calling the private constructor. Each parse entry point
 * brackets its work with a trace on the ServiceTypesProxy singleton that is closed in a finally
 * block. CacheControlPolicy.Parser uses this parser for each element of its refreshEvents list.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * An event that refreshes a cached discovery response, and how the response may be served meanwhile.
 */
public class CacheRefreshEvent {
    @Nonnull
    public final EventType eventType;
    @Nonnull
    public final UpdatePolicyType updatePolicy;

    /**
     * Copies the Builder as is; the null checks live only in the Parser, so a hand-filled Builder
     * can still produce nulls here.
     */
    private CacheRefreshEvent(@Nonnull final Builder builder) {
        eventType = builder.eventType;
        updatePolicy = builder.updatePolicy;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheRefreshEvent)) {
            return false;
        }
        final CacheRefreshEvent other = (CacheRefreshEvent) obj;
        // Enum constants compare by identity through Objects.equal, which also treats two nulls as
        // equal for a hand-built instance.
        return Objects.equal(eventType, other.eventType)
            && Objects.equal(updatePolicy, other.updatePolicy);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(eventType, updatePolicy);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("eventType", eventType)
            .add("updatePolicy", updatePolicy)
            .toString();
    }

    /**
     * JSON parser for {@link CacheRefreshEvent}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CacheRefreshEvent> {
        private final EnumParser<EventType> meventTypeParser;
        private final EnumParser<UpdatePolicyType> mupdatePolicyParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Each EnumParser is bound to one enum class and is reused for every event this Parser
            // reads.
            meventTypeParser = EnumParser.newParser(EventType.class);
            mupdatePolicyParser = EnumParser.newParser(UpdatePolicyType.class);
        }

        @Override
        @Nonnull
        public CacheRefreshEvent parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in the finally block, so a parse failure still closes the trace.
            final Object trace = proxy.beginTrace("CacheRefreshEvent:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CacheRefreshEvent parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CacheRefreshEvent:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CacheRefreshEvent parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, so a JSON array or string fails
            // the whole event.
            JsonParsingUtils.throwIfNotObject(node, "CacheRefreshEvent");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "eventType":
                            // A JSON null leaves eventType unset, which the check after the loop
                            // then rejects, so null is never accepted for either field.
                            builder.eventType = value.isNull() ? null : meventTypeParser.parse(value);
                            break;
                        case "updatePolicy":
                            builder.updatePolicy = value.isNull() ? null : mupdatePolicyParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Both checks run after every field has been read, so field order does not matter. For
            // example {"eventType":<valid>} alone passes this check and then fails at the
            // updatePolicy check.
            JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            return builder.build();
        }

        @Nonnull
        private CacheRefreshEvent parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Loops until the object ends, skipping any token that is not a field name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Advances to the value before the switch, so the enum parsers start positioned on
                // the value token.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "eventType":
                            builder.eventType = isNull ? null : meventTypeParser.parse(parser);
                            break;
                        case "updatePolicy":
                            builder.updatePolicy = isNull ? null : mupdatePolicyParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field's whole nested value, so the loop resumes at
                            // the next field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Mirrors the tree path, so both input forms require the same two fields.
            JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link CacheRefreshEvent}.
     */
    public static class Builder {
        /**
         * Written directly by the Parser; build does not check them.
         */
        public EventType eventType;
        public UpdatePolicyType updatePolicy;

        @Nonnull
        public CacheRefreshEvent build() {
            return new CacheRefreshEvent(this);
        }
    }
}
