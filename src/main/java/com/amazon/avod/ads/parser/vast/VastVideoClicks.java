/*
 * Holds a linear creative's click-through link and its click-tracking and custom-click lists, and
 * filters the custom clicks down to those marked as add-to-watchlist.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The VideoClicks element of a linear creative.
 */
public class VastVideoClicks {
    /**
     * The CustomClick id that marks an add-to-watchlist click.
     */
    private static final String ADD_TO_WATCHLIST_CLICK_ID = "AddToWatchlist";

    private final VastVideoClickLink mClickThrough;
    private final List<VastVideoClickLink> mClickTracking;
    private final List<VastVideoClickLink> mCustomClick;

    public VastVideoClicks(@Nullable final VastVideoClickLink clickThrough,
            @Nonnull final List<VastVideoClickLink> clickTracking,
            @Nonnull final List<VastVideoClickLink> customClick) {
        mClickThrough = clickThrough;
        mClickTracking = clickTracking;
        mCustomClick = customClick;
    }

    @Nullable
    public VastVideoClickLink getClickThrough() {
        return mClickThrough;
    }

    @Nonnull
    public List<VastVideoClickLink> getClickTracking() {
        return mClickTracking;
    }

    @Nonnull
    public List<VastVideoClickLink> getCustomClick() {
        return mCustomClick;
    }

    /**
     * @return the custom clicks whose id marks them as add-to-watchlist clicks.
     */
    @Nonnull
    public List<VastVideoClickLink> getAddToWatchlistClicks() {
        // A new immutable list is built on each call and keeps the custom clicks' order; an empty
        // custom-click list yields an empty result.
        final ImmutableList.Builder<VastVideoClickLink> clicks = ImmutableList.builder();
        for (final VastVideoClickLink click : mCustomClick) {
            // Calling equals on the constant keeps a null id from throwing. The match is
            // case-sensitive, so of the ids AddToWatchlist, null and addtowatchlist, only the
            // first is kept.
            if (ADD_TO_WATCHLIST_CLICK_ID.equals(click.getId())) {
                clicks.add(click);
            }
        }
        return clicks.build();
    }
}
