package com.amazon.avod.playback.event.playback;

/**
 * Posted when an ad break stops.
 */
public class AdPlaybackStoppedEvent {
}
