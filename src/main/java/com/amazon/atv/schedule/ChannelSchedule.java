/*
 * Holds a channel's id, its name and its list of schedule entries, each as a Guava Optional. A
 * field is absent when the JSON left it out, set it to null or failed to parse it. The Parser
 * fills a mutable Builder from either a JsonNode tree or a streaming JsonParser; it hands strings
 * to the shared string parser and the list to a ListParser wrapping ChannelScheduleEntry.Parser.
 * Both paths report per-field contract failures to the ServiceTypesProxy singleton and keep going,
 * and build then wraps each builder field.
 */
package com.amazon.atv.schedule;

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
 * A live channel and its schedule.
 */
public class ChannelSchedule {
    /**
     * Optional.fromNullable in the constructor turns a null builder field into Optional.absent(),
     * so these fields are never null themselves.
     */
    public final Optional<String> channelID;
    public final Optional<String> channelName;
    public final Optional<ImmutableList<ChannelScheduleEntry>> scheduled;

    private ChannelSchedule(@Nonnull final Builder builder) {
        channelID = Optional.fromNullable(builder.channelID);
        channelName = Optional.fromNullable(builder.channelName);
        scheduled = Optional.fromNullable(builder.scheduled);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChannelSchedule)) {
            return false;
        }
        final ChannelSchedule other = (ChannelSchedule) obj;
        // Compares the Optionals, so an absent field matches only another absent field; channelID
        // absent and Optional.of("c1") are unequal.
        return Objects.equal(channelID, other.channelID)
            && Objects.equal(channelName, other.channelName)
            && Objects.equal(scheduled, other.scheduled);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal schedules share a hash code.
        return Objects.hashCode(channelID, channelName, scheduled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("channelID", channelID)
            .add("channelName", channelName)
            .add("scheduled", scheduled)
            .toString();
    }

    /**
     * JSON parser for {@link ChannelSchedule}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<ChannelSchedule> {
        private final SimpleParsers.StringParser mchannelIDParser;
        private final SimpleParsers.StringParser mchannelNameParser;
        private final ListParser<ChannelScheduleEntry> mscheduledParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mchannelIDParser = SimpleParsers.StringParser.INSTANCE;
            mchannelNameParser = SimpleParsers.StringParser.INSTANCE;
            // A single ChannelScheduleEntry.Parser built from the same mapper is wrapped once
            // here, not on each parse call.
            mscheduledParser = ListParser.newParser(new ChannelScheduleEntry.Parser(mapper));
        }

        @Override
        @Nonnull
        public ChannelSchedule parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ChannelSchedule:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ChannelSchedule parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ChannelSchedule:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private ChannelSchedule parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ChannelSchedule");
            final Builder builder = new Builder();
            // Names are walked in the node's order; names other than the three cases fall to
            // default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "channelID":
                            // A JSON null skips the sub-parser and leaves the field null, which
                            // becomes absent on build. For example,
                            // {"channelID":"c1","channelName":null} gives channelID
                            // Optional.of("c1") and an absent channelName.
                            builder.channelID = value.isNull() ? null : mchannelIDParser.parse(value);
                            break;
                        case "channelName":
                            builder.channelName = value.isNull() ? null : mchannelNameParser.parse(value);
                            break;
                        case "scheduled":
                            builder.scheduled = value.isNull() ? null : mscheduledParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so the bad field stays as it was and
                    // the loop moves to the next name. An IOException from a sub-parser still ends
                    // the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ChannelSchedule so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private ChannelSchedule parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Each pass reads one token and passes over any that is not a FIELD_NAME. The loop
            // stops once the validator says the token is no longer inside this object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value so that the null test and the sub-parser both start at the
                // value token. After the sub-parser returns, the loop's nextToken goes on to the
                // next name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "channelID":
                            builder.channelID = isNull ? null : mchannelIDParser.parse(parser);
                            break;
                        case "channelName":
                            builder.channelName = isNull ? null : mchannelNameParser.parse(parser);
                            break;
                        case "scheduled":
                            builder.scheduled = isNull ? null : mscheduledParser.parse(parser);
                            break;
                        default:
                            // An unknown member can be an object or an array. skipChildren passes
                            // over its whole body so its inner names are not read as members of
                            // this schedule.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the parser still sits on a START_OBJECT or START_ARRAY of the bad value,
                    // the rest of that value is skipped here; on a scalar token this does nothing.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ChannelSchedule so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ChannelSchedule}.
     */
    public static class Builder {
        /**
         * Public and mutable so the parser can assign directly. In streamed input a repeated name
         * overwrites the earlier value, and a field left null becomes absent when built.
         */
        public String channelID;
        public String channelName;
        public ImmutableList<ChannelScheduleEntry> scheduled;

        @Nonnull
        public ChannelSchedule build() {
            return new ChannelSchedule(this);
        }
    }
}
