package com.amazon.avod.playback.event.playback;

/**
 * Posted when an ad clip is loaded.
 */
public class AdPlaybackLoadedEvent {
}
