/*
 * Immutable value holder for one successfully parsed playback resources response. The
 * package-private constructor null-checks every reference argument and rejects a negative runtime,
 * and each getter returns the stored value unchanged. Optional members mark sections the response
 * lacked, while the list, multimap and map members are never optional and may simply be empty. It
 * holds a single title id, which getAllTitleIds wraps in a one-element list.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.drm.license.widevine.coral.model.WidevineLicenseResource;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvtransitiontimecodeservice.SkipElement;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.playbackclient.resume.internal.Bookmark;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * All the data that was returned in the Playback Resources response.
 */
public class PlaybackResources {

    /**
     * Channel id for live responses, otherwise the rendition's title id, as resolved by
     * PlaybackResourceParser.
     */
    private final String mTitleId;
    private final Optional<EntitlementType> mEntitlementType;
    private final Optional<CoverArtTitleModel> mCoverArtTitleModel;
    private final Optional<ContentRestrictionDataModel> mContentRestrictionDataModel;
    private final Optional<ChannelScheduleModel> mChannelSchedule;
    /**
     * When built by PlaybackResourceParser this is always absent, since that parser returns
     * top-level errors in a separate wrapper before reaching this class.
     */
    private final Optional<PRSException> mError;
    private final ImmutableList<AudioLanguageAsset> mCatalogAudioTracks;
    private final ImmutableList<Subtitle> mSubtitles;
    private final ImmutableList<Subtitle> mForcedNarratives;
    private final ImmutableMultimap<String, String> mTrickplayUrls;
    private final Optional<Long> mCreditsTimecode;
    private final Optional<Long> mAutoPlayTimerMs;
    private final Optional<ImmutableList<SkipElement>> mSkipElements;
    private final Optional<XRayFragmentBase> mXrayMetadata;
    private final Optional<Bookmark> mCloudBookmark;
    /**
     * Zero when the catalog gave no usable runtime or a negative one; the constructor guarantees
     * it is never negative.
     */
    private final long mRuntimeMillis;
    private final boolean mIsUhd;
    /**
     * Derived rather than copied from the response: false when the entitlement carries a rights
     * exception or the top-level error is an ownership exception.
     */
    private final boolean mIsEntitled;
    private final Optional<Boolean> mIsRentalClockStarted;
    private final Optional<Integer> mRentalTermHoursToPlayback;
    private final Optional<PRSException> mRightsException;
    private final Optional<GetPresetsOutput> mSubtitlePresets;
    private final Optional<CuepointPlaylist> mCuepointPlaylist;
    /**
     * Absent when the response carried no playback URLs.
     */
    private final Optional<AudioVideoUrls> mAudioVideoUrls;
    private final Optional<PlayReadyLicense> mPlayReadyLicense;
    private final Optional<WidevineLicenseResource> mWidevineLicenseResource;
    /**
     * The parser only builds this object when a rendition is present, so on that path this is
     * never absent.
     */
    private final Optional<ResponseTitleRendition> mResponseTitleRendition;
    private final Optional<GetSyeUrlResponse> mGetSyeUrlResponse;
    /**
     * Empty rather than absent when the response reported no per-resource errors.
     */
    private final ImmutableMap<Resource, PRSException> mErrorsByResource;

    /**
     * Only code in this package can build instances. Every Optional or collection argument must be
     * non-null, so pass absent or empty instead; runtimeMillis must be zero or more; the two
     * booleans are stored as given.
     */
    PlaybackResources(
            @Nonnull final String titleId,
            @Nonnull final Optional<EntitlementType> entitlementType,
            @Nonnull final Optional<CoverArtTitleModel> coverArtTitleModel,
            @Nonnull final Optional<ContentRestrictionDataModel> contentRestrictionDataModel,
            @Nonnull final Optional<ChannelScheduleModel> channelSchedule,
            @Nonnull final Optional<PRSException> error,
            @Nonnull final ImmutableList<AudioLanguageAsset> catalogAudioTracks,
            @Nonnull final ImmutableList<Subtitle> subtitles,
            @Nonnull final ImmutableList<Subtitle> forcedNarratives,
            @Nonnull final ImmutableMultimap<String, String> trickplayUrls,
            @Nonnull final Optional<Long> creditsTimecode,
            @Nonnull final Optional<Long> autoPlayTimerMs,
            @Nonnull final Optional<ImmutableList<SkipElement>> skipElements,
            @Nonnull final Optional<XRayFragmentBase> xrayMetadata,
            @Nonnull final Optional<Bookmark> cloudBookmark,
            @Nonnegative final long runtimeMillis,
            final boolean isUhd,
            final boolean isEntitled,
            @Nonnull final Optional<Boolean> isRentalClockStarted,
            @Nonnull final Optional<Integer> rentalTermHoursToPlayback,
            @Nonnull final Optional<PRSException> rightsException,
            @Nonnull final Optional<GetPresetsOutput> subtitlePresets,
            @Nonnull final Optional<CuepointPlaylist> cuepointPlaylist,
            @Nonnull final Optional<AudioVideoUrls> audioVideoUrls,
            @Nonnull final Optional<PlayReadyLicense> playReadyLicense,
            @Nonnull final Optional<WidevineLicenseResource> widevineLicenseResource,
            @Nonnull final Optional<ResponseTitleRendition> responseTitleRendition,
            @Nonnull final Optional<GetSyeUrlResponse> syeUrls,
            @Nonnull final ImmutableMap<Resource, PRSException> errorsByResource)
    {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mEntitlementType = Preconditions.checkNotNull(entitlementType, "entitlementType");
        mCoverArtTitleModel = Preconditions.checkNotNull(coverArtTitleModel, "coverArtTitleModel");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel,
                "contentRestrictionDataModel");
        mChannelSchedule = Preconditions.checkNotNull(channelSchedule, "channelSchedule");
        mError = Preconditions.checkNotNull(error, "error");
        mCatalogAudioTracks = Preconditions.checkNotNull(catalogAudioTracks, "catalogAudioTracks");
        mSubtitles = Preconditions.checkNotNull(subtitles, "subtitles");
        mForcedNarratives = Preconditions.checkNotNull(forcedNarratives, "forcedNarratives");
        mTrickplayUrls = Preconditions.checkNotNull(trickplayUrls, "trickplayUrls");
        mCreditsTimecode = Preconditions.checkNotNull(creditsTimecode, "creditsTimecode");
        mAutoPlayTimerMs = Preconditions.checkNotNull(autoPlayTimerMs, "autoPlayTimerMs");
        mSkipElements = Preconditions.checkNotNull(skipElements, "skipElements");
        mXrayMetadata = Preconditions.checkNotNull(xrayMetadata, "xrayMetadata");
        mCloudBookmark = Preconditions.checkNotNull(cloudBookmark, "cloudBookmark");
        // The one range check among the assignments; the parser clamps runtime at 0, so values it
        // supplies pass.
        mRuntimeMillis = Preconditions2.checkNonNegative(runtimeMillis, "runtimeMillis");
        mIsUhd = isUhd;
        mIsEntitled = isEntitled;
        mIsRentalClockStarted = Preconditions.checkNotNull(isRentalClockStarted, "isRentalClockStarted");
        mRentalTermHoursToPlayback = Preconditions.checkNotNull(rentalTermHoursToPlayback,
                "rentalTermHoursToPlayback");
        mRightsException = Preconditions.checkNotNull(rightsException, "rightsException");
        mSubtitlePresets = Preconditions.checkNotNull(subtitlePresets, "subtitlePresets");
        mCuepointPlaylist = Preconditions.checkNotNull(cuepointPlaylist, "cuepointPlaylist");
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        mPlayReadyLicense = Preconditions.checkNotNull(playReadyLicense, "playReadyLicense");
        mWidevineLicenseResource = Preconditions.checkNotNull(widevineLicenseResource, "widevineLicenseResource");
        mResponseTitleRendition = Preconditions.checkNotNull(responseTitleRendition, "responseTitleRendition");
        mGetSyeUrlResponse = Preconditions.checkNotNull(syeUrls, "syeUrls");
        mErrorsByResource = Preconditions.checkNotNull(errorsByResource, "errorsByResource");
    }

    @Nonnull
    public Optional<EntitlementType> getEntitlementType() {
        return mEntitlementType;
    }

    @Nonnull
    public Optional<CoverArtTitleModel> getCoverArtTitleModel() {
        return mCoverArtTitleModel;
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getContentRestrictionDataModel() {
        return mContentRestrictionDataModel;
    }

    @Nonnull
    public Optional<ChannelScheduleModel> getChannelSchedule() {
        return mChannelSchedule;
    }

    /**
     * Same as getError().isPresent(), so it is false for any instance the parser builds.
     */
    @Deprecated
    public boolean hasError() {
        return mError.isPresent();
    }

    @Deprecated
    @Nonnull
    public Optional<PRSException> getError() {
        return mError;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * Always a one-element list holding the same id that getTitleId returns.
     */
    @Nonnull
    public ImmutableList<String> getAllTitleIds() {
        return ImmutableList.of(mTitleId);
    }

    @Nonnull
    public ImmutableList<AudioLanguageAsset> getCatalogAudioTracks() {
        return mCatalogAudioTracks;
    }

    @Nonnull
    public ImmutableMultimap<String, String> getTrickplayUrls() {
        return mTrickplayUrls;
    }

    @Nonnull
    public ImmutableList<Subtitle> getForcedNarratives() {
        return mForcedNarratives;
    }

    @Nonnull
    public ImmutableList<Subtitle> getSubtitles() {
        return mSubtitles;
    }

    @Nonnull
    public Optional<Long> getCreditsTimecode() {
        return mCreditsTimecode;
    }

    @Nonnull
    public Optional<Long> getAutoPlayTimerMs() {
        return mAutoPlayTimerMs;
    }

    @Nonnull
    public Optional<ImmutableList<SkipElement>> getSkipElements() {
        return mSkipElements;
    }

    @Nonnull
    public Optional<XRayFragmentBase> getXrayMetadata() {
        return mXrayMetadata;
    }

    @Nonnull
    public Optional<Bookmark> getCloudBookmark() {
        return mCloudBookmark;
    }

    /**
     * Milliseconds; 0 covers both a missing and a negative catalog runtime, not only a zero-length
     * title.
     */
    public long getRuntimeMillis() {
        return mRuntimeMillis;
    }

    public boolean isUhd() {
        return mIsUhd;
    }

    /**
     * Follows the rule in PlaybackResourceParser.isEntitled; for parser-built instances it is
     * false exactly when getRightsException is present.
     */
    public boolean isEntitled() {
        return mIsEntitled;
    }

    public Optional<PRSException> getRightsException() {
        return mRightsException;
    }

    @Nonnull
    public Optional<Boolean> isRentalClockStarted() {
        return mIsRentalClockStarted;
    }

    @Nonnull
    public Optional<Integer> getRentalTermHoursToPlayback() {
        return mRentalTermHoursToPlayback;
    }

    @Nonnull
    public Optional<GetPresetsOutput> getSubtitlePresets() {
        return mSubtitlePresets;
    }

    @Nonnull
    public Optional<CuepointPlaylist> getCuepointPlaylist() {
        return mCuepointPlaylist;
    }

    /**
     * Present exactly when the response contained playback URLs, as the parser maps a null
     * transform result to absent.
     */
    @Nonnull public Optional<AudioVideoUrls> getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Nonnull public Optional<PlayReadyLicense> getPlayReadyLicense() {
        return mPlayReadyLicense;
    }

    @Nonnull
    public Optional<WidevineLicenseResource> getWidevineLicenseResource() {
        return mWidevineLicenseResource;
    }

    @Nonnull public Optional<ResponseTitleRendition> getResponseTitleRendition() {
        return mResponseTitleRendition;
    }

    /**
     * Returns the whole GetSyeUrlResponse that was passed in as syeUrls, not a list of URLs.
     */
    @Nonnull public Optional<GetSyeUrlResponse> getSyeUrls() {
        return mGetSyeUrlResponse;
    }

    /**
     * Keys are the resources that failed; an empty map means none did.
     */
    @Nonnull
    public ImmutableMap<Resource, PRSException> getErrorsByResource() {
        return mErrorsByResource;
    }
}
