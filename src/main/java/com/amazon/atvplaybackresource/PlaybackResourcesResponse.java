/*
 * Holds the combined answer to a playback-resources request as an immutable set of Optional
 * fields, one per kind of resource, and builds it from JSON. A mutable Builder collects nullable
 * values, and its build call hands itself to the private constructor, which wraps each value with
 * Optional.fromNullable so that a null or missing entry becomes absent. The nested Parser accepts
 * either a Jackson tree node or a streaming JsonParser. Both entry points open a trace, send each
 * JSON field name to a dedicated sub-parser that fills the matching Builder field, and then build
 * the result. A field whose sub-parser throws JsonContractException is reported and left unset
 * instead of failing the whole parse, and unknown field names are ignored. equals, hashCode and
 * toString all cover the same fields, so they must be extended together with the rest whenever a
 * field is added.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.drm.license.widevine.coral.model.WidevineLicenseResource;
import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.atv.title.Title;
import com.amazon.atvbookmarking.TitleBookmark;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvsyeurlvendingservice.SyeUrl;
import com.amazon.atvtransitiontimecodeservice.TTSResponse;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.urlvending.PlaybackUrls;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Response model for playback resources.
 */
public class PlaybackResourcesResponse {
    /** Widevine 2.0 license resource. */
    public final Optional<WidevineLicenseResource> widevine2License;

    /** Subtitle language options with associated URLs. */
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;

    /** A title bookmark. */
    public final Optional<TitleBookmark> whisperSyncBookmark;

    /** Exception object if service throws during the Playback Resource request. */
    public final Optional<PRSException> error;

    /** Debug info for trickplay data */
    public final Optional<TrickplayUrlsDebugInfo> trickplayUrlsDebugInfo;

    /** CDN URLs for streaming media. */
    public final Optional<PlaybackUrls> playbackUrls;

    /** Legacy metadata. */
    public final Optional<LegacyMetadata> legacyMetadata;

    /**
     * X-Ray data for the requested title.
     */
    public final Optional<XRayFragmentBase> xrayMetadata;

    /** Forced Narratives information. */
    public final Optional<ImmutableList< SubtitleUrlLanguageOption>> forcedNarratives;

    /** Sye streaming URLs. */
    public final Optional<ImmutableList<SyeUrl>> syeUrls;

    /** Map containing Service exception for each Resource type */
    public final Optional<ImmutableMap<Resource, PRSException>> errorsByResource;

    /** FairPlay license. */
    public final Optional<FairPlayLicense> fairPlayLicense;

    /** A title object. */
    public final Optional<Title> catalogMetadata;

    /** Transition timecodes. */
    public final Optional<TTSResponse> transitionTimecodes;

    /** Playback cuepoints */
    public final Optional<CuepointPlaylist> cuepointPlaylist;

    /** Debug info for playbackUrls data */
    public final Optional<PlaybackUrlsDebugInfo> playbackUrlsDebugInfo;

    /** Sye URL response (version 2). */
    public final Optional<GetSyeUrlResponse> syeUrlsV2;

    /** FairPlay application certificate. */
    public final Optional<FairPlayApplicationCertificate> fairPlayApplicationCertificate;

    /** Debug info for Forced Narratives data */
    public final Optional<ForcedNarrativesDebugInfo> forcedNarrativesDebugInfo;

    /** A ChannelSchedule object. */
    public final Optional<ChannelSchedule> liveSchedule;

    /** PlayReady License Data. */
    public final Optional<PlayReadyLicense> playReadyLicense;

    /** Linear (parental control) restrictions. */
    public final Optional<GetLinearRestrictionsResponse> linearRestrictions;

    /** Subtitle presets. */
    public final Optional<GetPresetsOutput> subtitlePresets;

    /** Title rendition returned by the service. */
    public final Optional<ResponseTitleRendition> returnedTitleRendition;

    /** Trickplay URLs. */
    public final  Optional<TrickplayUrls> trickplayUrls;

    /** Debug Info for subtitle URLs data */
    public final  Optional<SubtitleUrlsDebugInfo> subtitleUrlsDebugInfo;

    /** Multiple AV URLs */
    public final  Optional<AudioVideoUrls> audioVideoUrls;

    /** Debug info for audio/video URLs data */
    public final  Optional<AudioVideoUrlsDebugInfo> audioVideoUrlsDebugInfo;

    /** Device playback configuration. */
    public final  Optional<DevicePlaybackConfiguration> devicePlaybackConfiguration;

    /** Playback settings response from PlaybackOptimizationService */
    public final  Optional<SettingsResponse> playbackSettings;

    /** Debug Info for catalog metadata data */
    public final Optional<CatalogMetadataDebugInfo> catalogMetadataDebugInfo;

    /**
     * This private constructor is the only way to get an instance. Each Builder field is read once
     * here and wrapped with Optional.fromNullable, so a Builder value left null, whether never set
     * or set from a JSON null, becomes Optional.absent(). Only references are taken, so
     * reassigning a Builder field after build does not alter this instance, although the objects
     * themselves are shared. Adding a resource means changing the field list, this constructor,
     * equals, hashCode, toString, the Builder, the Parser's fields and constructor, and both
     * switch statements in the Parser.
     */
    private PlaybackResourcesResponse(Builder builder) {
        // Example: with builder.widevine2License left null, widevine2License.isPresent() is false.
        // With a non-null license, the field holds Optional.of(license).
        widevine2License = Optional.fromNullable(builder.widevine2License);
        subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        whisperSyncBookmark = Optional.fromNullable(builder.whisperSyncBookmark);
        error = Optional.fromNullable(builder.error);
        trickplayUrlsDebugInfo = Optional.fromNullable(builder.trickplayUrlsDebugInfo);
        playbackUrls = Optional.fromNullable(builder.playbackUrls);
        legacyMetadata = Optional.fromNullable(builder.legacyMetadata);
        xrayMetadata = Optional.fromNullable(builder.xrayMetadata);
        forcedNarratives = Optional.fromNullable(builder.forcedNarratives);
        syeUrls = Optional.fromNullable(builder.syeUrls);
        // errorsByResource is filled independently of the single top-level error field, so either,
        // both or neither may be present in one response.
        errorsByResource = Optional.fromNullable(builder.errorsByResource);
        fairPlayLicense = Optional.fromNullable(builder.fairPlayLicense);
        catalogMetadata = Optional.fromNullable(builder.catalogMetadata);
        transitionTimecodes = Optional.fromNullable(builder.transitionTimecodes);
        cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
        playbackUrlsDebugInfo = Optional.fromNullable(builder.playbackUrlsDebugInfo);
        syeUrlsV2 = Optional.fromNullable(builder.syeUrlsV2);
        fairPlayApplicationCertificate = Optional.fromNullable(builder.fairPlayApplicationCertificate);
        forcedNarrativesDebugInfo = Optional.fromNullable(builder.forcedNarrativesDebugInfo);
        liveSchedule = Optional.fromNullable(builder.liveSchedule);
        playReadyLicense = Optional.fromNullable(builder.playReadyLicense);
        linearRestrictions = Optional.fromNullable(builder.linearRestrictions);
        subtitlePresets = Optional.fromNullable(builder.subtitlePresets);
        returnedTitleRendition = Optional.fromNullable(builder.returnedTitleRendition);
        trickplayUrls = Optional.fromNullable(builder.trickplayUrls);
        subtitleUrlsDebugInfo = Optional.fromNullable(builder.subtitleUrlsDebugInfo);
        audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
        audioVideoUrlsDebugInfo = Optional.fromNullable(builder.audioVideoUrlsDebugInfo);
        devicePlaybackConfiguration = Optional.fromNullable(builder.devicePlaybackConfiguration);
        playbackSettings = Optional.fromNullable(builder.playbackSettings);
        catalogMetadataDebugInfo = Optional.fromNullable(builder.catalogMetadataDebugInfo);
    }

    /**
     * Two responses are equal when every Optional field is equal. Guava Optional equality compares
     * the wrapped values, and two absent fields count as equal. A null argument fails the
     * instanceof test and yields false.
     */
    @Override
    public boolean equals(Object obj) {
        // The identity shortcut skips comparing every field when an object is compared with
        // itself.
        if (obj == this) {
            return true;
        } else if (obj instanceof PlaybackResourcesResponse) {
            final PlaybackResourcesResponse that = (PlaybackResourcesResponse) obj;
            // Objects.equal tolerates nulls, though the constructor never leaves these fields
            // null. The && chain stops at the first field that differs.
            return  Objects.equal(this.widevine2License, that.widevine2License) &&
                    Objects.equal(this.subtitleUrls, that.subtitleUrls) &&
                    Objects.equal(this.whisperSyncBookmark, that.whisperSyncBookmark) &&
                    Objects.equal(this.error, that.error) &&
                    Objects.equal(this.trickplayUrlsDebugInfo, that.trickplayUrlsDebugInfo) &&
                    Objects.equal(this.playbackUrls, that.playbackUrls) &&
                    Objects.equal(this.legacyMetadata, that.legacyMetadata) &&
                    Objects.equal(this.xrayMetadata, that.xrayMetadata) &&
                    Objects.equal(this.forcedNarratives, that.forcedNarratives) &&
                    Objects.equal(this.syeUrls, that.syeUrls) &&
                    Objects.equal(this.errorsByResource, that.errorsByResource) &&
                    Objects.equal(this.fairPlayLicense, that.fairPlayLicense) &&
                    Objects.equal(this.catalogMetadata, that.catalogMetadata) &&
                    Objects.equal(this.transitionTimecodes, that.transitionTimecodes) &&
                    Objects.equal(this.cuepointPlaylist, that.cuepointPlaylist) &&
                    Objects.equal(this.playbackUrlsDebugInfo, that.playbackUrlsDebugInfo) &&
                    Objects.equal(this.syeUrlsV2, that.syeUrlsV2) &&
                    Objects.equal(this.fairPlayApplicationCertificate, that.fairPlayApplicationCertificate) &&
                    Objects.equal(this.forcedNarrativesDebugInfo, that.forcedNarrativesDebugInfo) &&
                    Objects.equal(this.liveSchedule, that.liveSchedule) &&
                    Objects.equal(this.playReadyLicense, that.playReadyLicense) &&
                    Objects.equal(this.linearRestrictions, that.linearRestrictions) &&
                    Objects.equal(this.subtitlePresets, that.subtitlePresets) &&
                    Objects.equal(this.returnedTitleRendition, that.returnedTitleRendition) &&
                    Objects.equal(this.trickplayUrls, that.trickplayUrls) &&
                    Objects.equal(this.subtitleUrlsDebugInfo, that.subtitleUrlsDebugInfo) &&
                    Objects.equal(this.audioVideoUrls, that.audioVideoUrls) &&
                    Objects.equal(this.audioVideoUrlsDebugInfo, that.audioVideoUrlsDebugInfo) &&
                    Objects.equal(this.devicePlaybackConfiguration, that.devicePlaybackConfiguration) &&
                    Objects.equal(this.playbackSettings, that.playbackSettings) &&
                    Objects.equal(catalogMetadataDebugInfo, that.catalogMetadataDebugInfo);
        }
        // This is reached for null and for any object that is not a PlaybackResourcesResponse.
        return false;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal responses give equal hashes. Keep
     * both lists in step when adding a field.
     */
    @Override
    public int hashCode() {
        // Objects.hashCode combines the values in argument order, as Arrays.hashCode does.
        // Reordering the arguments changes the hash value but keeps it consistent with equals.
        return Objects.hashCode(
                widevine2License,
                subtitleUrls,
                whisperSyncBookmark,
                error,
                trickplayUrlsDebugInfo,
                playbackUrls,
                legacyMetadata,
                xrayMetadata,
                forcedNarratives,
                syeUrls,
                errorsByResource,
                fairPlayLicense,
                catalogMetadata,
                transitionTimecodes,
                cuepointPlaylist,
                playbackUrlsDebugInfo,
                syeUrlsV2,
                fairPlayApplicationCertificate,
                forcedNarrativesDebugInfo,
                liveSchedule,
                playReadyLicense,
                linearRestrictions,
                subtitlePresets,
                returnedTitleRendition,
                trickplayUrls,
                subtitleUrlsDebugInfo,
                audioVideoUrls,
                audioVideoUrlsDebugInfo,
                devicePlaybackConfiguration,
                playbackSettings,
                catalogMetadataDebugInfo);
    }

    /**
     * Lists every field by name. An absent value prints as Optional.absent(), and a present one as
     * Optional.of(...) around the wrapped object's own toString, which can be long for lists and
     * metadata.
     */
    @Override
    public String toString() {
        // toStringHelper(this) starts the output with the simple class name, for example
        // PlaybackResourcesResponse{widevine2License=Optional.absent(), subtitleUrls=...}.
        return MoreObjects.toStringHelper(this)
                .add("widevine2License", widevine2License)
                .add("subtitleUrls", subtitleUrls)
                .add("whisperSyncBookmark", whisperSyncBookmark)
                .add("error", error)
                .add("trickplayUrlsDebugInfo", trickplayUrlsDebugInfo)
                .add("playbackUrls", playbackUrls)
                .add("legacyMetadata", legacyMetadata)
                .add("xrayMetadata", xrayMetadata)
                .add("forcedNarratives", forcedNarratives)
                .add("syeUrls", syeUrls)
                .add("errorsByResource", errorsByResource)
                .add("fairPlayLicense", fairPlayLicense)
                .add("catalogMetadata", catalogMetadata)
                .add("transitionTimecodes", transitionTimecodes)
                .add("cuepointPlaylist", cuepointPlaylist)
                .add("playbackUrlsDebugInfo", playbackUrlsDebugInfo)
                .add("syeUrlsV2", syeUrlsV2)
                .add("fairPlayApplicationCertificate", fairPlayApplicationCertificate)
                .add("forcedNarrativesDebugInfo", forcedNarrativesDebugInfo)
                .add("liveSchedule", liveSchedule)
                .add("playReadyLicense", playReadyLicense)
                .add("linearRestrictions", linearRestrictions)
                .add("subtitlePresets", subtitlePresets)
                .add("returnedTitleRendition", returnedTitleRendition)
                .add("trickplayUrls", trickplayUrls)
                .add("subtitleUrlsDebugInfo", subtitleUrlsDebugInfo)
                .add("audioVideoUrls", audioVideoUrls)
                .add("audioVideoUrlsDebugInfo", audioVideoUrlsDebugInfo)
                .add("devicePlaybackConfiguration", devicePlaybackConfiguration)
                .add("playbackSettings", playbackSettings)
                .add("catalogMetadataDebugInfo", catalogMetadataDebugInfo)
                .toString();
    }

    /** {@link PlaybackResourcesResponse} builder class. */
    public static class Builder {
        /**
         * The Builder fields are public, nullable references with no setters. The Parser assigns
         * them directly, and a field that stays null becomes absent in the built response.
         */
        public WidevineLicenseResource widevine2License;
        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;
        public TitleBookmark whisperSyncBookmark;
        public PRSException error;
        public TrickplayUrlsDebugInfo trickplayUrlsDebugInfo;
        public PlaybackUrls playbackUrls;
        public LegacyMetadata legacyMetadata;
        public XRayFragmentBase xrayMetadata;
        /**
         * This has the same element type as subtitleUrls, so the Parser reads both with one shared
         * list parser.
         */
        public ImmutableList< SubtitleUrlLanguageOption> forcedNarratives;
        public ImmutableList<SyeUrl> syeUrls;
        /**
         * Keys are Resource enum constants decoded by an EnumParser, and each value is the
         * exception reported for that resource.
         */
        public ImmutableMap<Resource, PRSException> errorsByResource;
        public FairPlayLicense fairPlayLicense;
        public Title catalogMetadata;
        public TTSResponse transitionTimecodes;
        public CuepointPlaylist cuepointPlaylist;
        public PlaybackUrlsDebugInfo playbackUrlsDebugInfo;
        public GetSyeUrlResponse syeUrlsV2;
        public FairPlayApplicationCertificate fairPlayApplicationCertificate;
        public ForcedNarrativesDebugInfo forcedNarrativesDebugInfo;
        public ChannelSchedule liveSchedule;
        public PlayReadyLicense playReadyLicense;
        public GetLinearRestrictionsResponse linearRestrictions;
        public GetPresetsOutput subtitlePresets;
        public ResponseTitleRendition returnedTitleRendition;
        public TrickplayUrls trickplayUrls;
        public SubtitleUrlsDebugInfo subtitleUrlsDebugInfo;
        public AudioVideoUrls audioVideoUrls;
        public AudioVideoUrlsDebugInfo audioVideoUrlsDebugInfo;
        public DevicePlaybackConfiguration devicePlaybackConfiguration;
        public SettingsResponse playbackSettings;
        public CatalogMetadataDebugInfo catalogMetadataDebugInfo;

        /**
         * Every field starts null, so calling build() right away yields a response with all fields
         * absent.
         */
        public Builder() {
        }

        /** Build the {@link PlaybackResourcesResponse} from the Builder. */
        public PlaybackResourcesResponse build() {
            // build() can be called more than once. Each call makes a new instance from the
            // Builder's current field values.
            return new PlaybackResourcesResponse(this);
        }
    }

    /** {@link PlaybackResourcesResponse} Parser for JSON serialization. */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesResponse> {
        /**
         * There is one sub-parser per resource. All are created in the constructor from the same
         * ObjectMapper and kept for the Parser's lifetime, so repeated parses reuse them.
         */
        private final WidevineLicenseResource.Parser mWidevineLicenseResourceParser;
        /**
         * This parser is shared by subtitleUrls and forcedNarratives, since both are lists of
         * SubtitleUrlLanguageOption.
         */
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;
        private final TitleBookmark.Parser mTitleBookmarkParser;
        private final PRSException.Parser mPRSExceptionParser;
        private final TrickplayUrlsDebugInfo.Parser mTrickplayUrlsDebugInfoParser;
        private final PlaybackUrls.Parser mPlaybackUrlsParser;
        private final LegacyMetadata.Parser mLegacyMetadataParser;
        private final XRayFragmentBase.Parser mXRayFragmentBaseParser;
        private final ListParser<SyeUrl> mSyeUrlsParser;
        /**
         * Parses the errorsByResource map: an EnumParser turns each key into a Resource constant,
         * and a PRSException parser handles each value.
         */
        private final MapParser<Resource, PRSException> mexceptionMapParser;
        private final FairPlayLicense.Parser mFairPlayLicenseParser;
        private final Title.Parser mTitleParser;
        private final TTSResponse.Parser mTTSResponseParser;
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;
        private final PlaybackUrlsDebugInfo.Parser mPlaybackUrlsDebugInfoParser;
        private final GetSyeUrlResponse.Parser mGetSyeUrlResponseParser;
        private final FairPlayApplicationCertificate.Parser mFairPlayApplicationCertificateParser;
        private final ForcedNarrativesDebugInfo.Parser mForcedNarrativesDebugInfoParser;
        private final ChannelSchedule.Parser mChannelScheduleParser;
        private final PlayReadyLicense.Parser mPlayReadyLicenseParser;
        private final GetLinearRestrictionsResponse.Parser mGetLinearRestrictionsResponseParser;
        private final GetPresetsOutput.Parser mGetPresetsOutputParser;
        private final ResponseTitleRendition.Parser mResponseTitleRenditionParser;
        private final TrickplayUrls.Parser mTrickplayUrlsParser;
        private final SubtitleUrlsDebugInfo.Parser mSubtitleUrlsDebugInfoParser;
        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;
        private final AudioVideoUrlsDebugInfo.Parser mAudioVideoUrlsDebugInfoParser;
        private final DevicePlaybackConfiguration.Parser mDevicePlaybackConfigurationParser;
        private final SettingsResponse.Parser mSettingsResponseParser;
        private final CatalogMetadataDebugInfo.Parser mCatalogMetadataDebugInfoParser;

        /**
         * Every sub-parser is built eagerly from the mapper passed here, which also goes to the
         * base class.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mWidevineLicenseResourceParser = new WidevineLicenseResource.Parser(mapper);
            // ListParser.newParser wraps the element parser, and its result is stored as the
            // ImmutableList the Builder field expects.
            mSubtitleUrlsLanguageListParser = ListParser.newParser(new SubtitleUrlLanguageOption.Parser(mapper));
            mTitleBookmarkParser = new TitleBookmark.Parser(mapper);
            mPRSExceptionParser = new PRSException.Parser(mapper);
            mTrickplayUrlsDebugInfoParser = new TrickplayUrlsDebugInfo.Parser(mapper);
            mPlaybackUrlsParser = new PlaybackUrls.Parser(mapper);
            mLegacyMetadataParser = new LegacyMetadata.Parser(mapper);
            mXRayFragmentBaseParser = new XRayFragmentBase.Parser(mapper);
            mSyeUrlsParser = ListParser.newParser(new SyeUrl.Parser(mapper));
            // The map values get their own PRSException parser instance, separate from
            // mPRSExceptionParser, while the keys go through an EnumParser over Resource.
            mexceptionMapParser = MapParser.newParser(EnumParser.newParser(Resource.class), new PRSException.Parser(mapper));
            mFairPlayLicenseParser =  new FairPlayLicense.Parser(mapper);
            mTitleParser = new Title.Parser(mapper);
            mTTSResponseParser = new TTSResponse.Parser(mapper);
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(mapper);
            mPlaybackUrlsDebugInfoParser = new PlaybackUrlsDebugInfo.Parser(mapper);
            mGetSyeUrlResponseParser = new GetSyeUrlResponse.Parser(mapper);
            mFairPlayApplicationCertificateParser = new FairPlayApplicationCertificate.Parser(mapper);
            mForcedNarrativesDebugInfoParser = new ForcedNarrativesDebugInfo.Parser(mapper);
            mChannelScheduleParser = new ChannelSchedule.Parser(mapper);
            mPlayReadyLicenseParser = new PlayReadyLicense.Parser(mapper);
            mGetLinearRestrictionsResponseParser = new GetLinearRestrictionsResponse.Parser(mapper);
            mGetPresetsOutputParser = new GetPresetsOutput.Parser(mapper);
            mResponseTitleRenditionParser = new ResponseTitleRendition.Parser(mapper);
            mTrickplayUrlsParser = new TrickplayUrls.Parser(mapper);
            mSubtitleUrlsDebugInfoParser = new SubtitleUrlsDebugInfo.Parser(mapper);
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(mapper);
            mAudioVideoUrlsDebugInfoParser = new AudioVideoUrlsDebugInfo.Parser(mapper);
            mDevicePlaybackConfigurationParser = new DevicePlaybackConfiguration.Parser(mapper);
            mSettingsResponseParser = new SettingsResponse.Parser(mapper);
            mCatalogMetadataDebugInfoParser = new CatalogMetadataDebugInfo.Parser(mapper);
        }

        /**
         * This is the entry point for an already-built tree. It wraps parseInternal in a trace
         * with the tree-specific label. The finally block ends the trace whether parsing returns
         * or throws, so a failed parse does not leave the trace open.
         */
        @Nonnull
        @Override
        public PlaybackResourcesResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tracing goes through the ServiceTypesProxy singleton, fetched on each call.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The token returned by beginTrace must be handed back to endTrace to close this
            // trace.
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackResourcesResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * This is the streaming entry point, traced under a label distinct from the tree path. The
         * parser must already be positioned on the object's START_OBJECT token, which
         * parseInternal checks before reading anything.
         */
        @Nonnull
        @Override
        public PlaybackResourcesResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("PlaybackResourcesResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // This runs even when parseInternal throws, so the trace is always closed.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Walks every field of the tree. Each known name goes to its sub-parser, and the result is
         * stored in the Builder. A JSON null stores null, which build() turns into an absent
         * Optional, and unknown names are ignored. A JsonContractException from one field is
         * reported and that field keeps its current value, so the result can lack fields the
         * server sent. IOException is not caught here and ends the parse.
         */
        @Nonnull
        private PlaybackResourcesResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Anything other than a JSON object, such as an array or a bare string, is rejected
            // before any field is read. Because this check sits outside the per-field try, its
            // failure goes straight to the caller.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackResourcesResponse");
            // One fresh Builder is used per call, so the Parser keeps no per-parse state and only
            // holds its sub-parsers.
            final Builder builder = new Builder();
            // Field names are visited in the tree's order, and each name's value is then looked up
            // with get.
            final Iterator<String> fieldNamesIterator = jsonNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                // The try covers a single field at a time, so one malformed field does not stop
                // the remaining fields from being read.
                try {
                    // Example: for {"error": null, "syeUrls": [...], "extra": 1}, builder.error
                    // stays null and is absent after build, builder.syeUrls is filled by the list
                    // parser, and "extra" falls into the default branch and is ignored.
                    switch (fieldName) {
                        case "legacyMetadata":
                            // The isNull check keeps an explicit JSON null away from the
                            // sub-parser, so a field sent as null and a field left out both end up
                            // absent.
                            builder.legacyMetadata = fieldValue.isNull() ? null : mLegacyMetadataParser.parse(fieldValue);
                            break;
                        case "xrayMetadata":
                            builder.xrayMetadata = fieldValue.isNull() ? null : mXRayFragmentBaseParser.parse(fieldValue);
                            break;
                        case "trickplayUrlsDebugInfo":
                            builder.trickplayUrlsDebugInfo = fieldValue.isNull() ? null : mTrickplayUrlsDebugInfoParser.parse(fieldValue);
                            break;
                        case "widevine2License":
                            builder.widevine2License = fieldValue.isNull() ? null : mWidevineLicenseResourceParser.parse(fieldValue);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = fieldValue.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(fieldValue);
                            break;
                        case "whisperSyncBookmark":
                            builder.whisperSyncBookmark = fieldValue.isNull() ? null : mTitleBookmarkParser.parse(fieldValue);
                            break;
                        case "error":
                            // The top-level error is parsed like any other resource. A failure
                            // while reading it is caught below, the same as for the others, and
                            // leaves error absent.
                            builder.error = fieldValue.isNull() ? null : mPRSExceptionParser.parse(fieldValue);
                            break;
                        case "playbackUrls":
                            builder.playbackUrls = fieldValue.isNull() ? null : mPlaybackUrlsParser.parse(fieldValue);
                            break;
                        case "forcedNarratives":
                            // This reuses the same list parser as subtitleUrls. The two lists are
                            // read independently, and one can fail while the other succeeds.
                            builder.forcedNarratives = fieldValue.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(fieldValue);
                            break;
                        case "syeUrls":
                            builder.syeUrls = fieldValue.isNull() ? null : mSyeUrlsParser.parse(fieldValue);
                            break;
                        case "errorsByResource":
                            // Each key is converted to a Resource constant by the enum parser
                            // inside mexceptionMapParser, and each value by its PRSException
                            // parser.
                            builder.errorsByResource = fieldValue.isNull() ? null : mexceptionMapParser.parse(fieldValue);
                            break;
                        case "fairPlayLicense":
                            builder.fairPlayLicense = fieldValue.isNull() ? null : mFairPlayLicenseParser.parse(fieldValue);
                            break;
                        case "catalogMetadata":
                            builder.catalogMetadata = fieldValue.isNull() ? null : mTitleParser.parse(fieldValue);
                            break;
                        case "transitionTimecodes":
                            builder.transitionTimecodes = fieldValue.isNull() ? null : mTTSResponseParser.parse(fieldValue);
                            break;
                        case "cuepointPlaylist":
                            builder.cuepointPlaylist = fieldValue.isNull() ? null : mCuepointPlaylistParser.parse(fieldValue);
                            break;
                        case "playbackUrlsDebugInfo":
                            builder.playbackUrlsDebugInfo = fieldValue.isNull() ? null : mPlaybackUrlsDebugInfoParser.parse(fieldValue);
                            break;
                        case "syeUrlsV2":
                            builder.syeUrlsV2 = fieldValue.isNull() ? null : mGetSyeUrlResponseParser.parse(fieldValue);
                            break;
                        case "fairPlayApplicationCertificate":
                            builder.fairPlayApplicationCertificate = fieldValue.isNull() ? null : mFairPlayApplicationCertificateParser.parse(fieldValue);
                            break;
                        case "forcedNarrativesDebugInfo":
                            builder.forcedNarrativesDebugInfo = fieldValue.isNull() ? null : mForcedNarrativesDebugInfoParser.parse(fieldValue);
                            break;
                        case "liveSchedule":
                            builder.liveSchedule = fieldValue.isNull() ? null : mChannelScheduleParser.parse(fieldValue);
                            break;
                        case "playReadyLicense":
                            builder.playReadyLicense = fieldValue.isNull() ? null : mPlayReadyLicenseParser.parse(fieldValue);
                            break;
                        case "linearRestrictions":
                            builder.linearRestrictions = fieldValue.isNull() ? null : mGetLinearRestrictionsResponseParser.parse(fieldValue);
                            break;
                        case "subtitlePresets":
                            builder.subtitlePresets = fieldValue.isNull() ? null : mGetPresetsOutputParser.parse(fieldValue);
                            break;
                        case "returnedTitleRendition":
                            builder.returnedTitleRendition = fieldValue.isNull() ? null : mResponseTitleRenditionParser.parse(fieldValue);
                            break;
                        case "trickplayUrls":
                            builder.trickplayUrls = fieldValue.isNull() ? null : mTrickplayUrlsParser.parse(fieldValue);
                            break;
                        case "subtitleUrlsDebugInfo":
                            builder.subtitleUrlsDebugInfo = fieldValue.isNull() ? null : mSubtitleUrlsDebugInfoParser.parse(fieldValue);
                            break;
                        case "audioVideoUrls":
                            builder.audioVideoUrls = fieldValue.isNull() ? null : mAudioVideoUrlsParser.parse(fieldValue);
                            break;
                        case "audioVideoUrlsDebugInfo":
                            builder.audioVideoUrlsDebugInfo = fieldValue.isNull() ? null : mAudioVideoUrlsDebugInfoParser.parse(fieldValue);
                            break;
                        case "devicePlaybackConfiguration":
                            builder.devicePlaybackConfiguration = fieldValue.isNull() ? null : mDevicePlaybackConfigurationParser.parse(fieldValue);
                            break;
                        case "playbackSettings":
                            builder.playbackSettings = fieldValue.isNull() ? null : mSettingsResponseParser.parse(fieldValue);
                            break;
                        case "catalogMetadataDebugInfo":
                            builder.catalogMetadataDebugInfo = fieldValue.isNull() ? null : mCatalogMetadataDebugInfoParser.parse(fieldValue);
                            break;
                        // Unrecognised names are dropped silently. The tree is already fully read,
                        // so nothing needs skipping here, unlike the streaming path.
                        default:
                            // Do nothing
                    }
                } catch (final JsonContractException e) {
                    // Logs through the proxy with the failing field name and then carries on with
                    // the next field. The Builder field is not reset, so it stays null unless it
                    // was set earlier.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            // Every field that was missing, null or failed to parse is still null here and becomes
            // absent.
            return  builder.build();
        }

        /**
         * This is the streaming counterpart of the tree walk above, with the same field routing
         * and null handling. The difference is that it consumes tokens itself, so unknown and
         * failed values are skipped explicitly to keep the parser aligned on field boundaries. An
         * IOException from the underlying parser is not caught and ends the parse.
         */
        @Nonnull
        private PlaybackResourcesResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // One fresh Builder is used per call, so this Parser instance holds no state between
            // parses.
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token. This method
            // does not advance to it and checks it before the first nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass reads one token. The loop ends once JsonValidator.isInsideObject rejects
            // the token just read, which ends reading of this object.
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                }

                // Any token other than a field name is passed over. After a sub-parser returns,
                // the next token read here is expected to be the following field name or the end
                // of the object.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                // The name is read while the parser is still on the FIELD_NAME token. The
                // following nextToken then moves onto the value, so sub-parsers start on its first
                // token.
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                // fieldValue is only the type of the value's first token. For an object or array
                // it is START_OBJECT or START_ARRAY, and only VALUE_NULL is handled specially.
                final JsonToken fieldValue = jsonParser.getCurrentToken();
                // Each sub-parser receives the parser on its value's first token. The loop's next
                // nextToken relies on the sub-parser stopping on the value's last token; one that
                // reads too far or too little would shift how later fields are read.
                try {
                    switch (fieldName) {
                        case "legacyMetadata":
                            // Stream example: the tokens FIELD_NAME "legacyMetadata" then
                            // VALUE_NULL leave builder.legacyMetadata null without calling the
                            // sub-parser. The null token is a single token, so the loop moves
                            // straight on to the next field.
                            builder.legacyMetadata = fieldValue == JsonToken.VALUE_NULL ? null : mLegacyMetadataParser.parse(jsonParser);
                            break;
                        case "xrayMetadata":
                            builder.xrayMetadata = fieldValue == JsonToken.VALUE_NULL ? null : mXRayFragmentBaseParser.parse(jsonParser);
                            break;
                        case "trickplayUrlsDebugInfo":
                            builder.trickplayUrlsDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mTrickplayUrlsDebugInfoParser.parse(jsonParser);
                            break;
                        case "widevine2License":
                            builder.widevine2License = fieldValue == JsonToken.VALUE_NULL ? null : mWidevineLicenseResourceParser.parse(jsonParser);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = fieldValue == JsonToken.VALUE_NULL ? null : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                            break;
                        case "whisperSyncBookmark":
                            builder.whisperSyncBookmark = fieldValue == JsonToken.VALUE_NULL ? null : mTitleBookmarkParser.parse(jsonParser);
                            break;
                        case "error":
                            builder.error = fieldValue == JsonToken.VALUE_NULL ? null : mPRSExceptionParser.parse(jsonParser);
                            break;
                        case "playbackUrls":
                            builder.playbackUrls = fieldValue == JsonToken.VALUE_NULL ? null : mPlaybackUrlsParser.parse(jsonParser);
                            break;
                        case "forcedNarratives":
                            // This uses the same shared list parser as subtitleUrls. If a key
                            // repeats in the stream, each occurrence overwrites the earlier one,
                            // so the last successful value wins.
                            builder.forcedNarratives = fieldValue == JsonToken.VALUE_NULL ? null : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                            break;
                        case "syeUrls":
                            builder.syeUrls = fieldValue == JsonToken.VALUE_NULL ? null : mSyeUrlsParser.parse(jsonParser);
                            break;
                        case "errorsByResource":
                            // The map is read from the stream token by token by
                            // mexceptionMapParser, which must leave the parser on the map's
                            // closing token, like every other sub-parser here.
                            builder.errorsByResource = fieldValue == JsonToken.VALUE_NULL ? null : mexceptionMapParser.parse(jsonParser);
                            break;
                        case "fairPlayLicense":
                            builder.fairPlayLicense = fieldValue == JsonToken.VALUE_NULL ? null : mFairPlayLicenseParser.parse(jsonParser);
                            break;
                        case "catalogMetadata":
                            builder.catalogMetadata = fieldValue == JsonToken.VALUE_NULL ? null : mTitleParser.parse(jsonParser);
                            break;
                        case "transitionTimecodes":
                            builder.transitionTimecodes = fieldValue == JsonToken.VALUE_NULL ? null : mTTSResponseParser.parse(jsonParser);
                            break;
                        case "cuepointPlaylist":
                            builder.cuepointPlaylist = fieldValue == JsonToken.VALUE_NULL ? null : mCuepointPlaylistParser.parse(jsonParser);
                            break;
                        case "playbackUrlsDebugInfo":
                            builder.playbackUrlsDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mPlaybackUrlsDebugInfoParser.parse(jsonParser);
                            break;
                        case "syeUrlsV2":
                            builder.syeUrlsV2 = fieldValue == JsonToken.VALUE_NULL ? null : mGetSyeUrlResponseParser.parse(jsonParser);
                            break;
                        case "fairPlayApplicationCertificate":
                            builder.fairPlayApplicationCertificate = fieldValue == JsonToken.VALUE_NULL ? null : mFairPlayApplicationCertificateParser.parse(jsonParser);
                            break;
                        case "forcedNarrativesDebugInfo":
                            builder.forcedNarrativesDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mForcedNarrativesDebugInfoParser.parse(jsonParser);
                            break;
                        case "liveSchedule":
                            builder.liveSchedule = fieldValue == JsonToken.VALUE_NULL ? null : mChannelScheduleParser.parse(jsonParser);
                            break;
                        case "playReadyLicense":
                            builder.playReadyLicense = fieldValue == JsonToken.VALUE_NULL ? null : mPlayReadyLicenseParser.parse(jsonParser);
                            break;
                        case "linearRestrictions":
                            builder.linearRestrictions = fieldValue == JsonToken.VALUE_NULL ? null : mGetLinearRestrictionsResponseParser.parse(jsonParser);
                            break;
                        case "subtitlePresets":
                            builder.subtitlePresets = fieldValue == JsonToken.VALUE_NULL ? null : mGetPresetsOutputParser.parse(jsonParser);
                            break;
                        case "returnedTitleRendition":
                            builder.returnedTitleRendition = fieldValue == JsonToken.VALUE_NULL ? null : mResponseTitleRenditionParser.parse(jsonParser);
                            break;
                        case "trickplayUrls":
                            builder.trickplayUrls = fieldValue == JsonToken.VALUE_NULL ? null : mTrickplayUrlsParser.parse(jsonParser);
                            break;
                        case "subtitleUrlsDebugInfo":
                            builder.subtitleUrlsDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mSubtitleUrlsDebugInfoParser.parse(jsonParser);
                            break;
                        case "audioVideoUrls":
                            builder.audioVideoUrls = fieldValue == JsonToken.VALUE_NULL ? null : mAudioVideoUrlsParser.parse(jsonParser);
                            break;
                        case "audioVideoUrlsDebugInfo":
                            builder.audioVideoUrlsDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mAudioVideoUrlsDebugInfoParser.parse(jsonParser);
                            break;
                        case "devicePlaybackConfiguration":
                            builder.devicePlaybackConfiguration = fieldValue == JsonToken.VALUE_NULL ? null : mDevicePlaybackConfigurationParser.parse(jsonParser);
                            break;
                        case "playbackSettings":
                            builder.playbackSettings = fieldValue == JsonToken.VALUE_NULL ? null : mSettingsResponseParser.parse(jsonParser);
                            break;
                        case "catalogMetadataDebugInfo":
                            builder.catalogMetadataDebugInfo = fieldValue == JsonToken.VALUE_NULL ? null : mCatalogMetadataDebugInfoParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown field, skipChildren passes over a whole nested object
                            // or array so that its inner field names are not mistaken for
                            // top-level ones. For a scalar value it does nothing, and the loop's
                            // next nextToken moves past it. Example: "extra": {"error": 1} is
                            // skipped entirely and leaves builder.error untouched.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // This tries to pass the rest of the failed value before reading on.
                    // skipChildren only acts when the current token opens an object or array, so
                    // where the sub-parser stopped decides how much is skipped.
                    jsonParser.skipChildren();
                    // Reports the failure with the field name and continues with the next token.
                    // The Builder keeps any earlier value for this field, or null if there was
                    // none.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            // Reached once the loop has left the object. Every field that was missing, null or
            // failed to parse becomes absent in the built response.
            return  builder.build();
        }
    }
}
