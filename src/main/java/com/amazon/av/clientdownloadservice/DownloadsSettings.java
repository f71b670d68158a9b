/*
 * Carries three optional download preferences, two flags and a count, and converts them between
 * JSON and objects in both directions. Parsing enters through a traced parse overload, which hands
 * a JsonNode tree or a streaming JsonParser to the matching parseInternal. That method fills a
 * Builder and builds an object whose null fields become absent Optionals. The Generator goes the
 * other way and writes only the fields that are present. As a result, both a missing key and a
 * JSON null read by the parser come back out as a missing key.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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
 * The user's automatic download settings, sent with a sync.
 */
public class DownloadsSettings {
    /**
     * Each is absent when its key was missing, held JSON null or failed to parse.
     */
    public final Optional<Boolean> autoDownloads;
    public final Optional<Integer> autoDownloadsCount;
    public final Optional<Boolean> deleteWatchedDownloads;

    private DownloadsSettings(@Nonnull final Builder builder) {
        autoDownloads = Optional.fromNullable(builder.autoDownloads);
        autoDownloadsCount = Optional.fromNullable(builder.autoDownloadsCount);
        deleteWatchedDownloads = Optional.fromNullable(builder.deleteWatchedDownloads);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DownloadsSettings)) {
            return false;
        }
        final DownloadsSettings other = (DownloadsSettings) obj;
        // Settings are equal when all three fields match, and two absent fields count as a match.
        return Objects.equal(autoDownloads, other.autoDownloads)
            && Objects.equal(autoDownloadsCount, other.autoDownloadsCount)
            && Objects.equal(deleteWatchedDownloads, other.deleteWatchedDownloads);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(autoDownloads, autoDownloadsCount, deleteWatchedDownloads);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("autoDownloads", autoDownloads)
            .add("autoDownloadsCount", autoDownloadsCount)
            .add("deleteWatchedDownloads", deleteWatchedDownloads)
            .toString();
    }

    /**
     * JSON parser for {@link DownloadsSettings}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<DownloadsSettings> {
        /**
         * The shared INSTANCE parsers are assigned once in the constructor and reused for every
         * object this parser reads.
         */
        private final SimpleParsers.BooleanParser mautoDownloadsParser;
        private final SimpleParsers.IntegerParser mautoDownloadsCountParser;
        private final SimpleParsers.BooleanParser mdeleteWatchedDownloadsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mautoDownloadsParser = SimpleParsers.BooleanParser.INSTANCE;
            mautoDownloadsCountParser = SimpleParsers.IntegerParser.INSTANCE;
            mdeleteWatchedDownloadsParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Override
        @Nonnull
        public DownloadsSettings parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("DownloadsSettings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public DownloadsSettings parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("DownloadsSettings:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private DownloadsSettings parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DownloadsSettings");
            final Builder builder = new Builder();
            // Keys other than the three known ones fall to default and are ignored, and a JsonNode
            // object holds each key only once.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "autoDownloads":
                            builder.autoDownloads = value.isNull() ? null : mautoDownloadsParser.parse(value);
                            break;
                        case "autoDownloadsCount":
                            // JSON null bypasses the integer parser. For example,
                            // {"autoDownloadsCount": null} leaves the count absent, and the
                            // Generator then omits the key.
                            builder.autoDownloadsCount = value.isNull() ? null : mautoDownloadsCountParser.parse(value);
                            break;
                        case "deleteWatchedDownloads":
                            builder.deleteWatchedDownloads = value.isNull() ? null : mdeleteWatchedDownloadsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and the loop goes on, so the failed field stays
                    // absent while the other fields are still set.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing DownloadsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private DownloadsSettings parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the parser must sit on the object's START_OBJECT. The loop then reads
            // until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // This advances onto the value token, so the field parsers start on the value
                // itself, and a null value is seen without calling them.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "autoDownloads":
                            builder.autoDownloads = isNull ? null : mautoDownloadsParser.parse(parser);
                            break;
                        case "autoDownloadsCount":
                            builder.autoDownloadsCount = isNull ? null : mautoDownloadsCountParser.parse(parser);
                            break;
                        case "deleteWatchedDownloads":
                            builder.deleteWatchedDownloads = isNull ? null : mdeleteWatchedDownloadsParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown field's nested object or array keeps its inner
                            // field names from being taken as this object's fields. On a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing DownloadsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Writes a {@link DownloadsSettings} as JSON; absent fields are left out.
     */
    public static class Generator implements JacksonJsonGenerator<DownloadsSettings> {
        @Override
        public void generate(@Nonnull final DownloadsSettings value, @Nonnull final JsonGenerator generator) throws IOException {
            // Fields are written in a fixed order, whatever order they were parsed in. With every
            // field absent, the output is an empty object {}.
            generator.writeStartObject();
            if (value.autoDownloads.isPresent()) {
                generator.writeFieldName("autoDownloads");
                // For example, with autoDownloads true, a count of 5 and deleteWatchedDownloads
                // absent, the output is {"autoDownloads":true,"autoDownloadsCount":5}.
                generator.writeBoolean(value.autoDownloads.get());
            }
            if (value.autoDownloadsCount.isPresent()) {
                generator.writeFieldName("autoDownloadsCount");
                // The Integer unboxes to an int, so writeNumber emits a plain JSON integer.
                generator.writeNumber(value.autoDownloadsCount.get());
            }
            if (value.deleteWatchedDownloads.isPresent()) {
                generator.writeFieldName("deleteWatchedDownloads");
                generator.writeBoolean(value.deleteWatchedDownloads.get());
            }
            generator.writeEndObject();
        }
    }

    /**
     * Builder class to help create a {@link DownloadsSettings}.
     */
    public static class Builder {
        /**
         * These are public and mutable so the parser, or a caller preparing settings for the
         * Generator, can set them directly; null means absent.
         */
        public Boolean autoDownloads;
        public Integer autoDownloadsCount;
        public Boolean deleteWatchedDownloads;

        @Nonnull
        public DownloadsSettings build() {
            return new DownloadsSettings(this);
        }
    }
}
