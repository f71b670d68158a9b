/*
 * Holds one optional enabled flag for a single time-shift control and reads it from JSON. Its
 * Parser offers a JsonNode tree walk and a streaming JsonParser walk; each fills a Builder and
 * calls build(). The enabled value is read by the shared SimpleParsers.BooleanParser instance. A
 * JSON null leaves it unset, a JsonContractException is reported through ServiceTypesProxy with
 * the object still returned, and every other field name is ignored.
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
 * Whether one kind of time shifting (pause, forward or backward) is enabled.
 */
public class TimeShiftControl {
    /**
     * Absent when enabled was missing, null or failed to parse, so callers must tell an absent
     * flag apart from false.
     */
    public final Optional<Boolean> enabled;

    private TimeShiftControl(@Nonnull final Builder builder) {
        // fromNullable maps an unset Builder value to absent.
        enabled = Optional.fromNullable(builder.enabled);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimeShiftControl)) {
            return false;
        }
        final TimeShiftControl other = (TimeShiftControl) obj;
        // Compares Optionals: absent equals absent, and present values compare by Boolean.equals,
        // so true and false differ.
        return Objects.equal(enabled, other.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("enabled", enabled)
            .toString();
    }

    /**
     * JSON parser for {@link TimeShiftControl}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TimeShiftControl> {
        private final SimpleParsers.BooleanParser menabledParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The BooleanParser is the shared INSTANCE, so this parser holds no per-instance
            // parsing state of its own; the mapper goes only to the base class.
            menabledParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Override
        @Nonnull
        public TimeShiftControl parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace closes even when parsing throws.
            final Object trace = proxy.beginTrace("TimeShiftControl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TimeShiftControl parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TimeShiftControl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TimeShiftControl parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The object check is outside the per-field try, so its failure propagates out of
            // parse.
            JsonParsingUtils.throwIfNotObject(node, "TimeShiftControl");
            final Builder builder = new Builder();
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "enabled":
                            // Example: a value of true sets TRUE, a JSON null sets null and
                            // build() then gives absent, and a value BooleanParser rejects lands
                            // in the catch below.
                            builder.enabled = value.isNull() ? null : menabledParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After reporting, enabled keeps its previous builder value, which is null
                    // unless an earlier duplicate enabled field set it.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TimeShiftControl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TimeShiftControl parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The caller must have moved the parser onto this object's START_OBJECT first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value token so BooleanParser and skipChildren both start from the
                // value.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "enabled":
                            builder.enabled = isNull ? null : menabledParser.parse(parser);
                            break;
                        default:
                            // Jumps over an unknown object or array value so the loop resumes at
                            // the next field name; does nothing for a scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // skipChildren only skips when the parser still sits on an opening object or
                    // array token; parsing then continues with the next field.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TimeShiftControl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TimeShiftControl}.
     */
    public static class Builder {
        /**
         * Left null unless parsing or the caller sets it; build() turns null into absent.
         */
        public Boolean enabled;

        @Nonnull
        public TimeShiftControl build() {
            return new TimeShiftControl(this);
        }
    }
}
