package com.amazon.avod.ads.api.livetracking;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Convenience class for converting LiveBeaconsObject to a list of BeaconObjects.
 */
public final class LiveBeacons {
    private LiveBeacons() {
    }

    /**
     * convert LiveAdTracking to list of BeaconObjects
     *
     * @param liveAdTracking           LiveAdTracking object which holds avails
     * @param httpClient               AdHttpClient which will send out beacons
     * @param liveSupportedAdTrackingEvents supported liveTime Event, from Ads AdsConfig
     * @return List of BeaconObject, which will be used by the Ad framework at the right time to send out beacons
     */
    @Nonnull
    public static List<Beacon> getLiveTimeTranslatedBeacons(@Nullable final LiveAdTracking liveAdTracking,
                                                            @Nullable final AdHttpClient httpClient,
                                                            @Nonnull final Set<String> liveSupportedAdTrackingEvents) {
        Preconditions.checkNotNull(liveSupportedAdTrackingEvents, "liveSupportedAdTrackingEvents");
        // A LinkedList keeps the beacons in avail, ad, event and then URL order.
        List<Beacon> beaconList = Lists.newLinkedList();
        // Without a client no beacon can be sent, so an empty list is returned before the tracking
        // data is read.
        if (httpClient == null) {
            return beaconList;
        }
        // Null tracking, avail, ad or event lists are skipped rather than failing, so a partial
        // response still yields the beacons it has.
        if (liveAdTracking != null && liveAdTracking.getAvails() != null) {
            for (final Avails avails : liveAdTracking.getAvails()) {
                if (avails.getAds() == null) {
                    continue;
                }
                for (final Ads ads : avails.getAds()) {
                    if (ads.getTrackingEvents() == null) {
                        continue;
                    }
                    for (final TrackingEvents trackingEvents : ads.getTrackingEvents()) {
                        // Only event types in the supported set become beacons; all others are
                        // dropped without logging.
                        if (!liveSupportedAdTrackingEvents.contains(trackingEvents.getEventType())) {
                            continue;
                        }
                        // A null event type that passes the filter is sent as
                        // unSpecifiedLiveAdTrackingEvent.
                        beaconList.addAll(constructBeacons(trackingEvents.getStartTimeInMilliseconds(),
                                trackingEvents.getEventType() == null ?
                                        VastTrackingEventType.unSpecifiedLiveAdTrackingEvent.name() : trackingEvents.getEventType(),
                                trackingEvents.getBeaconUrls(), httpClient));
                    }
                }
            }
        }
        return beaconList;
    }

    /**
     * Constructs a List this is returned using @param httpClient. The startTime is calculated as offset from the stream start
     *
     * @param startTimeInMilliseconds event start time, need to be convert to VastTimeSpan
     * @param beaconAdTrackingEventType liveTime Event, converted to VastTrackingEventType
     * @param beaconUrls   Urls for the specific {@link VastTrackingEventType}
     * @param httpClient   convenience for sending beacons
     * @return List of beacon objects
     */
    @Nonnull
    private static List<Beacon> constructBeacons(final long startTimeInMilliseconds,
                                                 final String beaconAdTrackingEventType,
                                                 @Nullable final List<BeaconUrls> beaconUrls,
                                                 @Nonnull final AdHttpClient httpClient) {
        // Every URL of one event gets the same event type and the same offset, taken from the
        // event start in milliseconds.
        Preconditions.checkNotNull(httpClient, "adHttpClient");
        VastTrackingEventType vastTrackingEventType;
        List<Beacon> beaconList = Lists.newLinkedList();
        if (beaconUrls == null) {
            return beaconList;
        }
        for (final BeaconUrls beaconUrl : beaconUrls) {
            try {
                URI uri = URI.create(beaconUrl.getUrl());
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // VastTrackingEventType constant. Like a malformed URI, that drops only this URL,
                // and the loop goes on.
                vastTrackingEventType = Enum.valueOf(VastTrackingEventType.class, beaconAdTrackingEventType);
                final VastOffset vastOffset = VastOffset.createVastOffset(VastTimeSpan.buildVastTimeSpanFromMilliSeconds(startTimeInMilliseconds));
                final VastTracking vastTracking = new VastTracking(vastTrackingEventType, vastOffset, uri);
                beaconList.add(new Beacon(vastTracking, httpClient));
            } catch (IllegalArgumentException e) {
                DLog.exceptionf(e, "cant construct beacon for a malformed URI");
            }
        }
        return beaconList;
    }
}
