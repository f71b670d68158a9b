package com.amazon.avod.playback.event.playback;

/**
 * Posted when an ad break starts.
 */
public class AdPlaybackStartedEvent {
}
