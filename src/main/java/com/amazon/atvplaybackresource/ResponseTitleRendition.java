/*
 * Holds one title rendition as an immutable value with thirteen optional fields, and turns JSON
 * into it. The nested Parser reads either a Jackson tree (JsonNode) or a streaming JsonParser. In
 * both cases it maps each known key to its own sub-parser, stores the result in a mutable Builder,
 * and finally calls build(), which wraps every Builder field in an Optional. Keys it does not know
 * are ignored. A JsonContractException on one key is reported through ServiceTypesProxy, and
 * parsing goes on with the next key. equals, hashCode and toString all cover the same thirteen
 * fields in the same order.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

/**
 * Encapsulates information about a title.
 */
public class ResponseTitleRendition {

    /**
     * Each field is absent when its key was missing from the JSON, was JSON null, or failed to
     * parse. If the streaming input repeats a key, the later occurrence wins, and a later null
     * clears an earlier value.
     */
    public final Optional<String> disclaimerText;
    public final Optional<AudioQuality> audioQuality;
    public final Optional<String> deleteAssetAfter;
    public final Optional<VideoQuality> videoQuality;
    public final Optional<VideoMaterialType> videoMaterialType;
    public final Optional<ImmutableList<AuditPing>> auditPings;
    public final Optional<TimeShift> timeShift;
    public final Optional<String> contentId;
    public final Optional<SelectedEntitlement> selectedEntitlement;
    public final Optional<String> titleId;
    public final Optional<String> audioTrackId;
    public final Optional<Long> liveLookbackSec;
    public final Optional<String> asin;

    /**
     * Only Builder.build reaches this constructor. fromNullable turns every null Builder field
     * into Optional.absent(), so none of these public fields is ever null itself. The Builder's
     * references are read once here, so reassigning Builder fields afterwards does not change this
     * instance.
     */
    private ResponseTitleRendition(final @Nonnull Builder builder) {
        disclaimerText = Optional.fromNullable(builder.disclaimerText);
        audioQuality = Optional.fromNullable(builder.audioQuality);
        deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        auditPings = Optional.fromNullable(builder.auditPings);
        timeShift = Optional.fromNullable(builder.timeShift);
        contentId = Optional.fromNullable(builder.contentId);
        selectedEntitlement = Optional.fromNullable(builder.selectedEntitlement);
        titleId = Optional.fromNullable(builder.titleId);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        liveLookbackSec = Optional.fromNullable(builder.liveLookbackSec);
        asin = Optional.fromNullable(builder.asin);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ResponseTitleRendition)) {
            return false;
        }
        final ResponseTitleRendition other = (ResponseTitleRendition)obj;
        // The negated OR chain is true only when all thirteen pairs match. Optional equality
        // compares the wrapped values, and two absent fields count as equal. An instance of any
        // subclass can pass the instanceof check.
        return !(
              !Objects.equal(disclaimerText, other.disclaimerText)
           || !Objects.equal(audioQuality, other.audioQuality)
           || !Objects.equal(deleteAssetAfter, other.deleteAssetAfter)
           || !Objects.equal(videoQuality, other.videoQuality)
           || !Objects.equal(videoMaterialType, other.videoMaterialType)
           || !Objects.equal(auditPings, other.auditPings)
           || !Objects.equal(timeShift, other.timeShift)
           || !Objects.equal(contentId, other.contentId)
           || !Objects.equal(selectedEntitlement, other.selectedEntitlement)
           || !Objects.equal(titleId, other.titleId)
           || !Objects.equal(audioTrackId, other.audioTrackId)
           || !Objects.equal(liveLookbackSec, other.liveLookbackSec)
           || !Objects.equal(asin, other.asin)
        );
    }

    /**
     * Hashes the same thirteen fields that equals compares, so instances that are equal always get
     * equal hash codes. Any field added to equals must also be added here.
     */
    public int hashCode() {
        return Objects.hashCode(
              disclaimerText
           ,  audioQuality
           ,  deleteAssetAfter
           ,  videoQuality
           ,  videoMaterialType
           ,  auditPings
           ,  timeShift
           ,  contentId
           ,  selectedEntitlement
           ,  titleId
           ,  audioTrackId
           ,  liveLookbackSec
           ,  asin
        );
    }

    /**
     * Absent fields print as Optional.absent(), so a missing key and an explicit JSON null look
     * the same here.
     */
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("disclaimerText", disclaimerText)
            .add("audioQuality", audioQuality)
            .add("deleteAssetAfter", deleteAssetAfter)
            .add("videoQuality", videoQuality)
            .add("videoMaterialType", videoMaterialType)
            .add("auditPings", auditPings)
            .add("timeShift", timeShift)
            .add("contentId", contentId)
            .add("selectedEntitlement", selectedEntitlement)
            .add("titleId", titleId)
            .add("audioTrackId", audioTrackId)
            .add("liveLookbackSec", liveLookbackSec)
            .add("asin", asin)
            .toString();
    }

    /**
     * JSON parser for {@link ResponseTitleRendition}.
     */
    public static class Parser extends JacksonJsonParserBase<ResponseTitleRendition> {

        /**
         * The sub-parsers are created once per Parser instance and reused for every parse call.
         * The AuditPing element parser is wrapped in a ListParser so that the auditPings value is
         * read as an array.
         */
        private final ListParser< com.amazon.atvplaybackresource.AuditPing > mAuditPingListParser;
        private final com.amazon.atvplaybackresource.SelectedEntitlement.Parser mSelectedEntitlementParser;
        private final com.amazon.atvplaybackresource.TimeShift.Parser mTimeShiftParser;
        /**
         * Two fields share this parser: disclaimerText and deleteAssetAfter. Every String
         * sub-parser field, this one included, points to the same StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser mcontentIdParser;
        private final SimpleParsers.StringParser mtitleIdParser;
        private final SimpleParsers.StringParser maudioTrackIdParser;
        private final EnumParser<com.amazon.atvplaybackdevice.types.AudioQuality> maudioQualityParser;
        private final SimpleParsers.LongParser mlongTargetParser;
        private final SimpleParsers.StringParser masinParser;
        private final EnumParser<com.amazon.atvplaybackdevice.types.VideoMaterialType> mvideoMaterialTypeParser;
        private final EnumParser<com.amazon.atvplaybackdevice.types.VideoQuality> mvideoQualityParser;

        /**
         * The ObjectMapper goes to the base class and to the nested AuditPing, SelectedEntitlement
         * and TimeShift parsers, so all of them parse with the same mapper. The enum parsers are
         * each bound to their own enum class.
         */
        public Parser(final @Nonnull ObjectMapper parser) {
            super(parser);
            mAuditPingListParser = ListParser.newParser( new com.amazon.atvplaybackresource.AuditPing.Parser( parser ) );
            mSelectedEntitlementParser = new com.amazon.atvplaybackresource.SelectedEntitlement.Parser(parser);
            mTimeShiftParser = new com.amazon.atvplaybackresource.TimeShift.Parser(parser);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            mcontentIdParser = SimpleParsers.StringParser.INSTANCE;
            mtitleIdParser = SimpleParsers.StringParser.INSTANCE;
            maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
            maudioQualityParser = EnumParser.newParser( com.amazon.atvplaybackdevice.types.AudioQuality.class );
            mlongTargetParser = SimpleParsers.LongParser.INSTANCE;
            masinParser = SimpleParsers.StringParser.INSTANCE;
            mvideoMaterialTypeParser = EnumParser.newParser( com.amazon.atvplaybackdevice.types.VideoMaterialType.class );
            mvideoQualityParser = EnumParser.newParser( com.amazon.atvplaybackdevice.types.VideoQuality.class );
        }

        @Nonnull
        public ResponseTitleRendition parse(final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // Wraps the tree parse in a ServiceTypesProxy trace labelled ParseTree. The finally
            // block makes sure endTrace runs even when parseInternal throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("ResponseTitleRendition:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        public ResponseTitleRendition parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same tracing wrapper as the tree variant, but with the label Parse so that streaming
            // parses can be told apart from tree parses.
            Object trace = serviceTypesProxy.beginTrace("ResponseTitleRendition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private ResponseTitleRendition parseInternal(final @Nonnull JsonNode rootNode)
                throws IOException, JsonContractException {
            // Checks that the root is a JSON object before any Builder is made, since the field
            // loop below only makes sense for object keys.
            JsonParsingUtils.throwIfNotObject(rootNode, "ResponseTitleRendition");
            final Builder builder = new Builder();
            // Walks the keys in the order the node yields them. Each value is fetched with
            // get(currentName) and is handled on its own.
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String currentName = fieldNames.next();
                final JsonNode value = rootNode.get(currentName);
                try {
                // Works in two steps. The key name is first mapped to an index, and the second
                // switch then picks the parser for that index. For example, "timeShift" gives 6
                // and goes to mTimeShiftParser. An unknown key such as "foo" leaves i at -1, falls
                // into the empty default, and is silently ignored.
                int i = -1;
                switch (currentName) {
                case "disclaimerText":
                    i = 0;
                    break;
                case "audioQuality":
                    i = 1;
                    break;
                case "deleteAssetAfter":
                    i = 2;
                    break;
                case "videoQuality":
                    i = 3;
                    break;
                case "videoMaterialType":
                    i = 4;
                    break;
                case "auditPings":
                    i = 5;
                    break;
                case "timeShift":
                    i = 6;
                    break;
                case "contentId":
                    i = 7;
                    break;
                case "selectedEntitlement":
                    i = 8;
                    break;
                case "titleId":
                    i = 9;
                    break;
                case "audioTrackId":
                    i = 10;
                    break;
                case "liveLookbackSec":
                    i = 11;
                    break;
                case "asin":
                    i = 12;
                    break;
                }
                switch (i) {
                    case 0:
                        // A JSON null stores null in the Builder, which build() later turns into
                        // an absent Optional. Any other node goes to the string parser, which may
                        // throw JsonContractException if the node has the wrong type.
                        builder.disclaimerText = ( !value.isNull() ? mstringTargetParser.parse(value) : null );
                        break;
                    case 1:
                        builder.audioQuality = ( !value.isNull() ? maudioQualityParser.parse(value) : null );
                        break;
                    case 2:
                        builder.deleteAssetAfter = ( !value.isNull() ? mstringTargetParser.parse(value) : null );
                        break;
                    case 3:
                        builder.videoQuality = ( !value.isNull() ? mvideoQualityParser.parse(value) : null );
                        break;
                    case 4:
                        builder.videoMaterialType = ( !value.isNull() ? mvideoMaterialTypeParser.parse(value) : null );
                        break;
                    case 5:
                        builder.auditPings = ( !value.isNull() ? mAuditPingListParser.parse( value ) : null );
                        break;
                    case 6:
                        builder.timeShift = ( !value.isNull() ? mTimeShiftParser.parse(value) : null );
                        break;
                    case 7:
                        builder.contentId = ( !value.isNull() ? mcontentIdParser.parse(value) : null );
                        break;
                    case 8:
                        builder.selectedEntitlement = ( !value.isNull() ? mSelectedEntitlementParser.parse(value) : null );
                        break;
                    case 9:
                        builder.titleId = ( !value.isNull() ? mtitleIdParser.parse(value) : null );
                        break;
                    case 10:
                        builder.audioTrackId = ( !value.isNull() ? maudioTrackIdParser.parse(value) : null );
                        break;
                    case 11:
                        builder.liveLookbackSec = ( !value.isNull() ? mlongTargetParser.parse(value) : null );
                        break;
                    case 12:
                        builder.asin = ( !value.isNull() ? masinParser.parse(value) : null );
                        break;
                    default:
                }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here, so IOException still escapes.
                    // After the failure is reported, the Builder field keeps whatever it held
                    // before, which is null unless the same key was set earlier, and the loop
                    // moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Always builds a result once the loop ends, even if some keys failed; failed keys
            // show up as absent Optionals.
            return builder.build();
        }

        @Nonnull
        private ResponseTitleRendition parseInternal(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The caller must leave the parser on the object's opening START_OBJECT token before
            // calling; checkEqual tests exactly that token.
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass moves forward one token and continues only while isInsideObject accepts
            // it. Tokens that are not field names are skipped, so only keys start the handling
            // below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves from the key to its value, so currentToken is the first token of the
                // value. The null checks below test this token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    int i = -1;
                    switch (currentName) {
                    case "disclaimerText":
                        i = 0;
                        break;
                    case "audioQuality":
                        i = 1;
                        break;
                    case "deleteAssetAfter":
                        i = 2;
                        break;
                    case "videoQuality":
                        i = 3;
                        break;
                    case "videoMaterialType":
                        i = 4;
                        break;
                    case "auditPings":
                        i = 5;
                        break;
                    case "timeShift":
                        i = 6;
                        break;
                    case "contentId":
                        i = 7;
                        break;
                    case "selectedEntitlement":
                        i = 8;
                        break;
                    case "titleId":
                        i = 9;
                        break;
                    case "audioTrackId":
                        i = 10;
                        break;
                    case "liveLookbackSec":
                        i = 11;
                        break;
                    case "asin":
                        i = 12;
                        break;
                    }
                    switch (i) {
                        case 0:
                            // When the value is VALUE_NULL, nothing is handed to a sub-parser. The
                            // null token stays current, and the loop's next nextToken moves past
                            // it.
                            builder.disclaimerText = ( currentToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(parser) : null );
                            break;
                        case 1:
                            builder.audioQuality = ( currentToken != JsonToken.VALUE_NULL ? maudioQualityParser.parse(parser) : null );
                            break;
                        case 2:
                            builder.deleteAssetAfter = ( currentToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(parser) : null );
                            break;
                        case 3:
                            builder.videoQuality = ( currentToken != JsonToken.VALUE_NULL ? mvideoQualityParser.parse(parser) : null );
                            break;
                        case 4:
                            builder.videoMaterialType = ( currentToken != JsonToken.VALUE_NULL ? mvideoMaterialTypeParser.parse(parser) : null );
                            break;
                        case 5:
                            // The AuditPing list is read by the ListParser straight from the
                            // stream, starting at the current token.
                            builder.auditPings = ( currentToken != JsonToken.VALUE_NULL ? mAuditPingListParser.parse( parser ) : null );
                            break;
                        case 6:
                            builder.timeShift = ( currentToken != JsonToken.VALUE_NULL ? mTimeShiftParser.parse(parser) : null );
                            break;
                        case 7:
                            builder.contentId = ( currentToken != JsonToken.VALUE_NULL ? mcontentIdParser.parse(parser) : null );
                            break;
                        case 8:
                            builder.selectedEntitlement = ( currentToken != JsonToken.VALUE_NULL ? mSelectedEntitlementParser.parse(parser) : null );
                            break;
                        case 9:
                            builder.titleId = ( currentToken != JsonToken.VALUE_NULL ? mtitleIdParser.parse(parser) : null );
                            break;
                        case 10:
                            builder.audioTrackId = ( currentToken != JsonToken.VALUE_NULL ? maudioTrackIdParser.parse(parser) : null );
                            break;
                        case 11:
                            // liveLookbackSec is read with the shared LongParser and stored as a
                            // boxed Long, so that null can still mean absent.
                            builder.liveLookbackSec = ( currentToken != JsonToken.VALUE_NULL ? mlongTargetParser.parse(parser) : null );
                            break;
                        case 12:
                            builder.asin = ( currentToken != JsonToken.VALUE_NULL ? masinParser.parse(parser) : null );
                            break;
                        default:
                            // For an unknown key, skipChildren passes over a nested object or
                            // array value as a whole, so its inner field names are not mistaken
                            // for keys of this object. For a scalar value it does nothing, and the
                            // loop's nextToken steps past it.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // skipChildren runs before the report so that, if the current token still
                    // opens an object or array, the rest of it is passed over and the loop resumes
                    // at this object's own level. After that the field is treated the same way as
                    // in the tree variant.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Reached when isInsideObject rejects a token, normally the object's closing token.
            // Fields that were never set or failed to parse become absent in the built instance.
            return builder.build();
        }
    }

    /**
     * Builder class to help create a {@link ResponseTitleRendition}.
     */
    public static class Builder {

        /**
         * The fields are public and mutable with no validation; null means absent. Fields may be
         * set in any order, and only what they hold at the time build() is called counts.
         */
        public String disclaimerText;
        public AudioQuality audioQuality;
        public String deleteAssetAfter;
        public VideoQuality videoQuality;
        public VideoMaterialType videoMaterialType;
        public ImmutableList<AuditPing> auditPings;
        public TimeShift timeShift;
        public String contentId;
        public SelectedEntitlement selectedEntitlement;
        public String titleId;
        public String audioTrackId;
        public Long liveLookbackSec;
        public String asin;

        /**
         * Each call returns a new instance from the current field values, so one Builder can be
         * changed and built again without affecting instances built earlier.
         */
        @Nonnull
        public ResponseTitleRendition build() {
            return new ResponseTitleRendition(this);
        }
    }
}
