package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the QoS event reporters that parts outside a playback session (media system load,
 * downloads, heuristics settings, live players) report through.
 */
public interface EventReporterFactory {
    /**
     * @param eventType the page or event type the reporter's events are tagged with, or null
     * @return a new reporter not tied to a playback session
     */
    @Nonnull
    PlaybackEventReporter newStandaloneEventReporter(@Nullable String eventType);
}
