package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A beacon represents a single tracking event.  It may contain timing information which describes what time
 * within a video playback this event should be send.
 */
public class Beacon {

    /**
     * Offsets used when the VAST tracking entry gives none. Event types missing here, such as
     * progress, get no default. The Offset instances are shared by every Beacon that falls back to
     * them.
     */
    private static final Map<VastTrackingEventType, Offset> DEFAULT_OFFSETS = Maps.newEnumMap(VastTrackingEventType.class);
    static {
        DEFAULT_OFFSETS.put(VastTrackingEventType.start, new Offset(VastOffsetType.START));
        DEFAULT_OFFSETS.put(VastTrackingEventType.firstQuartile, new Offset(0.25f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.midpoint, new Offset(0.5f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.thirdQuartile, new Offset(0.75f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.complete, new Offset(VastOffsetType.END));
    }

    private final VastTracking mVastEvent;
    private final AdHttpClient mHttpClient;

    /**
     * @param trackingEvent The event data from a VAST parsing.
     * @param httpClient The HTTP client to perform the actual fire call.
     */
    public Beacon(final VastTracking trackingEvent, final AdHttpClient httpClient) {
        // Both arguments are required, so a null fails here rather than on the first send.
        mVastEvent = Preconditions.checkNotNull(trackingEvent);
        mHttpClient = Preconditions.checkNotNull(httpClient);
    }

    /**
     * @return The event type associated with this beacon.  This will be populated regardless of what
     * information is contained within {@code VastTracking}.
     */
    @Nonnull
    public VastTrackingEventType getEventType() {
        return mVastEvent.getEventType();
    }

    /**
     * Returns the corresponding {@link com.amazon.avod.ads.parser.vast.VastTracking} object.
     * Clients should not have to deal with this, but this provides a bypass for defects if the underlying
     * parser is wrong.
     */
    @Nonnull
    public VastTracking getEvent() {
        return mVastEvent;
    }

    /**
     * @return The time offset for when this event should be fired for the video that the ad corresponds to.
     *         If no timer information is present, this will return null.
     * <br/>
     * By default, certain events will have timing information inferred:
     * <br/>
     * Start: 0
     * <br/>
     * FirstQuartile: 25%
     * <br/>
     * Midpoint: 50%
     * <br/>
     * ThirdQuartile: 75%
     * <br/>
     * Complete: end of video.
     */
    @Nullable
    public Offset getOffset() {
        if (mVastEvent.getOffset() != null) {
            // An explicit offset from the VAST entry always wins over the default, and a new
            // Offset is built on each call.
            return new Offset(mVastEvent.getOffset());
        } else {
            // Inject our default offsets for well known events
            if (DEFAULT_OFFSETS.containsKey(mVastEvent.getEventType())) {
                // This returns the shared default instance, not a new one. For example, a midpoint
                // entry without its own offset yields the 0.5 fraction.
                return DEFAULT_OFFSETS.get(mVastEvent.getEventType());
            } else {
                return null;
            }
        }
    }

    /**
     * Send this beacon to the associated URL.
     * @param playerOffset A non null offset of the current video playback.
     * @param contentUrl Optional param, the content URI passed along with the beacon.
     * @throws AdNetworkException Thrown when there are any networking issues with the HTTP call.
     */
    public void sendEvent(final Duration playerOffset, final URI contentUrl) throws AdNetworkException {
        // getUri() must be non-null, because the log line dereferences it before the request is
        // made.
        DLog.devf("Sending BeaconType: = %s , uri = %s", mVastEvent.getEventType(), mVastEvent.getUri().toString());
        mHttpClient.sendVastBeacon(mVastEvent.getUri(), playerOffset, contentUrl);
    }

    /**
     * Send this beacon's URL out to the network with no timing information.
     * @throws AdNetworkException Thrown when there are any networking issues with the HTTP call.
     */
    public void pingEvent() throws AdNetworkException {
        DLog.devf("Sending BeaconType: = %s , uri = %s", mVastEvent.getEventType(), mVastEvent.getUri().toString());
        // Unlike sendEvent, no player offset or content URI is passed to the HTTP client.
        mHttpClient.sendSimpleBeacon(mVastEvent.getUri());
    }

}
