package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclass of Creative with child LINEAR elements.  This contains information for playing back a linear
 * video ad, from source to duration to event timing.
 */
public class CreativeLinear extends Creative {
    private final VastWrapperLinear mWrapperLinear;
    private final VastInlineLinear mInlineLinear;
    private final List<Icon> mIcons;
    private final Duration mDuration;
    private final Offset mSkipOffset;
    private final AdSkipInfo mAdSkipInfo;
    private final List<MediaFile> mMediaFiles;
    private final URI mClickThrough;
    private final boolean mAddToWatchListEnabled;

    // Ctor helper handles different input types.
    public static CreativeLinear create(@Nonnull final AdCreativeHolderNode parent,
            @Nonnull final AdHttpClient httpClient,
            @Nonnull VastWrapperLinear wrapperLinear,
            @Nullable final String id) {
        Preconditions.checkNotNull(parent, "AdCreativeHolderNode");
        Preconditions.checkNotNull(httpClient, "AdHttpClient");

        // Icons are kept for wrappers too, so getIcons() can merge them across the parent chain.
        // The list is never null.
        final List<Icon> icons = Lists.newLinkedList();
        Duration duration = null;
        Offset skipOffset = null;
        AdSkipInfo adSkipInfo = null;
        List<MediaFile> mediaFiles = null;
        URI clickThrough = null;
        boolean addToWatchListEnabled = false;

        wrapperLinear = Preconditions.checkNotNull(wrapperLinear);
        VastInlineLinear inlineLinear = null;

        if (wrapperLinear.getIcons() != null) {
            for (final VastIcon currentIcon : wrapperLinear.getIcons()) {
                icons.add(new Icon(httpClient, currentIcon));
            }
        }

        // If several SKIPPABLE extensions are present, the last one wins. A missing skip offset or
        // minimum ad length becomes 0 ms. For example, a skip offset of 00:00:05 gives
        // offsetAlways = 5000.
        for (final VastExtension currentExtension : parent.getVastExtensions()) {
            if (VastExtensionType.SKIPPABLE.equals(currentExtension.getExtensionType())) {
                final VastExtensionSkipOffset currentSkipOffset = currentExtension.getSkipOffset();
                final boolean showTimer = currentSkipOffset != null ? currentSkipOffset.getShowTimer() : false;
                final long offsetAlways = currentSkipOffset != null ? currentSkipOffset.getOffsetVal().getTotalMilliseconds() : 0;
                final long offsetTimer = currentExtension.getMinAdLength() != null ? currentExtension.getMinAdLength().getTotalMilliseconds() : 0;

                adSkipInfo = new AdSkipInfo(showTimer, offsetAlways, offsetTimer);
            }
            if (VastExtensionType.WATCHLIST.equals(currentExtension.getExtensionType())) {
                // Once any WATCHLIST extension is seen, the flag stays true.
                addToWatchListEnabled = true;
            }
        }

        // Only an inline linear carries playable data, so a plain wrapper skips this block.
        if (wrapperLinear instanceof VastInlineLinear) {
            inlineLinear = (VastInlineLinear) wrapperLinear;

            duration = new Duration(inlineLinear.getDuration());
            if (inlineLinear.getSkipOffset() != null) {
                skipOffset = new Offset(inlineLinear.getSkipOffset());
            }

            // Inline data must provide a non-null media file list. An empty one gives an empty
            // list here.
            mediaFiles = Lists.newArrayListWithCapacity(inlineLinear.getMediaFiles().size());
            for (final VastMediaFile media : inlineLinear.getMediaFiles()) {
                mediaFiles.add(new MediaFile(media));
            }

            if (inlineLinear.getVideoClicks() != null && inlineLinear.getVideoClicks().getClickThrough() != null) {
                clickThrough = inlineLinear.getVideoClicks().getClickThrough().getUri();
            }
        }

        // The same wrapper is passed as both the tracking-event source and the stored VAST object.
        return new CreativeLinear(parent, httpClient, wrapperLinear, wrapperLinear,
                inlineLinear, icons, duration, skipOffset, adSkipInfo, mediaFiles,
                clickThrough, addToWatchListEnabled, id);
    }

    private CreativeLinear(final AdCreativeHolderNode parent,
            final AdHttpClient httpClient,
            final VastWrapperLinear wrapperLinear,
            final VastWrapperLinear creative,
            final VastInlineLinear inlineLinear,
            final List<Icon> icons,
            final Duration duration,
            final Offset skipOffset,
            final AdSkipInfo adSkipInfo,
            final List<MediaFile> mediaFiles,
            final URI clickThrough,
            final boolean addToWatchListEnabled,
            final String id) {

        // Tracking events come from the wrapper, so wrappers still take part in beacon traversal.
        super(Preconditions.checkNotNull(parent), Preconditions.checkNotNull(httpClient), wrapperLinear.getTrackingEvents(), id);

        mWrapperLinear = creative;
        mInlineLinear = inlineLinear;
        mIcons = icons;
        mDuration = duration;
        mSkipOffset = skipOffset;
        mAdSkipInfo = adSkipInfo;
        mMediaFiles = mediaFiles;
        mClickThrough = clickThrough;
        mAddToWatchListEnabled = addToWatchListEnabled;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.linear;
    }

    @Override
    public boolean isDisplayable() {
        return mInlineLinear != null;
    }

    /**
     * @return The duration of the associated asset as an ad.
     */
    @Nullable
    public Duration getDuration() {
        return mDuration;
    }

    /**
     * Returns the number of seconds from the beginning of the asset playback in which it can be skipped.
     * This is only applicable for skippable ad types and calling on other ad types will return null.
     * E.g If the skip offset is 00:00:10 then the skipping would be allowed after 10 seconds of the video have been played.
     * @return Vast specified offset for when ads can first be skipped if it's skippable.  May be null.
     */
    @Nullable
    public Offset getSkipOffset() {
        return mSkipOffset;
    }

    /**
     * Returns additional skipping information for how this ad should interact with the playback experience.
     * @return Parsed information for displaying the skip button (if applicable), taken from the skippable
     * VAST extension.
     */
    @Nullable
    public AdSkipInfo getAdSkipInfo() {
        return mAdSkipInfo;
    }

    /**
     * This creative has extension indicating that it should provide functionality supporting add-to-watchList-on-click feature.
     */
    public boolean isAddToWatchListEnabled() {
        return mAddToWatchListEnabled;
    }

    /**
     * Accessor for click through url.  If null, it should be assumed this ad isn't a click through ad.
     * @return Click through URL specified by the vast input stream.
     */
    @Nullable
    public URI getClickThroughUri() {
        return mClickThrough;
    }

    /**
     * Send all click tracking events to the associated hosts specified in the VAST file.  This includes
     * click tracking entries scoped to any associated Creative or AdInfo instances that are parents to
     * this creatieve.
     */
    public void sendClickThroughEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        // This creative's own click tracking is sent first. A failure here throws before any
        // parent is visited.
        internalSendClickThroughEvent(offset, contentUrl);

        /* Traverse the parents and child nodes do get all the click through auxiliary entries present. */
        final AdInfoNode.ThrowingParentCaller<AdNetworkException> caller = new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                // Every linear creative on this creative's own node is skipped, so only this
                // creative's own clicks are sent there. On other nodes, all linear creatives fire.
                if (node == getAdInfo()) {
                    return;
                }

                if (node.getCreativeHolder() == null) {
                    return;
                }

                for (final CreativeLinear creative : node.getCreativeHolder().getLinearCreatives()) {
                    creative.internalSendClickThroughEvent(offset, contentUrl);
                }
            }
        };

        getAdInfoNode().callOnParentsAndThrow(caller);
    }

    private void internalSendClickThroughEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        // Nothing is sent when the VAST data has no VideoClicks or no ClickTracking entries.
        if (mWrapperLinear.getVideoClicks() == null || mWrapperLinear.getVideoClicks().getClickTracking() == null) {
            return;
        }

        for (final VastVideoClickLink uri : mWrapperLinear.getVideoClicks().getClickTracking()) {
            getHttpClient().sendVastBeacon(uri.getUri(), offset, contentUrl);
        }
    }

    /**
     * Send all add-to-watchlist click events to the associated hosts specified in the VAST file.  This includes
     * entries scoped to any associated Creative or AdInfo instances that are parents to
     * this creative.
     */
    public void sendAddToWatchlistClickEvent(final Duration offset, @Nonnull final URI contentUrl) throws AdNetworkException {
        // Same ordering and own-node skip as sendClickThroughEvent.
        internalSendAddToWatchlistClickEvent(offset, contentUrl);
        /* Traverse the parents and child nodes to get all the add-to-watchlist click entries present. */
        final AdInfoNode.ThrowingParentCaller<AdNetworkException> caller = new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(@Nonnull final AdInfoNode node) throws AdNetworkException {
                if (node == getAdInfo()) {
                    return;
                }

                if (node.getCreativeHolder() == null) {
                    return;
                }

                for (final CreativeLinear creative : node.getCreativeHolder().getLinearCreatives()) {
                    creative.internalSendAddToWatchlistClickEvent(offset, contentUrl);
                }
            }
        };

        getAdInfoNode().callOnParentsAndThrow(caller);
    }

    private void internalSendAddToWatchlistClickEvent(final Duration offset, @Nonnull final URI contentUrl) throws AdNetworkException {
        if (mWrapperLinear.getVideoClicks() == null || mWrapperLinear.getVideoClicks().getCustomClick() == null) {
            return;
        }

        for (final VastVideoClickLink uri : mWrapperLinear.getVideoClicks().getAddToWatchlistClicks()) {
            getHttpClient().sendVastBeacon(uri.getUri(), offset, contentUrl);
        }
    }

    /**
     * @return The media files of the inline ad, or null if this creative is only a wrapper.
     */
    @Nullable
    public List<MediaFile> getMediaFiles() {
        if (mMediaFiles != null) {
            // Returns a read-only view, so callers cannot modify the stored list.
            return Collections.unmodifiableList(mMediaFiles);
        } else {
            return null;
        }
    }

    /**
     * Controls the icons that should be displayed. If overriding streams have icons,
     * then we will respect the overriding stream's icons instead.
     *
     * @return A list of {@link Icon} instances.  May be empty but not {@code null}.
     */
    @Nonnull
    public List<Icon> getIcons() {
        // Insertion-ordered and keyed by program. The first icon seen for a program is kept and
        // later ones are ignored, so the order in which callOnParents visits nodes decides which
        // node's icon wins.
        final Map<String, Icon> iconMap = Maps.newLinkedHashMap();

        final AdInfoNode.ParentCaller iconFirer = new AdInfoNode.ParentCaller() {
            @Override
            public void call(final AdInfoNode node) {
                if (node.getCreativeHolder() == null) {
                    return;
                }

                for (final CreativeLinear creative : node.getCreativeHolder().getLinearCreatives()) {
                    for (final Icon icon : creative.mIcons) {
                        if (!iconMap.containsKey(icon.getProgram())) {
                            iconMap.put(icon.getProgram(), icon);
                        }
                    }
                }
            }
        };

        getAdInfoNode().callOnParents(iconFirer);

        // A new list is returned on each call. It is empty, not null, when no node has icons.
        return Lists.newLinkedList(iconMap.values());
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Duration", mDuration)
                .add("Skip Offset", mSkipOffset)
                .add("Icon Count", mIcons.size())
                .toString();
    }

}
