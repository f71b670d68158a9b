package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;

import javax.annotation.Nonnull;

/**
 * The process-wide channel on which ads and playback components post their QoS events for the
 * Aloysius reporters: one ad event transport shared by every poster and subscriber.
 */
public class AloysiusCommunicationService implements QOSCommunicationService {
    private static final AloysiusCommunicationService INSTANCE = new AloysiusCommunicationService();

    private final AdEventTransport mEventTransport = new AdEventTransport();

    @Nonnull
    public static AloysiusCommunicationService getInstance() {
        return INSTANCE;
    }

    private AloysiusCommunicationService() {
    }

    @Nonnull
    @Override
    public AdEventTransport getEventTransport() {
        return mEventTransport;
    }
}
