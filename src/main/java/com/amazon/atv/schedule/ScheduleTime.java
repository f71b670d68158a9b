/*
 * Models when a program airs, as an optional start time, end time and time zone, and parses that
 * from JSON. Both parsing paths, one over a tree node and one over a streaming Jackson parser,
 * fill a mutable Builder field by field and then call build(). build() turns each null into an
 * absent Optional. Fields are matched by exact name and unknown names are ignored. A value whose
 * parser throws JsonContractException is reported through ServiceTypesProxy and left unset while
 * parsing goes on. Each public parse runs inside a trace that is begun and then ended in a finally
 * block.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * When a program of a channel's schedule airs.
 */
public class ScheduleTime {
    /**
     * Absent whenever the builder field was null, whether the field was missing, was JSON null or
     * failed to parse; these cases can't be told apart afterwards.
     */
    public final Optional<Date> startTime;
    public final Optional<Date> endTime;
    public final Optional<TimeZone> timezone;

    /**
     * Private, so Builder.build() is the only way to create an instance; the builder's fields are
     * read once, at this moment.
     */
    private ScheduleTime(@Nonnull final Builder builder) {
        startTime = Optional.fromNullable(builder.startTime);
        endTime = Optional.fromNullable(builder.endTime);
        timezone = Optional.fromNullable(builder.timezone);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Uses instanceof rather than an exact class check, so any ScheduleTime with equal
        // Optionals matches; two empty objects are equal.
        if (!(obj instanceof ScheduleTime)) {
            return false;
        }
        final ScheduleTime other = (ScheduleTime) obj;
        return Objects.equal(startTime, other.startTime)
            && Objects.equal(endTime, other.endTime)
            && Objects.equal(timezone, other.timezone);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(startTime, endTime, timezone);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("startTime", startTime)
            .add("endTime", endTime)
            .add("timezone", timezone)
            .toString();
    }

    /**
     * JSON parser for {@link ScheduleTime}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ScheduleTime> {
        /**
         * Both date fields use the same shared DateParser.INSTANCE; only the field they write to
         * differs.
         */
        private final SimpleParsers.DateParser mstartTimeParser;
        private final SimpleParsers.DateParser mendTimeParser;
        private final EnumParser<TimeZone> mtimezoneParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mstartTimeParser = SimpleParsers.DateParser.INSTANCE;
            mendTimeParser = SimpleParsers.DateParser.INSTANCE;
            // Maps a JSON value onto a TimeZone constant; an unmatched value surfaces as a failure
            // caught in the parse loops.
            mtimezoneParser = EnumParser.newParser(TimeZone.class);
        }

        @Override
        @Nonnull
        public ScheduleTime parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ScheduleTime:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                // Runs in finally so the trace is closed even when parsing throws IOException or
                // JsonContractException.
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ScheduleTime parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ScheduleTime:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ScheduleTime parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, so arrays or
            // scalars fail the whole call.
            JsonParsingUtils.throwIfNotObject(node, "ScheduleTime");
            final Builder builder = new Builder();
            // Walks the object's own field names. node.get on a name taken from fieldNames()
            // always finds a value node, so value is not Java null.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "startTime":
                            // isNull() tests for a JSON null node, which stores null in the
                            // builder instead of calling the date parser.
                            builder.startTime = value.isNull() ? null : mstartTimeParser.parse(value);
                            break;
                        case "endTime":
                            builder.endTime = value.isNull() ? null : mendTimeParser.parse(value);
                            break;
                        case "timezone":
                            builder.timezone = value.isNull() ? null : mtimezoneParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The exception is reported and swallowed, so the field stays at its previous
                    // builder value; an IOException is not caught and ends the parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ScheduleTime so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object {} gets here with nothing set and yields all three fields absent.
            return builder.build();
        }

        @Nonnull
        private ScheduleTime parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must leave the parser on the object's START_OBJECT token, not before it,
            // or this check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Loops while JsonValidator.isInsideObject accepts the token. Non-name tokens are
            // passed over, so each pass acts only at a field name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token before the switch, so each value parser starts on the
                // value and a JSON null is seen without being parsed.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "startTime":
                            // Plain assignment, so a repeated field name keeps the last value that
                            // parsed. A later value that fails leaves the earlier one in place.
                            builder.startTime = isNull ? null : mstartTimeParser.parse(parser);
                            break;
                        case "endTime":
                            builder.endTime = isNull ? null : mendTimeParser.parse(parser);
                            break;
                        case "timezone":
                            builder.timezone = isNull ? null : mtimezoneParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown name so the loop
                            // resumes at the next field; for a scalar this does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips whatever is left of a failed value that is an object or array, so the
                    // loop does not mistake its inner tokens for this object's fields.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ScheduleTime so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ScheduleTime}.
     */
    public static class Builder {
        /**
         * Public, mutable fields; null means absent once built. build() can be called repeatedly,
         * and each call makes a new ScheduleTime from the current values.
         */
        public Date startTime;
        public Date endTime;
        public TimeZone timezone;

        @Nonnull
        public ScheduleTime build() {
            return new ScheduleTime(this);
        }
    }
}
