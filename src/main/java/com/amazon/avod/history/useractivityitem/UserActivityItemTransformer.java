/*
 * Maps a decoded for_you resource onto a LauncherItem builder owned by the current household user.
 * A resource with no external card, no current user or an unmatched content type yields absent,
 * and the last two cases are logged. Otherwise the resource fields are copied across, with
 * playability and explore support derived from the resource.
 */
package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.history.useractivityitem.wiremodel.UserActivityItemWireModel;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts a {@link UserActivityItemWireModel} into {@link LauncherItem}
 *
 */

class UserActivityItemTransformer implements Function<UserActivityItemWireModel, Optional<LauncherItem.Builder>> {
    /**
     * Supplies the current user on every apply call, so the user whose account id tags the item
     * can differ between calls.
     */
    private Identity mIdentity;
    /**
     * Construct with a default {@link Identity}.
     */
    public UserActivityItemTransformer() {
        this(Identity.getInstance());
    }

    /**
     * Construct with the given {@link Identity}.
     * @param identity the {@link Identity} to be used for this transformer
     */
    public UserActivityItemTransformer(@Nonnull final Identity identity) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Nonnull
    @Override
    public Optional<LauncherItem.Builder> apply(@Nullable final UserActivityItemWireModel resource) {
        // The external card is read for five text fields below, so a resource without one is
        // dropped before any lookup.
        if (resource == null || resource.externalCard == null) {
            return Optional.absent();
        }

        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // This lookup result may be null; that case is rejected below, after the user check.
        final ContentType contentType = ContentType.lookup(resource.contentType);

        if (!currentUser.isPresent()) {
            DLog.errorf("Could not complete for_you call due to lack of current user");
            return Optional.absent();
        }
        if (contentType == null) {
            DLog.errorf("Could not complete for_you call due to lack of contentType");
            return Optional.absent();
        }

        // The current user's account id is passed to newBuilder as the item's user id.
        final String userId = currentUser.get().getAccountId();

        // Playable only when at least one playback action exists: a null list and an empty list
        // both give false.
        final boolean playable = (resource.playbackActions != null) && (!resource.playbackActions.isEmpty());
        // A null xray flag gives false instead of failing on unboxing. An absent result from
        // fromString leaves the video material type null. Every item built here is marked to show
        // in the launcher.
        return Optional.of(LauncherItem.newBuilder(LauncherItem.UpdateReason.SYSTEM_QUERY, resource.titleId, contentType, resource.title, userId)
                .setImageUrl(LauncherItem.CMSImageType.HERO_IMAGE, resource.detailPageHeroImageUrl)
                .setImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE, resource.titleImageUrl)
                .setPublicReleaseDate(resource.releaseDate)
                .setMaturityRating(resource.regulatoryRating)
                .setIsAdultContent(resource.adult)
                .setEpisodeNumber(resource.episodeNumber)
                .setSeasonTitle(resource.seasonTitle)
                .setSeasonAsin(resource.seasonTitleId)
                .setImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE, resource.seasonTitleImageUrl)
                .setSeasonNumber(resource.seasonNumber)
                .setExternalCardPrimaryText(resource.externalCard.primaryText)
                .setExternalCardSecondaryText(resource.externalCard.secondaryText)
                .setExternalCardContinueWatchingText(resource.externalCard.continueWatchingText)
                .setExternalCardStartWatchingText(resource.externalCard.cardStartWatchingText)
                .setExternalCardGoToDetailText(resource.externalCard.cardGoToDetailText)
                .setVideoMaterialType(VideoMaterialTypeUtils.fromString(resource.videoMaterialType).orNull())
                .setSupportsExplore(resource.xray != null && resource.xray)
                .setContentPlayable(playable)
                .setShowInLauncher(true)
        );
    }
}
