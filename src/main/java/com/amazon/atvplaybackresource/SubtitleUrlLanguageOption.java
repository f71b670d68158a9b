/*
 * Describes one subtitle option for a title: its display name, language code, file URL, type,
 * subtype, format, track group id and timed-text track id, all strings. Parser reads these from
 * either a JsonNode tree or a streaming JsonParser into a mutable Builder. Builder.build then
 * passes the builder to the private constructor, which wraps each value in Optional. A missing
 * key, a JSON null or a value that fails to parse leaves that field absent while the others are
 * still filled. Each public parse runs inside a named ServiceTypesProxy trace that is closed in a
 * finally block.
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
 * A subtitle (or forced narrative) track offered for a title, with the URL of its file.
 */
public class SubtitleUrlLanguageOption {
    /**
     * None of these eight fields is ever null; a value not supplied by the JSON is
     * Optional.absent().
     */
    public final Optional<String> displayName;
    public final Optional<String> languageCode;
    public final Optional<String> url;
    public final Optional<String> type;
    public final Optional<String> subtype;
    public final Optional<String> format;
    public final Optional<String> trackGroupId;
    public final Optional<String> timedTextTrackId;

    /**
     * Optional.fromNullable maps each null builder string to absent. For example, a builder
     * holding only languageCode "en-US" and url gives present values for those two fields and
     * absent for the other six.
     */
    private SubtitleUrlLanguageOption(@Nonnull final Builder builder) {
        displayName = Optional.fromNullable(builder.displayName);
        languageCode = Optional.fromNullable(builder.languageCode);
        url = Optional.fromNullable(builder.url);
        type = Optional.fromNullable(builder.type);
        subtype = Optional.fromNullable(builder.subtype);
        format = Optional.fromNullable(builder.format);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubtitleUrlLanguageOption)) {
            return false;
        }
        final SubtitleUrlLanguageOption other = (SubtitleUrlLanguageOption) obj;
        // All eight Optionals are compared by value, so two options differing only in, say,
        // timedTextTrackId are not equal.
        return Objects.equal(displayName, other.displayName)
            && Objects.equal(languageCode, other.languageCode)
            && Objects.equal(url, other.url)
            && Objects.equal(type, other.type)
            && Objects.equal(subtype, other.subtype)
            && Objects.equal(format, other.format)
            && Objects.equal(trackGroupId, other.trackGroupId)
            && Objects.equal(timedTextTrackId, other.timedTextTrackId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal options hash alike.
        return Objects.hashCode(displayName, languageCode, url, type, subtype, format, trackGroupId, timedTextTrackId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("displayName", displayName)
            .add("languageCode", languageCode)
            .add("url", url)
            .add("type", type)
            .add("subtype", subtype)
            .add("format", format)
            .add("trackGroupId", trackGroupId)
            .add("timedTextTrackId", timedTextTrackId)
            .toString();
    }

    /**
     * JSON parser for {@link SubtitleUrlLanguageOption}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitleUrlLanguageOption> {
        /**
         * All eight fields use the shared StringParser.INSTANCE; keeping one field per key lets a
         * key change its parser without touching the others.
         */
        private final SimpleParsers.StringParser mdisplayNameParser;
        private final SimpleParsers.StringParser mlanguageCodeParser;
        private final SimpleParsers.StringParser murlParser;
        private final SimpleParsers.StringParser mtypeParser;
        private final SimpleParsers.StringParser msubtypeParser;
        private final SimpleParsers.StringParser mformatParser;
        private final SimpleParsers.StringParser mtrackGroupIdParser;
        private final SimpleParsers.StringParser mtimedTextTrackIdParser;

        /**
         * The mapper is only handed to the base class; none of the string parsers need it.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mdisplayNameParser = SimpleParsers.StringParser.INSTANCE;
            mlanguageCodeParser = SimpleParsers.StringParser.INSTANCE;
            murlParser = SimpleParsers.StringParser.INSTANCE;
            mtypeParser = SimpleParsers.StringParser.INSTANCE;
            msubtypeParser = SimpleParsers.StringParser.INSTANCE;
            mformatParser = SimpleParsers.StringParser.INSTANCE;
            mtrackGroupIdParser = SimpleParsers.StringParser.INSTANCE;
            mtimedTextTrackIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public SubtitleUrlLanguageOption parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A trace is opened per call and always ended in finally, even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SubtitleUrlLanguageOption:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public SubtitleUrlLanguageOption parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SubtitleUrlLanguageOption:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private SubtitleUrlLanguageOption parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node fails the whole parse here, before the builder is created.
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrlLanguageOption");
            final Builder builder = new Builder();
            // Visits each member name once; names not listed in the switch fall to the default
            // branch and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "displayName":
                            // A JSON null is kept as null in the builder and becomes absent,
                            // rather than going to the string parser.
                            builder.displayName = value.isNull() ? null : mdisplayNameParser.parse(value);
                            break;
                        case "languageCode":
                            builder.languageCode = value.isNull() ? null : mlanguageCodeParser.parse(value);
                            break;
                        case "url":
                            builder.url = value.isNull() ? null : murlParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "subtype":
                            builder.subtype = value.isNull() ? null : msubtypeParser.parse(value);
                            break;
                        case "format":
                            builder.format = value.isNull() ? null : mformatParser.parse(value);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = value.isNull() ? null : mtrackGroupIdParser.parse(value);
                            break;
                        case "timedTextTrackId":
                            builder.timedTextTrackId = value.isNull() ? null : mtimedTextTrackIdParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The field that failed is reported and left null, and the remaining names are
                    // still parsed. For example, {"url": 5, "languageCode": "fr"} still yields
                    // languageCode present if the string parser rejects the number.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        private SubtitleUrlLanguageOption parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the parser sits on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // The loop stops once JsonValidator.isInsideObject rejects a token. After each value
            // is parsed the stream sits on that value's last token, so the next token is a name or
            // the end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only FIELD_NAME tokens begin a field; any other token is stepped past.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // This nextToken advances from the name onto its value, which is where each field
                // parser starts reading. A null value sets nothing but null.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "displayName":
                            // A repeated key overwrites the earlier one, so the last occurrence in
                            // the stream wins.
                            builder.displayName = isNull ? null : mdisplayNameParser.parse(parser);
                            break;
                        case "languageCode":
                            builder.languageCode = isNull ? null : mlanguageCodeParser.parse(parser);
                            break;
                        case "url":
                            builder.url = isNull ? null : murlParser.parse(parser);
                            break;
                        case "type":
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "subtype":
                            builder.subtype = isNull ? null : msubtypeParser.parse(parser);
                            break;
                        case "format":
                            builder.format = isNull ? null : mformatParser.parse(parser);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = isNull ? null : mtrackGroupIdParser.parse(parser);
                            break;
                        case "timedTextTrackId":
                            builder.timedTextTrackId = isNull ? null : mtimedTextTrackIdParser.parse(parser);
                            break;
                        default:
                            // skipChildren passes over an unknown nested object or array, so its
                            // inner names are not mistaken for this object's fields; for scalar
                            // values it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips the rest of the value if the stream is still on its opening bracket,
                    // so a bad nested value cannot shift the loop onto its inner tokens.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Keys that never appeared remain null in the builder and come out as absent.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link SubtitleUrlLanguageOption}.
     */
    public static class Builder {
        /**
         * Public mutable fields that the parser assigns directly; any left null turn into
         * Optional.absent() when built.
         */
        public String displayName;
        public String languageCode;
        public String url;
        public String type;
        public String subtype;
        public String format;
        public String trackGroupId;
        public String timedTextTrackId;

        @Nonnull
        public SubtitleUrlLanguageOption build() {
            return new SubtitleUrlLanguageOption(this);
        }
    }
}
