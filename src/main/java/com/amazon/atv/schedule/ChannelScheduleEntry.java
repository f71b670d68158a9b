/*
 * Holds one schedule entry: a title id, a full title object and a schedule time, each as a Guava
 * Optional that is absent when the JSON omitted the field, gave null or failed to parse it. The
 * Parser reads a JsonNode tree or a streaming JsonParser into a mutable Builder. It sends strings
 * to the shared string parser and nested objects to Title.Parser and ScheduleTime.Parser. A
 * contract failure in one field is reported to the ServiceTypesProxy singleton and that field is
 * left unset, while the other fields are still parsed. build wraps each field.
 */
package com.amazon.atv.schedule;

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
 * A program of a channel's schedule.
 */
public class ChannelScheduleEntry {
    public final Optional<String> titleId;
    /**
     * titleId and title are parsed from separate members, and nothing checks that they refer to
     * the same title.
     */
    public final Optional<com.amazon.atv.title.Title> title;
    public final Optional<ScheduleTime> time;

    /**
     * A null builder field becomes Optional.absent() here, so readers test isPresent instead of
     * null.
     */
    private ChannelScheduleEntry(@Nonnull final Builder builder) {
        titleId = Optional.fromNullable(builder.titleId);
        title = Optional.fromNullable(builder.title);
        time = Optional.fromNullable(builder.time);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChannelScheduleEntry)) {
            return false;
        }
        final ChannelScheduleEntry other = (ChannelScheduleEntry) obj;
        // Field-by-field comparison of the Optionals: two entries are equal only when each of
        // titleId, title and time is absent in both or holds equal values in both.
        return Objects.equal(titleId, other.titleId)
            && Objects.equal(title, other.title)
            && Objects.equal(time, other.time);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries always hash alike.
        return Objects.hashCode(titleId, title, time);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("titleId", titleId)
            .add("title", title)
            .add("time", time)
            .toString();
    }

    /**
     * JSON parser for {@link ChannelScheduleEntry}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ChannelScheduleEntry> {
        private final SimpleParsers.StringParser mtitleIdParser;
        private final com.amazon.atv.title.Title.Parser mtitleParser;
        private final ScheduleTime.Parser mtimeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtitleIdParser = SimpleParsers.StringParser.INSTANCE;
            // The nested parsers are created once per entry parser and share its mapper, so
            // repeated parse calls reuse them.
            mtitleParser = new com.amazon.atv.title.Title.Parser(mapper);
            mtimeParser = new ScheduleTime.Parser(mapper);
        }

        @Override
        @Nonnull
        public ChannelScheduleEntry parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace handle is closed in the finally block, so it ends even when a field parser
            // throws an IOException out of parseInternal.
            final Object trace = proxy.beginTrace("ChannelScheduleEntry:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ChannelScheduleEntry parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ChannelScheduleEntry:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ChannelScheduleEntry parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ChannelScheduleEntry");
            final Builder builder = new Builder();
            // Visits each member name of the node. Unknown names reach default and are dropped, so
            // extra members never cause a failure.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "titleId":
                            // A JSON null bypasses the sub-parser and stores null, which the
                            // constructor turns into absent. For example,
                            // {"titleId":"t1","time":null} gives titleId Optional.of("t1") and
                            // absent title and time.
                            builder.titleId = value.isNull() ? null : mtitleIdParser.parse(value);
                            break;
                        case "title":
                            builder.title = value.isNull() ? null : mtitleParser.parse(value);
                            break;
                        case "time":
                            builder.time = value.isNull() ? null : mtimeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The exception is reported and the loop continues, so one malformed member,
                    // for example a bad "time", leaves only that field absent. Other exception
                    // types are not caught and propagate.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private ChannelScheduleEntry parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Reads one token per pass, ignores tokens other than FIELD_NAME, and stops when the
            // validator reports that the token has left this object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value token before the switch, so each sub-parser starts on the
                // value it must read.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "titleId":
                            builder.titleId = isNull ? null : mtitleIdParser.parse(parser);
                            break;
                        case "title":
                            builder.title = isNull ? null : mtitleParser.parse(parser);
                            break;
                        case "time":
                            builder.time = isNull ? null : mtimeParser.parse(parser);
                            break;
                        default:
                            // Skips the full body of an unknown object or array value so that its
                            // nested names are not treated as members of this entry.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // When the failed value's start token is still current, the rest of that value
                    // is passed over so the loop resumes at the next member; on a scalar value it
                    // has no effect.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ChannelScheduleEntry}.
     */
    public static class Builder {
        /**
         * Fields are assigned directly by the parser. A later duplicate name in streamed input
         * replaces an earlier value, and any field still null becomes absent after build.
         */
        public String titleId;
        public com.amazon.atv.title.Title title;
        public ScheduleTime time;

        @Nonnull
        public ChannelScheduleEntry build() {
            return new ChannelScheduleEntry(this);
        }
    }
}
