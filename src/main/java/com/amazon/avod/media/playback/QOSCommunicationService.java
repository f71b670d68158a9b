package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;

import javax.annotation.Nonnull;

/**
 * The channel through which ads and playback components post QoS events.
 */
public interface QOSCommunicationService {
    /**
     * @return the transport that carries ad and QoS events to their reporters.
     */
    @Nonnull
    AdEventTransport getEventTransport();
}
