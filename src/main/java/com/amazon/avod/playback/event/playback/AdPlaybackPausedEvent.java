package com.amazon.avod.playback.event.playback;

/**
 * Posted when ad playback pauses.
 */
public class AdPlaybackPausedEvent {
}
