package com.amazon.avod.ads.parser.vast;

/**
 * The values of the VAST Tracking "event" attribute, plus the event types used for live ad tracking.
 */
public enum VastTrackingEventType {
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    exitFullscreen,
    expand,
    collapse,
    acceptInvitation,
    acceptInvitationLinear,
    closeLinear,
    close,
    skip,
    progress,
    impression,
    auditPingEvent,
    unSpecifiedLiveAdTrackingEvent
}
