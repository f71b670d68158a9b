package com.amazon.avod.playback.event.playback;

/**
 * Posted when an ad clip or break has played to its end.
 */
public class AdPlaybackCompletedEvent {
}
