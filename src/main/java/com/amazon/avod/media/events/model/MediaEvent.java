package com.amazon.avod.media.events.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A media telemetry event; its getters make up the payload that is sent.
 */
public interface MediaEvent {
    @JsonIgnore
    MediaEventType getMediaEventType();

    /**
     * The kinds of media events.
     */
    enum MediaEventType {
        Acquisition,
        AdIdentifier,
        Audio,
        Bitstream,
        Device,
        Diagnostic,
        Display,
        Error,
        Failover,
        Interaction,
        Interface,
        Network,
        Playback,
        PlayerHeuristic,
        Track,
        Weblab
    }
}
