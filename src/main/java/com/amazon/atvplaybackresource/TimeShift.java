/*
 * Holds an immutable snapshot of three optional time-shift controls, pause, forward and backward,
 * and reads it from JSON. Parser has two paths: a walk over a Jackson JsonNode tree and a walk
 * over a streaming JsonParser. Both fill a mutable Builder field by field and finish with build(),
 * which wraps each field in an Optional. Each named field goes to its own TimeShiftControl.Parser.
 * A JSON null leaves the field unset, and a JsonContractException from one field is reported
 * through ServiceTypesProxy while the rest of the object is still read; unrecognized names are
 * ignored.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * The time shifting a live title allows.
 */
public class TimeShift {
    /**
     * Absent when the JSON lacked the field, gave null, or its value failed to parse; forward and
     * backward follow the same rule.
     */
    public final Optional<TimeShiftControl> pause;
    public final Optional<TimeShiftControl> forward;
    public final Optional<TimeShiftControl> backward;

    private TimeShift(@Nonnull final Builder builder) {
        // fromNullable turns each unset Builder field into Optional.absent(), so these fields are
        // never null themselves.
        pause = Optional.fromNullable(builder.pause);
        forward = Optional.fromNullable(builder.forward);
        backward = Optional.fromNullable(builder.backward);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimeShift)) {
            return false;
        }
        final TimeShift other = (TimeShift) obj;
        // Optional equality means two absent fields match, and two present ones match only when
        // their TimeShiftControl values are equal.
        return Objects.equal(pause, other.pause)
            && Objects.equal(forward, other.forward)
            && Objects.equal(backward, other.backward);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, so equal objects get equal hash codes.
        return Objects.hashCode(pause, forward, backward);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pause", pause)
            .add("forward", forward)
            .add("backward", backward)
            .toString();
    }

    /**
     * JSON parser for {@link TimeShift}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TimeShift> {
        private final TimeShiftControl.Parser mpauseParser;
        private final TimeShiftControl.Parser mforwardParser;
        private final TimeShiftControl.Parser mbackwardParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Each field gets its own control parser; all three are built from the same mapper and
            // read the same TimeShiftControl shape.
            mpauseParser = new TimeShiftControl.Parser(mapper);
            mforwardParser = new TimeShiftControl.Parser(mapper);
            mbackwardParser = new TimeShiftControl.Parser(mapper);
        }

        @Override
        @Nonnull
        public TimeShift parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally so it closes even when parseInternal throws; the
            // ParseTree label tells tree parsing apart from the streaming Parse label below.
            final Object trace = proxy.beginTrace("TimeShift:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TimeShift parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TimeShift:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TimeShift parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // This object check sits outside the per-field try, so a failure here leaves parse
            // instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "TimeShift");
            final Builder builder = new Builder();
            // Fields are read in document order; if a name repeats, the later value overwrites the
            // earlier one in the builder.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "pause":
                            // A JSON null sets the field to null, which build() turns into absent;
                            // any other value goes to the control parser, whose
                            // JsonContractException is caught below.
                            builder.pause = value.isNull() ? null : mpauseParser.parse(value);
                            break;
                        case "forward":
                            builder.forward = value.isNull() ? null : mforwardParser.parse(value);
                            break;
                        case "backward":
                            builder.backward = value.isNull() ? null : mbackwardParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After reporting, the failed field keeps whatever the builder already held,
                    // null unless an earlier duplicate set it; e.g. a valid pause plus a forward
                    // that fails to parse still yields a TimeShift with pause present and forward
                    // absent.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TimeShift so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TimeShift parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on this object's START_OBJECT; the caller, not this
            // method, moves it there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // One token per pass; the loop stops on the first token isInsideObject rejects, and
            // the parser is left on that token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the field's value before the switch, so every branch starts on the
                // value token; a null is a single token and needs no skipping.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "pause":
                            builder.pause = isNull ? null : mpauseParser.parse(parser);
                            break;
                        case "forward":
                            builder.forward = isNull ? null : mforwardParser.parse(parser);
                            break;
                        case "backward":
                            builder.backward = isNull ? null : mbackwardParser.parse(parser);
                            break;
                        default:
                            // skipChildren jumps over an unknown object or array value so the next
                            // nextToken lands on the following field name; for a scalar value it
                            // does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren moves past the value only while the parser still sits on its
                    // opening object or array token; the failure is then reported and the loop
                    // carries on with the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TimeShift so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TimeShift}.
     */
    public static class Builder {
        /**
         * Public, mutable fields that the parser fills directly; build() may be called again after
         * changes, and each call gives a new TimeShift.
         */
        public TimeShiftControl pause;
        public TimeShiftControl forward;
        public TimeShiftControl backward;

        @Nonnull
        public TimeShift build() {
            return new TimeShift(this);
        }
    }
}
