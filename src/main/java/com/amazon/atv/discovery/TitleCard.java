/*
 * Models a title item that pairs an optional decorated title, optional analytics and optional
 * title actions with the type and version kept by its Item superclass. It parses the item from
 * JSON, either from a JsonNode tree or from a streaming JsonParser. Each of the three parts goes
 * to its own nested parser, built once with the shared ObjectMapper. A part whose parse throws
 * JsonContractException is reported and left absent while the rest of the card is still read. Only
 * type is required: after the loop the parser checks it, then builds the immutable card from the
 * Builder.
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
 * A title item: the decorated title, its analytics and actions.
 */
public class TitleCard extends Item {
    /**
     * Each of these Optionals is absent when its key was missing, explicitly null, or its nested
     * parse failed and was reported.
     */
    public final Optional<com.amazon.atv.title.Title> decoratedTitle;
    public final Optional<Analytics> analytics;
    public final Optional<TitleActions> titleActions;

    /**
     * Wraps each builder reference with Optional.fromNullable, so a part the parser never set
     * reads as absent rather than null; the nested objects themselves are held by reference.
     */
    private TitleCard(@Nonnull final Builder builder) {
        super(builder);
        decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        analytics = Optional.fromNullable(builder.analytics);
        titleActions = Optional.fromNullable(builder.titleActions);
    }

    /**
     * Requires the other object to be a TitleCard, lets Item.equals judge the superclass state,
     * then compares the three Optionals by content.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleCard)) {
            return false;
        }
        final TitleCard other = (TitleCard) obj;
        return super.equals(obj)
            && Objects.equal(decoratedTitle, other.decoratedTitle)
            && Objects.equal(analytics, other.analytics)
            && Objects.equal(titleActions, other.titleActions);
    }

    /**
     * Combines the superclass hash with the same three Optionals that equals compares, so equal
     * cards always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), decoratedTitle, analytics, titleActions);
    }

    /**
     * Shows type and version from Item followed by each part; a missing part prints as absent.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .add("decoratedTitle", decoratedTitle)
            .add("analytics", analytics)
            .add("titleActions", titleActions)
            .toString();
    }

    /**
     * JSON parser for {@link TitleCard}. A field that fails to parse is reported and left out;
     * a missing required field fails the whole object.
     */
    public static class Parser extends JacksonJsonParserBase<TitleCard> {
        /**
         * type is read with the shared StringParser.INSTANCE as a plain string, not through an
         * enum parser.
         */
        private final SimpleParsers.StringParser mtypeParser;
        private final com.amazon.atv.title.Title.Parser mdecoratedTitleParser;
        private final Analytics.Parser manalyticsParser;
        private final TitleActions.Parser mtitleActionsParser;

        /**
         * Builds the three nested parsers once from the same mapper, which is also passed to the
         * base class; every parse call then reuses them.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mtypeParser = SimpleParsers.StringParser.INSTANCE;
            mdecoratedTitleParser = new com.amazon.atv.title.Title.Parser(mapper);
            manalyticsParser = new Analytics.Parser(mapper);
            mtitleActionsParser = new TitleActions.Parser(mapper);
        }

        /**
         * Tree entry point, traced as TitleCard:ParseTree; the finally block ends the trace even
         * when parseInternal throws.
         */
        @Override
        @Nonnull
        public TitleCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleCard:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming entry point; the caller must leave the parser on the card's START_OBJECT
         * token, which parseInternal checks before reading.
         */
        @Override
        @Nonnull
        public TitleCard parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("TitleCard:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleCard parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TitleCard");
            final Builder builder = new Builder();
            // Keys are taken in the tree's order; any key the switch does not name falls to
            // default and is ignored.
            for (final Iterator<String> names = node.fieldNames(); names.hasNext();) {
                final String currentName = names.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "type":
                            // An explicit null stores null here, which then fails the required
                            // type check after the loop.
                            builder.type = value.isNull() ? null : mtypeParser.parse(value);
                            break;
                        case "version":
                            // version is a primitive, so a null value is turned into a contract
                            // error, reported below, and the field keeps its earlier value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "decoratedTitle":
                            // For example, if the decoratedTitle parser throws
                            // JsonContractException for one of its own required fields, the catch
                            // below reports it and decoratedTitle stays null, so the card still
                            // builds with that part absent.
                            builder.decoratedTitle = value.isNull() ? null : mdecoratedTitleParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : manalyticsParser.parse(value);
                            break;
                        case "titleActions":
                            builder.titleActions = value.isNull() ? null : mtitleActionsParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are caught here; an IOException from this or any nested
                    // parser ends the parse of the whole card.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Run after every key is seen; type is null here if it was missing, explicitly null,
            // or failed to parse.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private TitleCard parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();
            // The loop runs while JsonValidator.isInsideObject accepts the token, and non-field
            // tokens are passed over without reading a value.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps onto the value before the switch so every nested parser starts on the
                // value's first token, the same position this class's streaming parse expects for
                // itself.
                final boolean isNull = parser.nextToken() == JsonToken.VALUE_NULL;
                try {
                    switch (currentName) {
                        case "type":
                            builder.type = isNull ? null : mtypeParser.parse(parser);
                            break;
                        case "version":
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "decoratedTitle":
                            // A repeated key in the stream is parsed again, so the last value that
                            // parses is the one kept.
                            builder.decoratedTitle = isNull ? null : mdecoratedTitleParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = isNull ? null : manalyticsParser.parse(parser);
                            break;
                        case "titleActions":
                            builder.titleActions = isNull ? null : mtitleActionsParser.parse(parser);
                            break;
                        default:
                            // Moves past an unknown object or array value so the loop's next
                            // nextToken reaches the next key; a scalar value is left as is.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required check as the tree path, done only after all keys are read because they
            // may come in any order.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link TitleCard}.
     */
    public static class Builder extends Item.Builder {
        /**
         * All three stay null until set; building a card directly skips the parser's type check,
         * so callers must set type themselves.
         */
        public com.amazon.atv.title.Title decoratedTitle;
        public Analytics analytics;
        public TitleActions titleActions;

        /**
         * Each call makes a new TitleCard from the current Builder values, leaving cards built
         * earlier unchanged.
         */
        @Nonnull
        public TitleCard build() {
            return new TitleCard(this);
        }
    }
}
