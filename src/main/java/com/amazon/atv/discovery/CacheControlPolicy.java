/*
 * Holds a discovery cache policy as an immutable value and builds it from JSON. The Parser reads
 * either a parsed JsonNode tree or a streaming JsonParser. It fills a mutable Builder field by
 * field, checks that type and ttl were set, then hands the Builder to the private constructor,
 * which wraps refreshEvents in Optional. Both parse entry points open a trace on the
 * ServiceTypesProxy singleton and close it in a finally block, so the trace ends even when parsing
 * throws. Each refresh event is parsed by CacheRefreshEvent.Parser through a ListParser built on
 * the same ObjectMapper.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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
 * How long a discovery response may be cached and which events refresh it.
 */
public class CacheControlPolicy {
    @Nonnull
    public final String type;
    /**
     * Absent when the JSON field is missing, is null, or failed to parse and was reported.
     */
    public final Optional<ImmutableList<CacheRefreshEvent>> refreshEvents;
    @Nonnull
    public final TimeToLive ttl;
    /**
     * A primitive, so a missing, null or unparseable version leaves the Builder default of 0
     * rather than failing the object.
     */
    public final int version;

    private CacheControlPolicy(@Nonnull final Builder builder) {
        type = builder.type;
        refreshEvents = Optional.fromNullable(builder.refreshEvents);
        ttl = builder.ttl;
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheControlPolicy)) {
            return false;
        }
        final CacheControlPolicy other = (CacheControlPolicy) obj;
        // version is boxed for Objects.equal, which compares it by value; refreshEvents compares
        // as an Optional, so two absent lists are equal.
        return Objects.equal(type, other.type)
            && Objects.equal(refreshEvents, other.refreshEvents)
            && Objects.equal(ttl, other.ttl)
            && Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal policies get equal hashes.
        return Objects.hashCode(type, refreshEvents, ttl, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("refreshEvents", refreshEvents)
            .add("ttl", ttl)
            .add("version", version)
            .toString();
    }

    /**
     * JSON parser for {@link CacheControlPolicy}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<CacheControlPolicy> {
        private final SimpleParsers.StringParser mtypeParser;
        /**
         * Wraps an element parser so each entry of the refreshEvents array is read as a
         * CacheRefreshEvent.
         */
        private final ListParser<CacheRefreshEvent> mrefreshEventsParser;
        private final TimeToLive.Parser mttlParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtypeParser = SimpleParsers.StringParser.INSTANCE;
            mrefreshEventsParser = ListParser.newParser(new CacheRefreshEvent.Parser(mapper));
            mttlParser = new TimeToLive.Parser(mapper);
        }

        @Override
        @Nonnull
        public CacheControlPolicy parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block below whether parseInternal returns or
            // throws.
            final Object trace = proxy.beginTrace("CacheControlPolicy:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public CacheControlPolicy parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CacheControlPolicy:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private CacheControlPolicy parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CacheControlPolicy");
            final Builder builder = new Builder();
            // A field that appears twice is seen once here, because the tree has already kept only
            // one value per name.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "type":
                            // A JSON null clears the field instead of calling the sub-parser, so a
                            // null type reaches the required check after the loop and fails there.
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "refreshEvents":
                            builder.refreshEvents = value.isNull() ? null : mrefreshEventsParser.parse(value);
                            break;
                        case "ttl":
                            builder.ttl = value.isNull() ? null : mttlParser.parse(value);
                            break;
                        case "version":
                            // A null cannot be stored in the int field, so it becomes a contract
                            // error; the catch below reports it and parsing goes on. For example
                            // {"type":"t","ttl":<valid>,"version":null} still builds a policy with
                            // version 0.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the loop, so a required field may appear anywhere in the object; a field
            // whose value failed to parse counts as missing here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.ttl, this, "ttl");
            return builder.build();
        }

        @Nonnull
        private CacheControlPolicy parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Walks tokens until the object ends; a field seen twice in the stream is assigned
            // twice, and the later value wins.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Value tokens left over by a sub-parser are passed over here; only field names
                // start a new assignment.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token, so each sub-parser starts positioned on the value it
                // must read.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "type":
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "refreshEvents":
                            builder.refreshEvents = isNull ? null : mrefreshEventsParser.parse(parser);
                            break;
                        case "ttl":
                            builder.ttl = isNull ? null : mttlParser.parse(parser);
                            break;
                        case "version":
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // Steps over an unknown field's nested object or array, so the next
                            // token read is the following field name rather than something inside
                            // the unknown value; for a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required checks as the tree path, so both input forms accept and reject the
            // same objects.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.ttl, this, "ttl");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link CacheControlPolicy}.
     */
    public static class Builder {
        /**
         * Builder fields start null, with version 0, and are written directly by the Parser; build
         * may be called with any of them unset.
         */
        public String type;
        public ImmutableList<CacheRefreshEvent> refreshEvents;
        public TimeToLive ttl;
        public int version;

        @Nonnull
        public CacheControlPolicy build() {
            return new CacheControlPolicy(this);
        }
    }
}
