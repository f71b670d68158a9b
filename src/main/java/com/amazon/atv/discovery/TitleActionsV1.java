/*
 * Holds one version of a title's action data (a playable flag and two summary strings) as an
 * immutable value made from a mutable Builder. It reads that value from JSON either as a parsed
 * JsonNode tree or token by token from a streaming JsonParser. Both paths fill the same Builder
 * key by key, and a key whose value breaks the JSON contract is reported and skipped. Both then
 * require titleSummary before calling build. All fields are set once in the private constructor,
 * so equals and hashCode give the same answer for the object's whole life.
 */
package com.amazon.atv.discovery;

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
 * Version 1 of a title's actions: whether it can be played and the offer texts.
 */
public class TitleActionsV1 extends TitleActions {
    /**
     * False when the JSON had no isPlayable key or its null value was reported, because the
     * builder field is a primitive boolean that is never assigned in those cases.
     */
    public final boolean isPlayable;
    /**
     * Absent when the builder held null, which covers a missing key, an explicit JSON null and a
     * value whose parse failed and was reported.
     */
    public final Optional<String> playbackSummary;
    /**
     * Never null after a parse only because both parse paths check it before build; code that
     * fills a Builder directly must set titleSummary itself, since the constructor copies it
     * without a check.
     */
    @Nonnull
    public final String titleSummary;

    /**
     * The superclass takes its own fields from the same builder first; only playbackSummary is
     * wrapped, so a null there becomes Optional.absent() while the other two are copied as they
     * are.
     */
    private TitleActionsV1(@Nonnull final Builder builder) {
        super(builder);
        isPlayable = builder.isPlayable;
        playbackSummary = Optional.fromNullable(builder.playbackSummary);
        titleSummary = builder.titleSummary;
    }

    /**
     * Equal only to another TitleActionsV1 whose superclass state and all three fields match;
     * Objects.equal compares the Optional by content, so two absent playback summaries count as
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleActionsV1)) {
            return false;
        }
        final TitleActionsV1 other = (TitleActionsV1) obj;
        return super.equals(obj)
            && Objects.equal(isPlayable, other.isPlayable)
            && Objects.equal(playbackSummary, other.playbackSummary)
            && Objects.equal(titleSummary, other.titleSummary);
    }

    /**
     * Hashes the superclass hash together with the same three fields that equals compares, so
     * equal objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), isPlayable, playbackSummary, titleSummary);
    }

    /**
     * Shows version from the superclass beside this class's three fields; the Optional prints as
     * absent or with its value.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("isPlayable", isPlayable)
            .add("playbackSummary", playbackSummary)
            .add("titleSummary", titleSummary)
            .toString();
    }

    /**
     * JSON parser for {@link TitleActionsV1}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TitleActionsV1> {
        /**
         * Both string parsers hold the shared StringParser.INSTANCE, each used only for the key it
         * is named after.
         */
        private final SimpleParsers.StringParser mplaybackSummaryParser;
        private final SimpleParsers.StringParser mtitleSummaryParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mplaybackSummaryParser = SimpleParsers.StringParser.INSTANCE;
            mtitleSummaryParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree entry point: wraps parseInternal in a trace named ParseTree, and the finally block
         * ends that trace even when parsing throws, so each beginTrace is matched by an endTrace.
         */
        @Override
        @Nonnull
        public TitleActionsV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleActionsV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming entry point, traced under a different name from the tree path; the parser must
         * already sit on this object's START_OBJECT token, which parseInternal checks first.
         */
        @Override
        @Nonnull
        public TitleActionsV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleActionsV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleActionsV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TitleActionsV1");
            final Builder builder = new Builder();
            // Visits each key in the tree once; a tree holds one value per key, and keys the
            // switch does not name fall to default and are ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "version":
                            // version is a primitive, so an explicit null cannot be stored; the
                            // exception goes to the catch below, which reports it, and the builder
                            // keeps whatever version it held before.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "isPlayable":
                            // For example {"isPlayable": null} throws here, is reported, and
                            // leaves builder.isPlayable at false.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field isPlayable can't be null");
                            }
                            builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "playbackSummary":
                            builder.playbackSummary = value.isNull() ? null : mplaybackSummaryParser.parse(value);
                            break;
                        case "titleSummary":
                            // An explicit null sets titleSummary to null, so the check after the
                            // loop treats it exactly like a missing key.
                            builder.titleSummary = value.isNull() ? null : mtitleSummaryParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, so the loop moves on to the next key
                    // with this field left as it was; an IOException is not caught and ends the
                    // whole parse.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked only after the loop because keys may come in any order; titleSummary reaches
            // here as null if it was absent, explicitly null, or failed to parse.
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return builder.build();
        }

        @Nonnull
        private TitleActionsV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Compares the current token to START_OBJECT before the loop's first nextToken steps
            // inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // Each pass reads one token, and the loop runs while JsonValidator.isInsideObject
            // accepts it; any token that is not a field name is passed over without reading a
            // value.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves from the field name onto its value before the switch, so every parse call
                // below starts on the value token; comparing it with VALUE_NULL decides the null
                // branches.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    // A key that repeats in the stream is handled again each time, so the last
                    // value that parses is the one kept.
                    switch (currentName) {
                        case "version":
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "isPlayable":
                            if (isNull) {
                                throw new JsonContractException("primitive field isPlayable can't be null");
                            }
                            builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "playbackSummary":
                            builder.playbackSummary = isNull ? null : mplaybackSummaryParser.parse(parser);
                            break;
                        case "titleSummary":
                            builder.titleSummary = isNull ? null : mtitleSummaryParser.parse(parser);
                            break;
                        default:
                            // An unknown key may hold an object or array; skipChildren moves to
                            // its matching end token so the loop's next nextToken lands after it,
                            // and for a scalar it leaves the parser where it is.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TitleActionsV1}.
     */
    public static class Builder extends TitleActions.Builder {
        /**
         * A primitive, so it stays false until an isPlayable value is parsed.
         */
        public boolean isPlayable;
        public String playbackSummary;
        public String titleSummary;

        /**
         * Each call makes a new TitleActionsV1 from the current values, so the Builder can be
         * changed and built again without touching objects already built.
         */
        @Nonnull
        public TitleActionsV1 build() {
            return new TitleActionsV1(this);
        }
    }
}
