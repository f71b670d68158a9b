/*
 * Turns a streamed JSON playback resources response into a PlaybackResourcesWrapper. The generated
 * response parser reads the whole payload into a model first. A top-level service error returns at
 * once as an error-only wrapper. Otherwise the rendition and its selected entitlement must both be
 * present, and each optional section is mapped through an injected transformer or a small static
 * helper. The title id comes from the live schedule's channel id when a schedule exists, else from
 * the rendition, and that id is reused by the cloud bookmark step. Every derived value is then
 * passed positionally into one PlaybackResources, so the argument order must match its
 * constructor.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.drm.license.widevine.coral.model.WidevineLicenseResource;
import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atvbookmarking.TitleBookmark;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PRSOwnershipException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.PlaybackResourcesResponse;
import com.amazon.atvplaybackresource.PlaybackResourcesResponse.Parser;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SelectedEntitlement;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvtransitiontimecodeservice.SkipElement;
import com.amazon.atvtransitiontimecodeservice.TTSResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.liveschedule.ChannelScheduleParser;
import com.amazon.avod.playbackclient.displaymode.PlaybackUhdUtils;
import com.amazon.avod.playbackclient.resume.internal.Bookmark;
import com.amazon.avod.servicetypes.transformers.coverarttitlemodel.TitleDecorationTransformer;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps no per-response state of its own; every field is a final collaborator set once in the
 * constructor and only read during parse.
 */
public class PlaybackResourceParser implements JacksonJsonStreamParser<PlaybackResourcesWrapper> {
    /**
     * Passed as true for the forced-narrative list and negated to false for ordinary subtitles, so
     * one transformer marks the two lists differently.
     */
    private static final boolean IS_FORCED_NARRATIVE = true;

    private final Parser mPlaybackResourcesResponseParser;
    private final ChannelScheduleParser mChannelScheduleParser;
    private final TitleDecorationTransformer mTitleDecorationTransformer;
    private final SubtitleTransformer mSubtitleTransformer;
    private final TrickplayUrlTransformer mTrickplayUrlTransformer;
    private final PlaybackUrlsTransformer mPlaybackUrlsTransformer;
    private final PlaybackUhdUtils mPlaybackUhdUtils;

    /**
     * Default wiring: builds each collaborator fresh, with the response parser bound to the shared
     * JacksonCache object mapper.
     */
    public PlaybackResourceParser() {
        this(new Parser(JacksonCache.OBJECT_MAPPER),
                new ChannelScheduleParser(),
                new TitleDecorationTransformer(),
                new SubtitleTransformer(),
                new TrickplayUrlTransformer(),
                new PlaybackUrlsTransformer(),
                new PlaybackUhdUtils());
    }

    /**
     * Package-private so callers in this package, such as tests, can inject collaborators; each
     * one is null-checked here, so a missing dependency fails at construction rather than in the
     * middle of a parse.
     */
    PlaybackResourceParser(@Nonnull final Parser playbackResourcesResponseParser,
                           @Nonnull final ChannelScheduleParser channelScheduleParser,
                           @Nonnull final TitleDecorationTransformer titleDecorationTransformer,
                           @Nonnull final SubtitleTransformer subtitleTransformer,
                           @Nonnull final TrickplayUrlTransformer trickplayUrlTransformer,
                           @Nonnull final PlaybackUrlsTransformer playbackUrlsTransformer,
                           @Nonnull final PlaybackUhdUtils playbackUhdUtils) {
        mPlaybackResourcesResponseParser = Preconditions.checkNotNull(playbackResourcesResponseParser,
                "playbackResourcesResponseParser");
        mChannelScheduleParser = Preconditions.checkNotNull(channelScheduleParser, "channelScheduleParser");
        mTitleDecorationTransformer = Preconditions.checkNotNull(titleDecorationTransformer,
                "titleDecorationTransformer");
        mSubtitleTransformer = Preconditions.checkNotNull(subtitleTransformer, "subtitleTransformer");
        mTrickplayUrlTransformer = Preconditions.checkNotNull(trickplayUrlTransformer, "trickplayUrlTransformer");
        mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer, "playbackUrlsTransformer");
        mPlaybackUhdUtils = Preconditions.checkNotNull(playbackUhdUtils, "playbackUhdUtils");
    }

    @Override
    @Nonnull
    public PlaybackResourcesWrapper parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
        // Consumes the stream into the generated response model; everything below reads that model
        // and never touches the JsonParser again.
        final PlaybackResourcesResponse response = mPlaybackResourcesResponseParser.parse(jsonParser);

        // A top-level error takes precedence over everything else: the wrapper carries only the
        // error, and no rendition, entitlement or URL field is inspected even if present.
        if (response.error.isPresent()) {
            final PRSException error = response.error.get();
            return new PlaybackResourcesWrapper(error);
        }

        // Absent both when catalog metadata is missing and when it is some Title other than
        // TitleV1; cover art then becomes absent and runtime becomes 0.
        final Optional<TitleV1> decoratedTitle = getDecoratedTitle(response.catalogMetadata);

        final ResponseTitleRendition titleRendition = response.returnedTitleRendition.orNull();
        // Once there is no top-level error, the rendition and its entitlement are mandatory;
        // missing either is thrown as a contract failure instead of being wrapped.
        if (titleRendition == null) {
            throw new JsonContractException("No title rendition present");
        }

        @SuppressWarnings("ConstantConditions")
        final SelectedEntitlement selectedEntitlement = titleRendition.selectedEntitlement.orNull();
        if (selectedEntitlement == null) {
            throw new JsonContractException("No entitlement info");
        }

        // The schedule parser receives the rendition's lookback seconds and the linear
        // restrictions along with the raw schedule; with no schedule, no live model is built and
        // the id falls back to the rendition.
        final Optional<ChannelScheduleModel> liveSchedule = response.liveSchedule.isPresent()
                ? Optional.of(mChannelScheduleParser.parse(
                        response.liveSchedule.get(),
                        titleRendition.liveLookbackSec,
                        response.linearRestrictions))
                : Optional.<ChannelScheduleModel>absent();

        // Must run after the live schedule is built, because a live response takes its id from the
        // channel and not from the rendition.
        final String titleId = getTitleId(liveSchedule, titleRendition);

        final Optional<EntitlementType> entitlementType = selectedEntitlement.entitlementType;

        // Fall back to an empty map when the response carries no per-resource errors.
        final ImmutableMap<Resource, PRSException> errorsByResource = response.errorsByResource.isPresent()
                ? response.errorsByResource.get()
                : ImmutableMap.<Resource, PRSException>of();

        // Null rather than absent when the response has no playback URLs; it is wrapped with
        // Optional.fromNullable further down. The transformer receives the Optionals themselves,
        // including the rendition, not unwrapped values.
        @Nullable final AudioVideoUrls audioVideoUrls = response.playbackUrls.isPresent()
                ? mPlaybackUrlsTransformer.transform(response.playbackUrls, response.playbackSettings,
                response.returnedTitleRendition)
                : null;

        final Optional<CoverArtTitleModel> coverArtTitleModel = getCoverArtTitleModel(decoratedTitle);

        // Built from the raw catalog metadata Optional rather than the TitleV1-narrowed one, so it
        // does not depend on the instanceof check in getDecoratedTitle.
        Optional<ContentRestrictionDataModel> contentRestrictionDataModel = ContentRestrictionDataModel.newBuilder()
                .buildFromTitleCard(response.catalogMetadata);

        // Always absent at this point, because a present error already returned above; it still
        // fills the error slot of PlaybackResources.
        final Optional<PRSException> error = response.error;
        // Audio tracks are also read from the raw catalog metadata, not from the narrowed title.
        final ImmutableList<AudioLanguageAsset> catalogAudioTracks = AudioAssetTransformer.fromDecoratedTitle(response.catalogMetadata);
        final ImmutableList<Subtitle> subtitles = mSubtitleTransformer.transform(response.subtitleUrls, !IS_FORCED_NARRATIVE);
        final ImmutableList<Subtitle> forcedNarratives = mSubtitleTransformer.transform(response.forcedNarratives, IS_FORCED_NARRATIVE);
        final ImmutableMultimap<String, String> trickplayUrls = mTrickplayUrlTransformer.transform(response.trickplayUrls);
        // Credits start, auto-play timer and skip elements all come from the same
        // transition-timecode response, and each helper yields absent when that response is
        // missing.
        final Optional<Long> creditsTimecode = getCreditsTimecode(response.transitionTimecodes);
        final Optional<Long> autoPlayTimer = getAutoPlayTimer(response.transitionTimecodes);
        final Optional<ImmutableList<SkipElement>> skipElements = getSkipElements(response.transitionTimecodes);

        final Optional<XRayFragmentBase> xrayFragmentBase = response.xrayMetadata;
        // Takes the resolved titleId, so on a live response the channel id is what appears in the
        // bookmark's missing-update-time message.
        final Optional<Bookmark> cloudBookmarkOpt = getCloudBookmark(titleId, response.whisperSyncBookmark);
        final long runtimeMillis = getRuntimeMillis(decoratedTitle);
        final boolean isUhd = mPlaybackUhdUtils.isUhdPlaybackAvailable(titleRendition);
        // Because the top-level error is absent here, orNull gives null and the ownership test is
        // false, so in practice only a rights exception on the entitlement makes this false.
        final boolean isEntitled = isEntitled(response.error, selectedEntitlement);
        final Optional<Boolean> rentalClockStarted = selectedEntitlement.isRentalClockStarted;
        final Optional<Integer> selectedEntitlementHoursToPlayback = selectedEntitlement.rentalTermHoursToPlayback;
        final Optional<PRSException> rightsException = selectedEntitlement.rightsException;
        final Optional<GetPresetsOutput> subtitlePresets = response.subtitlePresets;
        final Optional<CuepointPlaylist> cuepoints = response.cuepointPlaylist;
        final Optional<AudioVideoUrls> audioVideoUrlsOpt = Optional.fromNullable(audioVideoUrls);
        final Optional<PlayReadyLicense> playReadyLicense = response.playReadyLicense;
        final Optional<WidevineLicenseResource> widevineLicense = response.widevine2License;
        final Optional<ResponseTitleRendition> returnedTitles = response.returnedTitleRendition;
        final Optional<GetSyeUrlResponse> syeUrlResponse = response.syeUrlsV2;

        // Arguments are positional and many share a type (two ImmutableList<Subtitle>, two
        // Optional<PRSException>, several Optional<Long>), so a reordering here or in the
        // constructor still compiles but silently swaps values.
        final PlaybackResources data = new PlaybackResources(
                titleId,
                entitlementType,
                coverArtTitleModel,
                contentRestrictionDataModel,
                liveSchedule,
                error,
                catalogAudioTracks,
                subtitles,
                forcedNarratives,
                trickplayUrls,
                creditsTimecode,
                autoPlayTimer,
                skipElements,
                xrayFragmentBase,
                cloudBookmarkOpt,
                runtimeMillis,
                isUhd,
                isEntitled,
                rentalClockStarted,
                selectedEntitlementHoursToPlayback,
                rightsException,
                subtitlePresets,
                cuepoints,
                audioVideoUrlsOpt,
                playReadyLicense,
                widevineLicense,
                returnedTitles,
                syeUrlResponse,
                errorsByResource);
        return new PlaybackResourcesWrapper(data);
    }

    /**
     * Example: no error and no rights exception gives true; a PRSOwnershipException as the error,
     * or any rights exception on the entitlement, gives false. A null from orNull fails the
     * instanceof and so counts as no ownership failure.
     */
    private static boolean isEntitled(@Nonnull final Optional<PRSException> prsError, @Nonnull final SelectedEntitlement selectedEntitlement) {
        @Nullable final PRSException raw = prsError.orNull();
        return !((raw instanceof PRSOwnershipException) || selectedEntitlement.rightsException.isPresent());
    }

    /**
     * A present schedule with no channel id is a contract failure even if the rendition has a
     * title id; the rendition is consulted only when there is no schedule at all.
     */
    private static String getTitleId(
            @Nonnull final Optional<ChannelScheduleModel> liveSchedule,
            @Nonnull final ResponseTitleRendition titleRendition) throws JsonContractException {
        if (liveSchedule.isPresent()) {
            final String channelId = liveSchedule.get().getChannelId().orNull();
            if (channelId != null) {
                return channelId;
            } else {
                throw new JsonContractException("Missing channel id");
            }
        }

        final String titleId = titleRendition.titleId.orNull();
        if (titleId != null) {
            return titleId;
        } else {
            throw new JsonContractException("TitleId missing");
        }
    }

    /**
     * An absent Title and any Title that is not a TitleV1 both become absent, so later steps only
     * ever see the V1 shape.
     */
    private static Optional<TitleV1> getDecoratedTitle(@Nonnull final Optional<Title> titleModelOpt) {
        @Nullable final Title titleModel = titleModelOpt.orNull();
        @Nullable final TitleV1 decoratedTitle = titleModel instanceof TitleV1 ? (TitleV1) titleModel : null;
        return Optional.fromNullable(decoratedTitle);
    }

    /**
     * A failed transform is logged and downgraded to absent, so a cover-art problem does not fail
     * the whole parse.
     */
    private Optional<CoverArtTitleModel> getCoverArtTitleModel(@Nonnull final Optional<TitleV1> decoratedTitle) {
        if (!decoratedTitle.isPresent()) {
            return Optional.absent();
        }

        CoverArtTitleModel coverArtTitleModel;
        try {
            coverArtTitleModel = mTitleDecorationTransformer.transform(decoratedTitle.get());
        } catch (final TransformException e) {
            DLog.logf("Error transforming CoverArtTitleModel");
            return Optional.absent();
        }

        return Optional.of(coverArtTitleModel);
    }

    /**
     * Returns 0 when the title is absent, its catalog fragment is missing or not a
     * CatalogFragmentV1, or the runtime is missing. Negative runtimes are clamped before
     * conversion: -5 becomes 0 ms and 90 becomes 90000 ms, which keeps the non-negative check in
     * PlaybackResources from firing.
     */
    private static long getRuntimeMillis(@Nonnull final Optional<TitleV1> decoratedTitle) {
        if (!decoratedTitle.isPresent()) {
            return 0;
        }
        final CatalogFragment catalogFragment = decoratedTitle.get().catalog.orNull();
        if (!(catalogFragment instanceof CatalogFragmentV1)) {
            return 0;
        }

        final CatalogFragmentV1 catalogFragmentV1 = (CatalogFragmentV1) catalogFragment;
        final int runtimeSeconds = Math.max(catalogFragmentV1.runtimeSeconds.or(0), 0);
        return TimeUnit.SECONDS.toMillis(runtimeSeconds);
    }

    /**
     * Each of these three helpers returns the matching field of the transition-timecode response
     * as it stands, or absent when that response is missing.
     */
    private static Optional<Long> getCreditsTimecode(@Nonnull final Optional<TTSResponse> ttsResponse) {
        return ttsResponse.isPresent() ?
                ttsResponse.get().outroCreditsStart :
                Optional.<Long>absent();
    }

    private static Optional<Long> getAutoPlayTimer(@Nonnull final Optional<TTSResponse> ttsResponse) {
        return ttsResponse.isPresent() ?
                ttsResponse.get().autoPlayTimer :
                Optional.<Long>absent();
    }

    private static Optional<ImmutableList<SkipElement>> getSkipElements(@Nonnull final Optional<TTSResponse> ttsResponse) {
        return ttsResponse.isPresent() ?
                ttsResponse.get().skipElements :
                Optional.<ImmutableList<SkipElement>>absent();
    }

    /**
     * Seconds are converted to milliseconds before the sign check, so a timecode of -3 becomes
     * -3000 and yields absent; a missing bookmark or a bookmark without a timecode also yields
     * absent.
     */
    private static Optional<Bookmark> getCloudBookmark(@Nonnull final String titleId,
            @Nonnull final Optional<TitleBookmark> cloudBookmarkOpt) {
        final TitleBookmark cloudBookmark = cloudBookmarkOpt.orNull();
        if (cloudBookmark != null && cloudBookmark.timecodeSec.isPresent()) {
            final long timecodeSec = cloudBookmark.timecodeSec.get();
            final long timecodeMillis = TimeUnit.SECONDS.toMillis(timecodeSec);

            if (timecodeMillis < 0) {
                return Optional.absent();
            }

            Preconditions2.checkArgumentWeakly(cloudBookmark.updateTime.isPresent(),
                    "Server did not include update time on otherwise valid bookmark (titleId: %s)", titleId);

            // When the server omitted the update time, the bookmark is stamped with the current
            // time; the fallback Date is created even when the update time is present.
            final Date updateTime = cloudBookmark.updateTime.or(new Date());
            return Optional.of(Bookmark.forTimecodeAtTime(timecodeMillis, updateTime.getTime()));
        }
        return Optional.absent();
    }
}
