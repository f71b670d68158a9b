/*
 * Reads a bookmark, made of a Long timecodeSec and a Date updateTime, from JSON into an immutable
 * TitleBookmark. Parser walks either a JsonNode tree or a streaming JsonParser, fills a Builder
 * field by field and logs any field that fails to parse. Neither field is required, so any JSON
 * object, even {}, yields a bookmark. Each missing, null or failed field becomes an absent
 * Optional.
 */
package com.amazon.atvbookmarking;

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
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * The customer's cloud bookmark of a title.
 */
public class TitleBookmark {
    /**
     * Absent when the JSON left out timecodeSec, set it to null, or held a value the Long parser
     * rejected.
     */
    public final Optional<Long> timecodeSec;
    public final Optional<Date> updateTime;

    private TitleBookmark(@Nonnull final Builder builder) {
        timecodeSec = Optional.fromNullable(builder.timecodeSec);
        updateTime = Optional.fromNullable(builder.updateTime);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleBookmark)) {
            return false;
        }
        final TitleBookmark other = (TitleBookmark) obj;
        // Compares the Optionals, so two bookmarks that both lack a field still count as equal on
        // that field.
        return Objects.equal(timecodeSec, other.timecodeSec)
            && Objects.equal(updateTime, other.updateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timecodeSec, updateTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("timecodeSec", timecodeSec)
            .add("updateTime", updateTime)
            .toString();
    }

    /**
     * JSON parser for {@link TitleBookmark}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TitleBookmark> {
        /**
         * Singleton parsers shared by every TitleBookmark.Parser; the constructor's mapper goes
         * only to the base class.
         */
        private final SimpleParsers.LongParser mtimecodeSecParser;
        private final SimpleParsers.DateParser mupdateTimeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtimecodeSecParser = SimpleParsers.LongParser.INSTANCE;
            mupdateTimeParser = SimpleParsers.DateParser.INSTANCE;
        }

        @Override
        @Nonnull
        public TitleBookmark parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleBookmark:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleBookmark parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleBookmark:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleBookmark parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TitleBookmark");
            final Builder builder = new Builder();
            // Unknown names hit the default branch and are dropped; no required-field check
            // follows this loop.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "timecodeSec":
                            // A JSON null leaves the field null, which the constructor turns into
                            // Optional.absent().
                            builder.timecodeSec = value.isNull() ? null : mtimecodeSecParser.parse(value);
                            break;
                        case "updateTime":
                            builder.updateTime = value.isNull() ? null : mupdateTimeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // With no required fields, a logged failure never fails the bookmark. For
                    // example, {"timecodeSec": 120, "updateTime": "bad"}, if the date parser
                    // rejects it, gives timecodeSec 120 and an absent updateTime.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private TitleBookmark parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Begins at the token after the opening brace; tokens other than field names are
            // passed over below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value so the parsers, or skipChildren, start from the value and
                // not from the name.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "timecodeSec":
                            builder.timecodeSec = isNull ? null : mtimecodeSecParser.parse(parser);
                            break;
                        case "updateTime":
                            // A repeated key is assigned again each time, so the last occurrence
                            // decides the field.
                            builder.updateTime = isNull ? null : mupdateTimeParser.parse(parser);
                            break;
                        default:
                            // Skips the whole nested value of an unknown field so its keys do not
                            // look like bookmark fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the parser still sits on the opening token of a failed object or array
                    // value, this moves past its end so the loop resumes at the next field; on a
                    // scalar it does nothing.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No field is checked before build(); a missing, null or failed field just stays null
            // here.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TitleBookmark}.
     */
    public static class Builder {
        public Long timecodeSec;
        public Date updateTime;

        @Nonnull
        public TitleBookmark build() {
            return new TitleBookmark(this);
        }
    }
}
