package com.amazon.avod.servicetypes.transformers.coverarttitlemodel;

import com.amazon.atv.discovery.TitleActions;
import com.amazon.atv.discovery.TitleActionsV1;
import com.amazon.atv.discovery.TitleCard;
import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.AccessibilityFragment;
import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.ComputedFragment;
import com.amazon.atv.title.v1.FamilyFragment;
import com.amazon.atv.title.v1.Fragment;
import com.amazon.atv.title.v1.ImagesFragment;
import com.amazon.atv.title.v1.ReviewsFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.Contributors;
import com.amazon.atv.title.v1.fragment.catalog.v1.TitleType;
import com.amazon.atv.title.v1.fragment.computed.v1.ComputedFragmentV1;
import com.amazon.atv.title.v1.fragment.family.v1.FamilyFragmentV1;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.reviews.v1.AmazonRating;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.discovery.collections.RemoveAction;
import com.amazon.avod.page.pagination.Analytics;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.MarkedUpStringFormatter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transformer that builds a cover art title model out of a decorated title. Should contain
 * all the required logic to transform one type of data into the other.
 */
public class TitleDecorationTransformer {

    // Image keys that are necessary for cover art functionality.
    private static final String TITLE = "title";

    /**
     * Keys looked up in the images fragment's URL map. Each one fills the TitleImageUrls slot of
     * the matching type.
     */
    private static final String REGULAR_IMAGE = "android-1x";
    private static final String REGULAR_IMAGE_PRIME = "android-1x-prime";
    private static final String WIDE_IMAGE = "android-169-1x";
    private static final String WIDE_IMAGE_PRIME = "android-169-1x-prime";

    /**
     * Hero prefers HERO and falls back to TITLE_HERO. SEASON_HERO fills its own slot.
     */
    private static final String TITLE_HERO = "title_hero";
    private static final String HERO = "hero";
    private static final String SEASON_HERO = "non-episode";

    private static final ImmutableMap<TitleType, ContentType> TITLE_TYPE_MAP;

    static {
        // Each TitleType handled by the transformer must appear here, or titles of that type are
        // rejected with TransformException.
        final ImmutableMap<TitleType, ContentType> titleTypeMap = ImmutableMap.<TitleType, ContentType>builder()
                .put(TitleType.MOVIE, ContentType.MOVIE)
                .put(TitleType.SHOW, ContentType.SERIES)
                .put(TitleType.SEASON, ContentType.SEASON)
                .put(TitleType.EPISODE, ContentType.EPISODE)
                .build();
        // Checks the mapped values against ContentType, ignoring LIVE_EVENT
        TITLE_TYPE_MAP = Preconditions2.checkFullValueMappingWithBlacklist(ContentType.class, titleTypeMap, ImmutableSet.of(ContentType.LIVE_EVENT));
    }

    private final MarkedUpStringFormatter mMarkedUpStringFormatter;

    public TitleDecorationTransformer() {
        this(new MarkedUpStringFormatter());
    }

    TitleDecorationTransformer(@Nonnull final MarkedUpStringFormatter markedUpStringFormatter)
    {
        // Package-private so a formatter can be injected. The public constructor uses a new
        // default formatter.
        mMarkedUpStringFormatter = Preconditions.checkNotNull(markedUpStringFormatter, "markedUpStringFormatter");
    }

    /**
     * Transforms the responses from Discovery API into a model used by Cover art.
     *
     * @param titleCard the title card from the Discovery API response, not null.
     * @param pageAnalytics analytics information for the page/collection that title the card came from, not null.
     *
     * @return the CoverArtTitleModel, not null.
     *
     * @throws TransformException if something's wrong.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleCard titleCard,
                                        @Nonnull final Optional<Analytics> pageAnalytics) throws TransformException {
        // Delegates with no remove action.
        return transform(titleCard, pageAnalytics, Optional.absent());
    }

    /**
     * Transforms the responses from Discovery API into a model used by Cover art.
     *
     * @param titleCard the title card from the Discovery API response, not null.
     * @param pageAnalytics analytics information for the page/collection that title the card came from, not null.
     * @param removeAction optional remove action for the title, not null.
     *
     * @return the CoverArtTitleModel, not null.
     *
     * @throws TransformException if something's wrong.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleCard titleCard,
                                        @Nonnull final Optional<Analytics> pageAnalytics,
                                        @Nonnull final Optional<RemoveAction> removeAction) throws TransformException {
        Preconditions.checkNotNull(titleCard, "titleCard");

        // A decorated title is required, while title actions are optional and only affect offers
        // text and isPlayable.
        if (!titleCard.decoratedTitle.isPresent()) {
            throw new TransformException("Required decorated title is not available in the input TitleCard");
        }

        final Optional<Analytics> titleAnalytics = Analytics.from(titleCard.analytics);
        final ImmutableMap<String, String> combinedAnalytics =  Analytics.combine(Analytics.from(titleCard.analytics), ImmutableList.of(pageAnalytics));
        // Cascade analytics come only from the card's own analytics. Page analytics feed the
        // combined map but never the cascade map.
        final ImmutableMap<String, String> combinedCascadeAnalytics = titleAnalytics.isPresent() && titleAnalytics.get().mCascade.isPresent() ?
                titleAnalytics.get().mCascade.get() : ImmutableMap.<String, String>of();
        final CoverArtTitleModel.Builder coverArtModelBuilder = CoverArtTitleModel.newBuilder();
        coverArtModelBuilder.setAnalytics(combinedAnalytics).setCascadeAnalytics(combinedCascadeAnalytics);

        // The remove action is stored as given, and absent stays absent.
        coverArtModelBuilder.setRemoveAction(removeAction);

        // The cast is unchecked. A decorated title of another version fails with
        // ClassCastException, not TransformException.
        transformDecoratedTitle((TitleV1) titleCard.decoratedTitle.get(), coverArtModelBuilder);

        final Optional<TitleActions> titleActions = titleCard.titleActions;
        // transformTitleActions writes into the same builder, so the final model is built from
        // that builder below.
        transformTitleActions(titleActions, coverArtModelBuilder).build();

        return coverArtModelBuilder.build();
    }

    /**
     * Transforms the decorated titles from Discovery API into a model used by Cover art.
     *
     * @param decoratedTitle the decorated title from the Discovery API response, not null.
     *
     * @return the CoverArtTitleModel, not null.
     *
     * @throws TransformException if something's wrong.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleV1 decoratedTitle) throws TransformException {
        // This path has no card, so no remove action is set and title actions are never applied.
        return transform(decoratedTitle, Analytics.EMPTY_ANALYTICS, Analytics.EMPTY_ANALYTICS);
    }

    /**
     * Transforms the decorated titles from Discovery API into a model used by Cover art.
     *
     * @param decoratedTitle the decorated title from the Discovery API response, not null.
     * @param analytics the analytics, not null.
     * @param cascadeAnalytics the cascade analytics, not null.
     *
     * @return the CoverArtTitleModel, not null.
     *
     * @throws TransformException if something's wrong.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleV1 decoratedTitle,
                                        @Nonnull final ImmutableMap<String, String> analytics,
                                        @Nonnull final ImmutableMap<String, String> cascadeAnalytics) throws TransformException {
        Preconditions.checkNotNull(decoratedTitle, "decoratedTitle");
        Preconditions.checkNotNull(analytics, "analytics");
        Preconditions.checkNotNull(cascadeAnalytics, "cascadeAnalytics");

        final CoverArtTitleModel.Builder coverArtModelBuilder = CoverArtTitleModel.newBuilder();
        coverArtModelBuilder.setAnalytics(analytics).setCascadeAnalytics(cascadeAnalytics);
        transformDecoratedTitle(decoratedTitle, coverArtModelBuilder);

        return coverArtModelBuilder.build();
    }

    /**
     * Both checks below throw before any catalog field is written. Any analytics already set by
     * the caller remain on the builder.
     */
    @Nonnull
    private CoverArtTitleModel.Builder transformDecoratedTitle(@Nonnull final TitleV1 decoratedTitle, @Nonnull final CoverArtTitleModel.Builder coverArtModelBuilder) throws TransformException {

        if (!decoratedTitle.catalog.isPresent()) {
            throw new TransformException("Catalog fragment missing from decorated title. Cannot build business model.");
        }

        // Same unchecked cast: a catalog fragment that is not V1 raises ClassCastException.
        final CatalogFragmentV1 catalog = (CatalogFragmentV1) decoratedTitle.catalog.get();
        // Rejecting unmapped types here keeps setContentType below from ever receiving null. Any
        // TitleType missing from TITLE_TYPE_MAP ends up at this exception.
        if (!TITLE_TYPE_MAP.containsKey(catalog.type)) {
            throw new TransformException("Unrecognized TitleType: " + catalog.type);
        }

        // Runtime arrives in seconds and is stored in milliseconds. For example, 5400 seconds
        // becomes 5,400,000 ms. An absent runtime stays null, and Optional.fromNullable then
        // leaves the length absent.
        final Long runtime = catalog.runtimeSeconds.isPresent() ? Long.valueOf(TimeUnit.SECONDS.toMillis(catalog.runtimeSeconds.get().intValue())) : null;
        final Long publicReleaseDate;
         if (catalog.publicReleaseDate.isPresent())
         {
             publicReleaseDate = catalog.publicReleaseDate.get().epochMillis;
         }
         else
         {
             publicReleaseDate = null;
         }
        Optional<String> seriesTitle;
        Optional<String> seriesTitleId;
        Optional<Integer> seasonNumber;
        Optional<String> seasonTitle;
        // A movie has no TV ancestors, so its own title fills the series title and all season
        // fields stay absent. For other types, missing ancestors leave these fields absent.
        if (catalog.type == TitleType.MOVIE) {
            seriesTitle = Optional.of(catalog.title);
            seriesTitleId = Optional.absent();
            seasonNumber = Optional.absent();
            seasonTitle = Optional.absent();
        } else {
            final ImmutableMap<TitleType, CatalogFragmentV1> ancestors = getAncestorCatalogData(decoratedTitle);
            seriesTitle = getSeriesTitle(ancestors);
            // This holds the season ancestor's id, not the show's, and it is passed to
            // setSeasonTitleId.
            seriesTitleId = getSeasonTitleId(ancestors);
            seasonNumber = getSeasonNumber(ancestors);
            seasonTitle = getSeasonTitle(ancestors);
        }

        coverArtModelBuilder.setAsin(catalog.id)
                .setTitle(catalog.title)
                .setSeriesTitle(seriesTitle)
                .setEpisodeNumber(catalog.episodeNumber)
                .setSeasonNumber(seasonNumber)
                .setSeasonTitleId(seriesTitleId)
                .setSeasonTitle(seasonTitle)
                .setContentType(TITLE_TYPE_MAP.get(catalog.type))
                .setSynopsis(catalog.synopsis)
                .setRegulatoryRating(catalog.regulatoryRating)
                .setAmazonMaturityRating(catalog.amazonMaturityRating)
                .setStarringCast(getStarringCast(catalog))
                .setTitleLengthMillis(Optional.fromNullable(runtime))
                       .setPublicReleaseDate(Optional.fromNullable(publicReleaseDate))
                       .setEntityType(catalog.entityType);

        // Transform out of fragments and set the model
        if (!transformAccessibilityFragment(coverArtModelBuilder, decoratedTitle.accessibility)) {
            // Prefer server-side description; without one, fall back to vocalizing the title
            coverArtModelBuilder.setDescription(catalog.title);
        }
        // These fragment steps each write separate fields, and each one skips itself when its
        // fragment is missing or of another version.
        transformComputedFragment(coverArtModelBuilder, decoratedTitle.computed);
        transformImagesFragment(coverArtModelBuilder, decoratedTitle.images);
        transformReviewsFragment(coverArtModelBuilder, decoratedTitle.reviews);

        return coverArtModelBuilder;
    }

    private CoverArtTitleModel.Builder transformTitleActions(@Nonnull final Optional<TitleActions> titleActions,
            @Nonnull final CoverArtTitleModel.Builder coverArtModelBuilder) {

        if (!titleActions.isPresent()) {
            DLog.devf("TitleActions not found in the response. Assuming offers text unavailable.");
            return coverArtModelBuilder;
        }

        // A TitleActions of another version leaves offers text and isPlayable unset, as when it is
        // absent.
        if (!TitleActionsV1.class.isInstance(titleActions.get())) {
            DLog.warnf("TitleActions is of unrecognized version. Assuming offers text unavailable.");
            return coverArtModelBuilder;
        }

        final TitleActionsV1 titleActionsV1 = (TitleActionsV1) titleActions.get();

        // A playable title uses playbackSummary, which may be null. Otherwise titleSummary is
        // used. isPlayable is only set when TitleActionsV1 is present.
        final String offersText = titleActionsV1.isPlayable ?
                titleActionsV1.playbackSummary.orNull() : titleActionsV1.titleSummary;

        return coverArtModelBuilder.setOffersString(mMarkedUpStringFormatter.formatMarkedUpString(offersText)).setIsPlayable(titleActionsV1.isPlayable);
    }

    private @Nonnull ImmutableMap<TitleType, CatalogFragmentV1> getAncestorCatalogData(@Nonnull final TitleV1 decoratedTitleV1) {

        final Optional<FamilyFragment> family = decoratedTitleV1.family;
        // isInstance(null) is false, so an absent family fragment also ends up returning an empty
        // map.
        if (!FamilyFragmentV1.class.isInstance(family.orNull())) {
            return ImmutableMap.of();
        }

        final FamilyFragmentV1 familyV1 = (FamilyFragmentV1) family.get();
        final ImmutableList<Title> tvAncestors = familyV1.tvAncestors.orNull();
        if (tvAncestors == null) {
            return ImmutableMap.of();
        }

        // Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on duplicate keys,
        // so two ancestors with the same TitleType fail here instead of one replacing the other.
        final ImmutableMap.Builder<TitleType, CatalogFragmentV1> catalogDataByTitleType = ImmutableMap.builder();
        for (final Title ancestorTitle : tvAncestors) {
            // Ancestors of another title version, or without a V1 catalog fragment, are skipped
            // without logging, so the map can be partial or empty.
            if (!(ancestorTitle instanceof TitleV1)) {
                continue;
            }
            final CatalogFragment catalogFragment = ((TitleV1) ancestorTitle).catalog.orNull();
            if (!(catalogFragment instanceof CatalogFragmentV1)) {
                continue;
            }
            final CatalogFragmentV1 catalogFragmentV1 = (CatalogFragmentV1) catalogFragment;
            catalogDataByTitleType.put(catalogFragmentV1.type, catalogFragmentV1);
        }

        return catalogDataByTitleType.build();
    }

    private @Nonnull Optional<String> getSeriesTitle(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogData) {
        final CatalogFragmentV1 seriesCatalogData = ancestorCatalogData.get(TitleType.SHOW);
        if (seriesCatalogData != null) {
            return Optional.of(seriesCatalogData.title);
        } else {
            return Optional.absent();
        }
    }

    private @Nonnull Optional<String> getSeasonTitleId(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogData) {
        final CatalogFragmentV1 seasonCatalogData = ancestorCatalogData.get(TitleType.SEASON);
        if (seasonCatalogData != null) {
            return Optional.of(seasonCatalogData.id);
        }
        return Optional.absent();
    }

    private @Nonnull Optional<String> getSeasonTitle(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogData) {
        final CatalogFragmentV1 seasonCatalogData = ancestorCatalogData.get(TitleType.SEASON);
        if (seasonCatalogData != null) {
            return Optional.fromNullable(seasonCatalogData.title);
        }
        return Optional.absent();
    }

    private @Nonnull Optional<Integer> getSeasonNumber(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogData) {
        // The season number is passed through as the season catalog's own Optional, so it may be
        // absent even when the season ancestor exists.
        final CatalogFragmentV1 seasonCatalogData = ancestorCatalogData.get(TitleType.SEASON);
        if (seasonCatalogData != null) {
            return seasonCatalogData.seasonNumber;
        }
        return Optional.absent();
    }

    private @Nonnull ImmutableList<String> getStarringCast(@Nonnull final CatalogFragmentV1 catalog) {
        final Optional<Contributors> contributors = catalog.contributors;
        return contributors.isPresent() && contributors.get().starringCast.isPresent() ?
                contributors.get().starringCast.get() : ImmutableList.<String>of();
    }

    /**
     * Note: this method mutates the builder. Returns true if non-null server-side description is set, false otherwise (but
     * the mutation is completed either way).
     */
    @SuppressWarnings("deprecation")
    private static boolean transformAccessibilityFragment(@Nonnull final CoverArtTitleModel.Builder builder,
                                                    @Nonnull final Optional<AccessibilityFragment> fragment) {
        // Returns false without touching the builder. The caller then falls back to the catalog
        // title as the description.
        if (!isValidFragment(fragment, AccessibilityFragmentV1.class, "Accessibility", "assuming title "
                + "does not have accessibility info (should fallback to vocalizing title text)")) {
            return false;
        }

        final AccessibilityFragmentV1 v1 = (AccessibilityFragmentV1) fragment.get();
        // A V1 fragment without a title vocalization is treated the same as having no
        // accessibility fragment.
        if (!v1.title.isPresent()) {
            DLog.devf("Accessibility fragment's title vocalization is missing; %s", "assuming title does not have accessibility info (should fallback to vocalizing title text)");
            return false;
        }

        builder.setDescription(v1.title.get());
        builder.setHasServerSideDescription(true);

        return true;
    }

    /**
     * Note: this method mutates the builder.
     */
    private static void transformImagesFragment(@Nonnull final CoverArtTitleModel.Builder builder,
                                                @Nonnull final Optional<ImagesFragment> fragment) {
        if (!isValidFragment(fragment, ImagesFragmentV1.class, "Images", "assuming title does not have an image")) {
            return;
        }

        final ImagesFragmentV1 v1 = (ImagesFragmentV1) fragment.get();
        // Without the URL map, no hero, raw or TitleImageUrls values are set.
        if (!v1.imageUrls.isPresent()) {
            DLog.warnf("Images fragments image urls map is missing; %s", "assuming title does not have an image");
            return;
        }

        final ImmutableMap<String, String> imageUrlMap = v1.imageUrls.get();

        // Hero image is picked separately: hero is preferred, title_hero is the fallback
        String heroImageUrl;
        // The hero URL is stored without pipe escaping, unlike the other map entries, which go
        // through getValidatedImageUrl.
        if (isUrlValid(imageUrlMap.get(HERO))) {
            heroImageUrl = imageUrlMap.get(HERO);
        } else if (isUrlValid(imageUrlMap.get(TITLE_HERO))) {
            heroImageUrl = imageUrlMap.get(TITLE_HERO);
        } else {
            heroImageUrl = null;
        }
        builder.setHeroImageUrl(heroImageUrl);

        // Set the image blob
        final String titleImageUrl = imageUrlMap.get(TITLE);
        // The raw URL is stored unescaped and only when valid. Otherwise the builder keeps
        // whatever value it already had.
        if (isUrlValid(titleImageUrl)) {
            builder.setRawImageUrl(titleImageUrl);
        }

        // Set the map of urls
        final TitleImageUrls.Builder titleImageUrlsBuilder = new TitleImageUrls.Builder()
                .addImageUrl(TitleImageUrls.ImageUrlType.TITLE, getValidatedImageUrl(imageUrlMap.get(TITLE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.LEGACY, getValidatedImageUrl(imageUrlMap.get(REGULAR_IMAGE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.LEGACY_PRIME, getValidatedImageUrl(imageUrlMap.get(REGULAR_IMAGE_PRIME)))
                .addImageUrl(TitleImageUrls.ImageUrlType.WIDE, getValidatedImageUrl(imageUrlMap.get(WIDE_IMAGE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.WIDE_PRIME, getValidatedImageUrl(imageUrlMap.get(WIDE_IMAGE_PRIME)))
                .addImageUrl(TitleImageUrls.ImageUrlType.HERO, heroImageUrl)
                .addImageUrl(TitleImageUrls.ImageUrlType.SEASON_HERO, getValidatedImageUrl(imageUrlMap.get(SEASON_HERO)));
        builder.setTitleImageUrls(titleImageUrlsBuilder.build());
    }

    /**
     * Note: this method mutates the builder.
     */
    @SuppressWarnings("deprecation")
    private static void transformReviewsFragment(@Nonnull final CoverArtTitleModel.Builder builder,
                                                 @Nonnull final Optional<ReviewsFragment> fragment) {
        if (!isValidFragment(fragment, ReviewsFragmentV1.class, "Reviews", "assuming title does not have reviews")) {
            return;
        }

        final ReviewsFragmentV1 v1 = (ReviewsFragmentV1) fragment.get();
        // With no rating, both the average and the count stay at their builder defaults.
        if (!v1.rating.isPresent()) {
            DLog.devf("Rating map missing in reviews fragment; %s", "assuming title does not have reviews");
            return;
        }

        final AmazonRating amazonRating = v1.rating.get();
        builder.setAmazonAverageRating(amazonRating.value).setAmazonRatingsCount(amazonRating.count);
    }

    /**
     * Note: this method mutates the builder.
     */
    @SuppressWarnings("deprecation")
    private static void transformComputedFragment(@Nonnull final CoverArtTitleModel.Builder builder,
                                                  @Nonnull final Optional<ComputedFragment> fragment) {
        // With no valid computed fragment, all four flags are left unset instead of being set to
        // false.
        if (!isComputedFragmentValid(fragment)) {
            return;
        }

        final ComputedFragmentV1 v1 = (ComputedFragmentV1) fragment.get();
        // simple is present here because isComputedFragmentValid returned true only after checking
        // it.
        final ImmutableMap<String, Boolean> computedFragment = v1.simple.get();

        // A key that is missing from the simple map reads as false, so each badge defaults to off.
        builder.setShowPrimeEmblem(getComputedFragmentFlagOrFalse(computedFragment, "PRIME_BADGE"));
        builder.setHasSubtitles(getComputedFragmentFlagOrFalse(computedFragment, "CLOSED_CAPTION_BADGE"));
        builder.setHasXray(getComputedFragmentFlagOrFalse(computedFragment, "XRAY_BADGE"));

        builder.setIsAdultContent(getComputedFragmentFlagOrFalse(computedFragment, "IS_ADULT"));
    }

    /**
     * We require some computed fields but if we cannot find it, we will use minimum capability fallback experience.
     * @param fragment computed fragment we use to apply prime badging / adult content restriction to.
     * @return True if we should continue with range of available computed fields
     *         False if we should use minimum capability experience convention (eg. not apply prime badge/Adult content).
     */
    private static boolean isComputedFragmentValid(@Nonnull final Optional<ComputedFragment> fragment) {
        if (!isValidFragment(fragment, ComputedFragmentV1.class, "Computed", "assuming isAdultConfirmationRequiredToBrowse=false, CLOSED_CAPTION_BADGE=false and applyPrimeBadge=false")) {
            return false;
        }

        if (!((ComputedFragmentV1) fragment.get()).simple.isPresent()) {
            DLog.devf("Computed fragment's simple map is missing; %s", "assuming isAdultConfirmationRequiredToBrowse=false, CLOSED_CAPTION_BADGE=false and applyPrimeBadge=false");
            return false;
        }

        return true;
    }

    /**
     * A missing fragment logs at dev level, while a wrong version logs a warning. Both return
     * false, so callers leave the related builder fields untouched.
     */
    private static boolean isValidFragment(@Nonnull final Optional<? extends Fragment> fragment,
                                          @Nonnull final Class<? extends Fragment> expectedClass,
                                          @Nonnull final String fragmentName,
                                          @Nonnull final String fallbackExplanation) {
        // Use this method as a filter for which fragments are null/empty or do not match version.

        // Null or empty
        if (!fragment.isPresent()) {
            DLog.devf("%s fragment missing from response; %s", fragmentName, fallbackExplanation);
            return false;
        }

        // Version
        if (!expectedClass.isInstance(fragment.get())) {
            DLog.warnf("%s fragment is unrecognized version; %s", fragmentName, fallbackExplanation);
            return false;
        }

        // Success
        return true;
    }

    private static boolean getComputedFragmentFlagOrFalse(@Nonnull final ImmutableMap<String, Boolean> computedFragment,
                                                          @Nonnull final String id) {
        final Boolean value = computedFragment.get(id);
        // Null maps to false. For non-null values this equals the Boolean itself.
        return value == null ? false : Boolean.TRUE.equals(value);
    }

    /**
     * Checks that the url has a file name with an extension after its last slash.
     *
     * @param urlString url string validated to match the image url expectation of "*filename.*ext"
     * @return whether the url is non-empty and has a file name with an extension.
     */
    private static boolean isUrlValid(@Nullable final String urlString) {
        if (Strings.isNullOrEmpty(urlString)) {
            return false;
        }

        // Only the text after the last slash is checked. For example, "img/poster.jpg" yields
        // "poster.jpg", which has a dot and is valid. "img/poster" has no dot, and "poster.jpg"
        // has no slash, so both are rejected.
        final int lastSlash = urlString.lastIndexOf('/');
        if (lastSlash < 0) {
            DLog.warnf("Unable to find filename slash ('/'); will not be able to parse image url: " + urlString);
            return false;
        }
        final String filenameAndExtension = urlString.substring(lastSlash + 1);
        final int lastDot = filenameAndExtension.lastIndexOf('.');
        if (lastDot < 0) {
            DLog.warnf("Unable to find file extension dot ('.'); will not be able to parse image url: " + urlString);
            return false;
        }

        return true;
    }

    /**
     * Returns the url with each pipe char escaped as %7C, or null if the url is not valid.
     */
    @Nullable
    private static String getValidatedImageUrl(@Nullable final String urlString) {
        if (!isUrlValid(urlString)) {
            return null;
        }
        // Validation runs on the unescaped string. For example, "img/a|b.jpg" passes and becomes
        // "img/a%7Cb.jpg".
        return urlString.replace("|", "%7C");
    }
}
