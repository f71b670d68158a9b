/*
 * Models a playback fragment that adds content languages, access controls, a summary, streaming
 * options and audio tracks to the fields of PlaybackFragment, and parses it from JSON. Callers
 * fill a Builder, and the private constructor turns its nullable fields into Optionals, so an
 * instance does not change once built. Parser has two entry points, one over a JsonNode tree and
 * one over a streaming JsonParser; each opens a trace, hands off to the matching parseInternal,
 * and closes the trace. Both paths assign fields by name, treat JSON null as absent, ignore
 * unknown names, log and skip fields whose parsers throw JsonContractException, and require
 * version at the end.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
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
import javax.annotation.Nullable;

/**
 * An Optional field here is absent when the JSON left out the field, gave it null, or its parser
 * threw JsonContractException; a present value holds the parsed sub-object or list.
 */
public class PlaybackFragmentV2 extends PlaybackFragment {
    @Nonnull
    public final Optional<LanguageGroup> contentLanguages;

    @Nonnull
    public final Optional<AccessControls> accessControls;

    @Nonnull
    public final Optional<PlaybackSummary> summary;

    @Nonnull
    public final Optional<ImmutableList<StreamingOption>> streamingOptions;

    @Nonnull
    public final Optional<ImmutableList<AudioTrack>> audioTracks;

    /**
     * Private, so instances come only from Builder.build; super(builder) handles the fields
     * Builder inherits, and Optional.fromNullable maps each null builder field to
     * Optional.absent(), so none of these fields is ever null.
     */
    private PlaybackFragmentV2(@Nonnull Builder builder) {
        super(builder);
        contentLanguages = Optional.fromNullable(builder.contentLanguages);
        accessControls = Optional.fromNullable(builder.accessControls);
        summary = Optional.fromNullable(builder.summary);
        streamingOptions = Optional.fromNullable(builder.streamingOptions);
        audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackFragmentV2)) {
            return false;
        }
        final PlaybackFragmentV2 other = (PlaybackFragmentV2) obj;

        // The superclass must also report equality, and then each Optional is compared by value;
        // absent equals absent, so two fragments missing the same fields can compare equal.
        return super.equals(obj)
                && Objects.equal(this.contentLanguages, other.contentLanguages)
                && Objects.equal(this.accessControls, other.accessControls)
                && Objects.equal(this.summary, other.summary)
                && Objects.equal(this.streamingOptions, other.streamingOptions)
                && Objects.equal(this.audioTracks, other.audioTracks);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the same five Optionals that equals compares, so equal
        // fragments get equal hash codes.
        return Objects.hashCode(super.hashCode(), contentLanguages, accessControls, summary, streamingOptions,
            audioTracks);
    }

    @Override
    public String toString() {
        // Prints the class name and the five Optionals declared here only; inherited fields such
        // as version are not in this output.
        return MoreObjects.toStringHelper(this)
                .add("contentLanguages", contentLanguages)
                .add("accessControls", accessControls)
                .add("summary", summary)
                .add("streamingOptions", streamingOptions)
                .add("audioTracks", audioTracks)
                .toString();
    }



    /**
     * Mutable holder that the parser fills field by field; build() may be called with any of these
     * fields null, and the parser checks version itself before calling it.
     */
    public static class Builder extends PlaybackFragment.Builder {
        @Nullable
        public LanguageGroup contentLanguages;

        @Nullable
        public AccessControls accessControls;

        @Nullable
        public PlaybackSummary summary;

        @Nullable
        public ImmutableList<StreamingOption> streamingOptions;

        @Nullable
        public ImmutableList<AudioTrack> audioTracks;

        @Nonnull
        public PlaybackFragmentV2 build() {
            return new PlaybackFragmentV2(this);
        }
    }

    /**
     * Holds one sub-parser per known field, created once in the constructor and reused on every
     * parse.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV2> {
        @Nonnull
        private final LanguageGroup.Parser mLanguageGroupParser;

        @Nonnull
        private final ListParser<StreamingOption> mStreamingOptionListParser;

        @Nonnull
        private final ListParser<AudioTrack> mAudioTrackListParser;

        @Nonnull
        private final AccessControls.Parser mAccessControlsParser;

        @Nonnull
        private final PlaybackSummary.Parser mPlaybackSummaryParser;

        @Nonnull
        private final SimpleParsers.StringParser mFragmentVersionParser;

        @Nonnull
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(@Nonnull ObjectMapper objMapper) {
            super(objMapper);
            this.mLanguageGroupParser = new LanguageGroup.Parser(objMapper);
            // ListParser.newParser wraps an element parser so that the field's JSON array becomes
            // an ImmutableList of parsed elements.
            this.mStreamingOptionListParser = ListParser.newParser(new StreamingOption.Parser(objMapper));
            this.mAudioTrackListParser = ListParser.newParser(new AudioTrack.Parser(objMapper));
            this.mAccessControlsParser = new AccessControls.Parser(objMapper);
            this.mPlaybackSummaryParser = new PlaybackSummary.Parser(objMapper);
            // Both string fields hold the same StringParser.INSTANCE; they differ only in which
            // field they are used for.
            this.mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            this.mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PlaybackFragmentV2 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label differs from the streaming entry's, so traces show which path ran; the
            // finally block ends the trace even when parsing throws.
            Object token = proxy.beginTrace("PlaybackFragmentV2:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public PlaybackFragmentV2 parse(@Nonnull JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same trace pattern as the tree entry, with a label for the streaming path.
            Object token = proxy.beginTrace("PlaybackFragmentV2:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * @param node The JsonNode containing the {@link PlaybackFragmentV2}.
         * @return The parsed {@link PlaybackFragmentV2}.
         * @throws IOException          If an IO error occurs.
         * @throws JsonContractException If the required fields are not populated.
         */
        @Nonnull
        @SuppressWarnings({"PMD.AvoidCatchingGenericException", "checkstyle:IllegalCatch"})
        private PlaybackFragmentV2 parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackFragmentV2");

            // Iterates only the keys the object actually holds, so any key that is missing leaves
            // its builder field null.
            Iterator<String> fieldNameIterator = node.fieldNames();
            Builder builder = new Builder();

            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode jsonNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "contentLanguages":
                            // JSON null is checked first so the sub-parser is never handed a null
                            // node; a missing key and a null value both end up as
                            // Optional.absent().
                            builder.contentLanguages = jsonNode.isNull()
                                    ? null : this.mLanguageGroupParser.parse(jsonNode);
                            break;

                        case "accessControls":
                            builder.accessControls = jsonNode.isNull()
                                    ? null : this.mAccessControlsParser.parse(jsonNode);
                            break;

                        case "summary":
                            builder.summary = jsonNode.isNull()
                                    ? null : this.mPlaybackSummaryParser.parse(jsonNode);
                            break;

                        case "streamingOptions":
                            builder.streamingOptions = jsonNode.isNull()
                                    ? null : this.mStreamingOptionListParser.parse(jsonNode);
                            break;

                        case "audioTracks":
                            builder.audioTracks = jsonNode.isNull()
                                    ? null : this.mAudioTrackListParser.parse(jsonNode);
                            break;

                        case "version":
                            builder.version = jsonNode.isNull()
                                    ? null : this.mFragmentVersionParser.parse(jsonNode);
                            break;

                        case "validUntil":
                            builder.validUntil = jsonNode.isNull()
                                    ? null : this.mValidUntilTimestampParser.parse(jsonNode);
                            break;

                        default:
                            // We will not parse the field, default behavior is just to ignore it.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught for each field: the failing field stays
                    // null and the loop goes on, while an IOException or any other exception ends
                    // the whole parse. For example, a malformed summary next to a valid version
                    // still gives a fragment whose summary is absent.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing PlaybackFragmentV2 so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }

            // version is the one required field and is checked after the loop, so a missing key, a
            // null value, or a version whose parse failed above all stop the parse here even
            // though the loop let them pass; validUntil has no such check.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // For {"version":"2","audioTracks":null,"extra":1} this yields version "2",
            // audioTracks absent and every other Optional absent, with extra ignored.
            return builder.build();
        }

        @Nonnull
        @SuppressWarnings({"PMD.AvoidCatchingGenericException", "checkstyle:IllegalCatch"})
        private PlaybackFragmentV2 parseInternal(
                @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final PlaybackFragmentV2.Builder objectBuilder = new PlaybackFragmentV2.Builder();

            // Precondition: the caller must leave the parser on this object's START_OBJECT token;
            // the check fails otherwise, and on success the loop reads on from the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Read the data until either we hit the end of this object or the end of its parent
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens that are not field names are passed over, so the switch only ever runs
                // for a field name.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();

                // Advance past the field name
                parser.nextToken();

                // After nextToken the current token is the value's first token: VALUE_NULL, a
                // scalar, or START_OBJECT/START_ARRAY for the nested and list parsers, which start
                // reading from there.
                JsonToken subToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "contentLanguages":
                            // On VALUE_NULL no sub-parser runs, because the null token is the
                            // whole value; a repeated key overwrites the earlier assignment, so
                            // the last occurrence wins, even a later null.
                            objectBuilder.contentLanguages = subToken != JsonToken.VALUE_NULL
                                    ? this.mLanguageGroupParser.parse(parser)
                                    : null;
                            break;

                        case "accessControls":
                            objectBuilder.accessControls = subToken != JsonToken.VALUE_NULL
                                    ? this.mAccessControlsParser.parse(parser)
                                    : null;
                            break;

                        case "summary":
                            objectBuilder.summary = subToken != JsonToken.VALUE_NULL
                                    ? this.mPlaybackSummaryParser.parse(parser)
                                    : null;
                            break;

                        case "streamingOptions":
                            objectBuilder.streamingOptions = subToken != JsonToken.VALUE_NULL
                                    ? this.mStreamingOptionListParser.parse(parser)
                                    : null;
                            break;

                        case "audioTracks":
                            objectBuilder.audioTracks = subToken != JsonToken.VALUE_NULL
                                    ? this.mAudioTrackListParser.parse(parser)
                                    : null;
                            break;

                        case "version":
                            objectBuilder.version = subToken != JsonToken.VALUE_NULL
                                    ? this.mFragmentVersionParser.parse(parser)
                                    : null;
                            break;

                        case "validUntil":
                            objectBuilder.validUntil = subToken != JsonToken.VALUE_NULL
                                    ? this.mValidUntilTimestampParser.parse(parser)
                                    : null;
                            break;

                        // skipChildren jumps over a whole unknown object or array so its nested
                        // field names are not read as this object's; on a scalar it does nothing,
                        // and the next nextToken moves past it.
                        default:
                            // We will not parse the field, default behavior is just to ignore it
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the tree path: the field keeps whatever the builder held
                    // before this key, and the loop goes on.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing PlaybackFragmentV2 so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-version check as the tree path, done once the whole object has been
            // read.
            JsonParsingUtils.checkNotNull(objectBuilder.version, this, "version");

            return objectBuilder.build();
        }
    }
}
