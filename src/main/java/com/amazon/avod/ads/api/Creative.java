package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for creative types.  Specific Creative types include {@link CreativeLinear}.
 */
public abstract class Creative {
    /**
     * Only these event types are turned into time-based beacons, so start and complete are left
     * out. Beacon has no default offset for progress, so its timing relies on the offset given in
     * VAST.
     */
    private static final Set<VastTrackingEventType> TIME_BASED_EVENTS =
            Sets.newHashSet(VastTrackingEventType.firstQuartile,
                    VastTrackingEventType.midpoint,
                    VastTrackingEventType.thirdQuartile,
                    VastTrackingEventType.progress);

    private final AdCreativeHolderNode mParent;
    private final AdHttpClient mHttpClient;
    private final List<VastTracking> mTrackingEvents;
    private final String mCreativeId;

    /**
     * @param parent The parent creative holder node of this creative.
     * @param httpClient The http vendor used to send out VAST beacons.
     * @param events Info for tracking events associated with the creative.
     * @param creativeId Identifier specified in the VAST XML, can be null.
     */
    protected Creative(final AdCreativeHolderNode parent,
            final AdHttpClient httpClient,
            @Nullable final List<VastTracking> events,
            final String creativeId) {
        mParent = parent;
        mHttpClient = httpClient;
        // A null event list becomes an empty immutable list, so getTrackingEvents never returns
        // null.
        mTrackingEvents = MoreObjects.firstNonNull(events, ImmutableList.<VastTracking>of());
        mCreativeId = creativeId;
    }

    /**
     * @return CreativeType The type of creative type this instance is.
     */
    @Nonnull
    public abstract CreativeType getCreativeType();

    /**
     * @return Whether or not this creative is able to be displayed.
     */
    public abstract boolean isDisplayable();

    /**
     * Used internally to traverse beacons where there are some types of beacons are fired in a cascade behaviour.
     * @param eventType The type of event we're trying to fire.
     * @param playHead A non-null time offset of the video that we are playing.
     * @param assetUri The URI of the asset being played.
     * @throws AdNetworkException Thrown when there is a networking related issue when sending the event.
     */
    public void sendTrackingEvent(final VastTrackingEventType eventType, final Duration playHead, final URI assetUri) throws AdNetworkException {
        // Fires every tracking URI of the given event type on each creative of the same type at
        // every node visited, not only this creative's own. The first AdNetworkException stops the
        // walk, so later beacons are not sent.
        final AdInfoNode.ThrowingParentCaller<AdNetworkException> throwingCaller = new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {

            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                if (node == null || node.getCreativeHolder() == null) {
                    return;
                }

                // Creatives are matched by getCreativeType(), so a linear creative only walks
                // linear tracking events.
                for (final Creative creative : node.getCreativeHolder().getCreatives(getCreativeType())) {
                    for (final VastTracking currentEvents : creative.getTrackingEvents()) {
                        if (currentEvents.getEventType() == eventType) {
                            getHttpClient().sendVastBeacon(currentEvents.getUri(), playHead, assetUri);
                        }
                    }
                }
            }
        };

        getAdInfoNode().callOnParentsAndThrow(throwingCaller);
    }

    /**
     * @return Timed based beacons that are native to this creative type as well as child creatives.
     */
    public List<Beacon> getTimeBasedBeacons() {
        // Beacons are appended in the order callOnParents visits nodes, and a new list is returned
        // on each call.
        final List<Beacon> outputList = Lists.newLinkedList();

        final AdInfoNode.ParentCaller trackingFirer = new AdInfoNode.ParentCaller() {
            @Override
            public void call(final AdInfoNode node) {
                if (node.getCreativeHolder() == null) {
                    return;
                }

                for (final Creative creative : node.getCreativeHolder().getCreatives(getCreativeType())) {
                    for (final VastTracking creativeEvent : creative.getTrackingEvents()) {
                        if (TIME_BASED_EVENTS.contains(creativeEvent.getEventType())) {
                            // Beacons use this creative's HTTP client, even for events found on
                            // other creatives.
                            final Beacon toAdd = new Beacon(creativeEvent, mHttpClient);
                            outputList.add(toAdd);
                        }
                    }
                }
            }
        };

        getAdInfoNode().callOnParents(trackingFirer);

        return outputList;
    }

    /**
     * @return The ID of the creative, can be null if VAST parsing did not specify the creative.
     */
    @Nullable
    public String getCreativeId() {
        return mCreativeId;
    }

    /**
     * Get the creative's AdInfo.
     * @return AdInfo instance.
     */
    @Nonnull
    public AdInfo getAdInfo() {
        return mParent.getParent();
    }

    @Nonnull
    protected AdCreativeHolderNode getCreativeHolderParent() {
        return mParent;
    }

    @Nonnull
    protected AdInfoNode getAdInfoNode() {
        // Same object as getAdInfo(), typed as the node used for parent traversal.
        return mParent.getParent();
    }

    @Nonnull
    protected AdHttpClient getHttpClient() {
        return mHttpClient;
    }

    @Nonnull
    protected List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }

}
