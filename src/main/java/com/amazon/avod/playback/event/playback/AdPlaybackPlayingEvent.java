package com.amazon.avod.playback.event.playback;

/**
 * Posted when ad playback starts or resumes playing.
 */
public class AdPlaybackPlayingEvent {
}
