/*
 * Declares the handlers an Aloysius playback reporter provides: pause, resume, start, loaded,
 * buffer start and seek start for main playback, plus started, playing, paused and loaded for ads.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;

public interface AloysiusPlaybackReporterInterface {
    void handlePauseEvent(final PauseEvent pauseEvent);

    void handleResumeEvent(final ResumeEvent resumeEvent);

    void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent);

    void handlePlaybackLoadedEvent(final PlaybackLoadedEvent playbackLoadedEvent);

    void handleBufferStartEvent(final BufferStartEvent bufferStartEvent);

    void handleSeekStart(final SeekStartEvent seekStartEvent);

    void handleAdPlaybackStartedEvent(final AdPlaybackStartedEvent adPlaybackStartedEvent);

    /**
     * These two handlers take ad events despite their general names. handlePlaybackLoadedEvent is
     * overloaded, and the static type of the argument picks the main or the ad variant.
     */
    void handlePlaybackPlayingEvent(final AdPlaybackPlayingEvent adPlaybackPlayingEvent);

    void handlePlaybackPausedEvent(final AdPlaybackPausedEvent adPlaybackPausedEvent);

    void handlePlaybackLoadedEvent(final AdPlaybackLoadedEvent adPlaybackLoadedEvent);
}
